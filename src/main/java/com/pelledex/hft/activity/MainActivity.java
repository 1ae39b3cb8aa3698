/*
 * Runs the app's four-page tab screen and handles NFC card taps and payment results. onCreate
 * builds the pager and tab icons, sets up the card reader, and checks the local trade table for a
 * latest record with no result. onResume and onPause turn foreground NFC dispatch on and off. An
 * NFC intent that arrives while page 0 is showing starts a worker thread: showInfo reads the card
 * and opens HFTongInfoActivity, or posts to the handler, which shows a prompt. onActivityResult
 * takes the payment page's result, writes a TradeData row, and then shows an error dialog or
 * returns to LoadingActivity. Public static fields expose the pager and mode flags to other
 * classes.
 */
package com.pelledex.hft.activity;

import android.content.DialogInterface;
import android.content.Intent;
import android.content.pm.ActivityInfo;
import android.os.Bundle;
import android.os.Handler;
import android.os.Message;
import android.support.v4.app.FragmentActivity;
import android.support.v4.view.ViewPager;
import android.text.TextUtils;
import android.util.DisplayMetrics;
import android.util.Log;
import android.view.KeyEvent;
import android.view.View;
import android.view.Window;
import android.view.WindowManager;
import android.widget.FrameLayout;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.Toast;

import com.pelledex.hft.R;
import com.pelledex.hft.adapter.MyListPagerAdapter;
import com.pelledex.hft.base.MyBaseFragment;
import com.pelledex.hft.base.MyHFTApplication;
import com.pelledex.hft.entity.CustomDialog;
import com.pelledex.hft.entity.IndexViewPager;
import com.pelledex.hft.entity.RotaCustomProgressDialog;
import com.pelledex.hft.entity.TradeData;
import com.pelledex.hft.fragment.FindFragment;
import com.pelledex.hft.fragment.MoreFragment;
import com.pelledex.hft.fragment.QueryFragment;
import com.pelledex.hft.fragment.UPPayFragment;
import com.pelledex.hft.utils.SharedPreferencesUtils;
import com.pelledex.nfc.nfccardmanager.NFCCardManager;
import com.pelledex.util.hft.HftCardType;
import com.pelledex.util.hft.HftUtil;
import com.pelledex.util.jwbaseutil.JWBaseUtil;
import com.lidroid.xutils.DbUtils;
import com.lidroid.xutils.exception.DbException;
import com.braratro.securitykeyboard.SecurityKeyboard;
import com.umeng.analytics.MobclickAgent;

import java.util.ArrayList;
import java.util.List;
import java.util.Map;
import java.util.Timer;
import java.util.TimerTask;

/**
 * Listens for taps on the four tab icons and takes the security keyboard's callback.
 */
public class MainActivity extends FragmentActivity implements View.OnClickListener,
		SecurityKeyboard.SecureKeyInformer {

	private LinearLayout ac_main_bottom_lay;

	// 滑动界面
	public static IndexViewPager my_merchnat_viewpager;
	/**
	 * Pages sit in a fixed order: 0 query, 1 UPPayFragment, 2 find, 3 more. onActivityResult casts
	 * index 1 to UPPayFragment, so the order must stay.
	 */
	private List<MyBaseFragment> baseFragments;
	private MyListPagerAdapter adapter;
	private QueryFragment mQueryFragment;
	public static final int LOAD_HFTONG = 2;
	/**
	 * Shown in onNewIntent before the read thread starts, and dismissed by showInfo on each of its
	 * return paths.
	 */
	private RotaCustomProgressDialog rotaDialog;

	private UPPayFragment mPayFragment;
	private FindFragment mFindFragment;
	private MoreFragment moreFragment;

	public static String m_ip;
	boolean m_isCardOn;

	/**
	 * Decides what onNewIntent does with a card tap. Mode 1 reads the card here, and mode 2
	 * forwards the intent to the payment page. The query and recharge tabs set it, and so does
	 * init when NFC is usable.
	 */
	public static int mTradedType = 1; // 1:汇付通,2:其他充值
	public static boolean verification_nfc = true;// 首页verification_nfc

	/** 汇付通余额 **/
	public static String HTF_Balance;
	/** 汇付通或者银联的标识 **/
	public static boolean isHFTorUPPay = false;
	/**
	 * Set true in onActivityResult after a successful payment that has a pay task. Mode 2 forwards
	 * NFC intents to mPayFragment only while it is true.
	 */
	public static boolean IS_CHANGING = false;
	private ImageView ac_main_cha_tex;
	private ImageView ac_main_chong_tex;
	private ImageView ac_main_you_tex;
	private ImageView ac_main_my_tex;
	/**
	 * True only while the pager is on page 0. Card reads in mode 1 start only then.
	 */
	private boolean isFirstPage = true;
	private FrameLayout main_frame_layout;
	/**
	 * False while the first-run overlay covers the screen. Card taps are ignored until the user
	 * taps the overlay away.
	 */
	private boolean remoView_read =true;

	@Override
	protected void onRestart() {
		super.onRestart();
		m_isCardOn = false;
	}

	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		// requestWindowFeature must come before setContentView, or Android rejects the feature
		// request.
		requestWindowFeature(Window.FEATURE_NO_TITLE);
		this.getWindow().setFlags(WindowManager.LayoutParams.FLAG_FULLSCREEN,
				WindowManager.LayoutParams.FLAG_FULLSCREEN);
		// 该界面只支持竖屏
		setRequestedOrientation(ActivityInfo.SCREEN_ORIENTATION_PORTRAIT);
		setContentView(R.layout.activity_main);
		MobclickAgent.openActivityDurationTrack(false);
		MyHFTApplication.getInstance().addActivity(this);
		
		
		  // Runs on first launch only. The "meng" preference is missing, so its default "null"
		  // fails the check; the code then saves "yes" and lays an image over the frame. Later
		  // launches skip this.
		  if (!SharedPreferencesUtils.getString(this, "meng", "null").equals("yes")) {
				SharedPreferencesUtils.saveString(this, "meng", "yes");
				main_frame_layout=(FrameLayout) findViewById(R.id.main_frame_layout);
				final ImageView view=new ImageView(this);
				view.setBackgroundResource(R.drawable.meng_ceng);
				main_frame_layout.addView(view);
				remoView_read =false;
				view.setOnClickListener(new View.OnClickListener() {
					@Override
					public void onClick(View v) {
						main_frame_layout.removeView(view);
						remoView_read =true;
					}
				});
			}
		// The order matters. init_view creates the fragments and tab views, and init builds the
		// dialog and reader. checkToInfo may then set data, which the flag check below passes on.
		init_view();
		init();
		checkToInfo();

		String flag = getIntent().getStringExtra("flag");
		// A non-empty flag other than "main" opens the trading record screen with data. That is
		// the record checkToInfo stored, and it stays null when the latest record already has a
		// result.
		if (!TextUtils.isEmpty(flag) && !"main".equals(flag)) {
			Intent intent = new Intent(this, TradingRecordActivity.class);
			intent.putExtra("order", data);
			intent.putExtra("from", "main");
			startActivity(intent);
		}
	}

	/** 读卡工具 **/
	NFCCardManager mNfcCardManager;

	private void init() {
		rotaDialog = new RotaCustomProgressDialog(MainActivity.this,"查询中,请勿拿开卡片...");
		// The reader is built here only when NFC is both supported and enabled. onResume builds a
		// new one on every resume either way.
		if (NFCCardManager.isNfcSupported(this)
				&& NFCCardManager.isNfcEnabled(this)) {
			// NFC设备存在
			mNfcCardManager = new NFCCardManager(4);
			mTradedType = 1;
		}
	}

	// 读取余额
	@Override
	protected void onNewIntent(Intent intent) {
		// While the more page reports isCheckState, NFC intents are dropped before setIntent.
		if (moreFragment != null && moreFragment.isCheckState) {
			return;
		}
		setIntent(intent);
		// 接收到Nfc会话消息
		if (NFCCardManager.initNfcEnvironment(intent) == 0 ) {
			if(remoView_read){
			if (mTradedType == 1) {
				if (isFirstPage) {
					// The dialog is shown on the UI thread and the card is read on a new thread.
					// The failure prompt reaches the UI through the handler.
					rotaDialog.show();
					new Thread(new Runnable() {

						@Override
						public void run() {
							showInfo();
						}
					}).start();
				}
			} else if (mTradedType == 2) {
				if (IS_CHANGING && null != mPayFragment) {
					mPayFragment.setNfcOn(intent);
				}
			}
		}
       }
	}

	/**
	 * Reads query 2 with the current reader and branches on its ResultData text. Returns false
	 * when a read fails or the text is "27032"; otherwise returns true, including when only a
	 * prompt was posted. For example, if query 2 gives the select-application failure text, the
	 * reader is rebuilt with argument 1 and all five queries run again.
	 */
	private boolean showInfo() {
		String strJsonCardNo = (String) mNfcCardManager.getCardOffLineInfo(
				2).get("ResultData");

		Log.i("tag", "--读卡返回的字段---" + strJsonCardNo);
		// 读取汇付通
		if (strJsonCardNo.equals("选择应用失败，请确认您的卡片")) {

			// Retries with a reader built with argument 1. Queries 2, 7, 1, 3 and 10 must each
			// return ResultCode 0.
			mNfcCardManager = new NFCCardManager(1);
			Map<String, Object> mapCardId = mNfcCardManager.getCardOffLineInfo(
					2);
			Map<String, Object> mapCardType = mNfcCardManager.getCardOffLineInfo(
					7);
			Map<String, Object> mapCardBalance = mNfcCardManager
					.getCardOffLineInfo(1);
			Map<String, Object> mapCardTime = mNfcCardManager.getCardOffLineInfo(
					3);
			Map<String, Object> mapCardRecord = mNfcCardManager
					.getCardOffLineInfo(10);

			// Any nonzero code sends QUERY_HFTONG, so the handler shows the swipe prompt on the UI
			// thread.
			if ((Integer) mapCardId.get("ResultCode") != 0
					|| (Integer) mapCardType.get("ResultCode") != 0
					|| (Integer) mapCardBalance.get("ResultCode") != 0
					|| (Integer) mapCardTime.get("ResultCode") != 0
					|| (Integer) mapCardRecord.get("ResultCode") != 0) {
				Message msg = new Message();

				msg.what = QUERY_HFTONG;
				handler.sendMessage(msg);
				rotaDialog.dismiss();
				return false;

			}
			// Each extra is keyed by the query number that produced it. The value from query 1
			// goes through stringMoneyTrans with 10. card_type "b" marks this path and "a" marks
			// the default one.
			Intent intent = new Intent(MainActivity.this,
					HFTongInfoActivity.class);
			intent.putExtra("2",
					(String) mapCardId.get("ResultData"));
			intent.putExtra("1",
					JWBaseUtil.stringMoneyTrans(
							(String) mapCardBalance.get("ResultData"),
							10));
			intent.putExtra("10",
					(String) mapCardRecord.get("ResultData"));
			intent.putExtra("3",
					(String) mapCardTime.get("ResultData"));
			intent.putExtra("7",
					(String) mapCardType.get("ResultData"));
			intent.putExtra("card_type", "b");
			startActivity(intent);
			rotaDialog.dismiss();
		} else if (strJsonCardNo.equals("27032")) {
			rotaDialog.dismiss();
			return false;
		} else {
			// The default path uses a reader built with argument 4. If query 10 throws, it stays
			// null and is left out of both the check and the extras.
			mNfcCardManager = new NFCCardManager(4);
			Map<String, Object> mapCardId = mNfcCardManager.getCardOffLineInfo(
					2);
			Map<String, Object> mapCardType = mNfcCardManager.getCardOffLineInfo(
					7);
			Map<String, Object> mapCardBalance = mNfcCardManager
					.getCardOffLineInfo(1);
			Map<String, Object> mapCardTime = mNfcCardManager.getCardOffLineInfo(
					3);
			Map<String, Object> mapCardRecord = null;
			try {
				mapCardRecord = mNfcCardManager
						.getCardOffLineInfo(10);
			} catch (Exception e) {
			}

			if ((Integer) mapCardId.get("ResultCode") != 0
					|| (Integer) mapCardType.get("ResultCode") != 0
					|| (Integer) mapCardBalance.get("ResultCode") != 0
					|| (Integer) mapCardTime.get("ResultCode") != 0
					|| (mapCardRecord != null && (Integer) mapCardRecord.get("ResultCode") != 0)) {
				Message msg = new Message();
				msg.what = QUERY_HFTONG;
				handler.sendMessage(msg);
				rotaDialog.dismiss();
				return false;

			}
			// The query 7 text is mapped through HftUtil.getCardType. A null type ends with only
			// the dialog dismissed. A sub-tip containing "未知卡" posts the prompt instead of opening
			// the info screen.
			HftCardType hftCardType = HftUtil
					.getCardType((String) mapCardType.get("ResultData"));
			if (hftCardType == null) {

			} else {
				Log.e("获取卡类型为：", hftCardType.getSubTips());
				if (!hftCardType.getSubTips().contains("未知卡")) {
					Intent intent = new Intent(MainActivity.this,
							HFTongInfoActivity.class);
					intent.putExtra("2",
							(String) mapCardId.get("ResultData"));
					intent.putExtra("1", JWBaseUtil
							.stringMoneyTrans((String) mapCardBalance
									.get("ResultData"), 10));
					if (mapCardRecord != null) {
						intent.putExtra("10",
								(String) mapCardRecord.get("ResultData"));
					}
					intent.putExtra("3",
							(String) mapCardTime.get("ResultData"));
					intent.putExtra("7",
							hftCardType.getSubTips());
					intent.putExtra("card_type", "a");
					startActivity(intent);

				} else {
					Log.e("上海卡", "上海卡");
					Message msg = new Message();
					msg.what = QUERY_HFTONG;
					handler.sendMessage(msg);
				}

			}

			rotaDialog.dismiss();
		}
		return true;
	}

	/**
	 * The only message code the handler acts on; other codes are ignored.
	 */
	private static final int QUERY_HFTONG = 1;// 查询汇付通
	/**
	 * A Handler built with no argument binds to the looper of the thread that creates the
	 * activity, which is the main thread. That lets the worker thread trigger dialogs here.
	 */
	private Handler handler = new Handler() {
		public void handleMessage(Message msg) {
			super.handleMessage(msg);
			switch (msg.what) {
			case QUERY_HFTONG:
				showDialogCardType("请刷合肥通卡或银行卡\n查询时请勿拿开卡片");
				break;
			default:
				break;
			}
		}
	};

	/**
	 * Holds the latest prompt builder from showDialogCardType so that onResume can dismiss it.
	 */
	CustomDialog.Builder builder;

	/**
	 * Sends a broadcast with action "layout". The pager calls it when pages 0, 2 and 3 are
	 * selected.
	 */
	private void HiddenCardBalance() {
		Intent mintent = new Intent();
		mintent.setAction("layout");
		sendBroadcast(mintent);
	}

	@Override
	protected void onPause() {
		super.onPause();
		// Dispatch stays off while paused and onResume turns it back on. So card taps reach
		// onNewIntent only while this screen is in front.
		NFCCardManager.disableForegroundDispatch(this);

		MobclickAgent.onPause(this);
	}

	@Override
	protected void onResume() {
		super.onResume();
		// Builds a new reader with argument 4 on every resume. This undoes the argument-1 reader
		// that showInfo may have left behind.
		mNfcCardManager = new NFCCardManager(4);
		NFCCardManager.enableForegroundDispatch(MainActivity.this);
		MobclickAgent.onResume(this);
		/**
		 * 只要执行onResume 就立马去掉提示框
		 */
		if (null != builder) {
			builder.Dismiss();
		}

	}

	/**
	 * True for 3 seconds after the first back press; exit reads it.
	 */
	boolean isExit;

	/**
	 * 界面初始化
	 */
	private void init_view() {

		ac_main_bottom_lay = (LinearLayout) findViewById(R.id.ac_main_bottom_lay);
		DisplayMetrics metric = new DisplayMetrics();
		getWindowManager().getDefaultDisplay().getMetrics(metric);
		int width = metric.widthPixels; // 屏幕宽度（像素）

		LinearLayout.LayoutParams params = (LinearLayout.LayoutParams) ac_main_bottom_lay
				.getLayoutParams();
		params.width = width;
		// The bar height keeps a 144/1080 ratio to the screen width. Example: 720 px wide gives
		// 720*144/1080 = 96 px. The multiply happens before the integer divide.
		params.height = width * 144 / 1080;

		// 初始化分页控件
		my_merchnat_viewpager = (IndexViewPager) findViewById(R.id.my_merchnat_viewpager);
		baseFragments = new ArrayList<MyBaseFragment>();
		mQueryFragment = new QueryFragment();
		mPayFragment = new UPPayFragment();
		mFindFragment = new FindFragment();
		moreFragment = new MoreFragment();
		baseFragments.add(mQueryFragment);
		baseFragments.add(mPayFragment);
		baseFragments.add(mFindFragment);
		baseFragments.add(moreFragment);
		adapter = new MyListPagerAdapter(getSupportFragmentManager(),
				baseFragments);
		my_merchnat_viewpager.setAdapter(adapter);
		/**
		 * 设置预加载的页面数
		 */
		my_merchnat_viewpager.setOffscreenPageLimit(4);
		my_merchnat_viewpager.setCurrentItem(0);

		my_merchnat_viewpager
				.setOnPageChangeListener(new ViewPager.OnPageChangeListener() {
					@Override
					public void onPageScrollStateChanged(int arg0) {

					}

					@Override
					public void onPageScrolled(int arg0, float arg1, int arg2) {

					}

					@Override
					public void onPageSelected(int index) {
						// Each selection redraws the tab icons so only the chosen one uses its
						// passed drawable. isFirstPage becomes true only for index 0.
						isFirstPage = false;
						switch (index) {
						case 0:
							isFirstPage = true;
							HiddenCardBalance();
							zero();
							break;
						case 1:
							isFirstPage = false;
							first();
							break;
						case 2:
							isFirstPage = false;
							second();
							HiddenCardBalance();
							break;
						case 3:
							isFirstPage = false;
							third();
							HiddenCardBalance();
							break;
						}
					}
				});
		ac_main_cha_tex = (ImageView) findViewById(R.id.ac_main_cha_tex);
		ac_main_chong_tex = (ImageView) findViewById(R.id.ac_main_chong_tex);
		ac_main_you_tex = (ImageView) findViewById(R.id.ac_main_you_tex);
		ac_main_my_tex = (ImageView) findViewById(R.id.ac_main_my_tex);
		// 设置默认的选择
		ac_main_cha_tex.setImageResource(R.drawable.main_tab_query_passed);
		ac_main_cha_tex.setOnClickListener(this);
		ac_main_chong_tex.setOnClickListener(this);
		ac_main_you_tex.setOnClickListener(this);
		ac_main_my_tex.setOnClickListener(this);
	}

	/* 默认底部 */
	private void zero() {
		ac_main_cha_tex.setImageResource(R.drawable.main_tab_query_passed);
		ac_main_chong_tex.setImageResource(R.drawable.main_tab_recharge);
		ac_main_you_tex.setImageResource(R.drawable.main_tab_find);
		ac_main_my_tex.setImageResource(R.drawable.main_tab_more);
	}

	private void first() {
		ac_main_cha_tex.setImageResource(R.drawable.main_tab_query);
		ac_main_chong_tex.setImageResource(R.drawable.main_tab_recharge_passed);
		ac_main_you_tex.setImageResource(R.drawable.main_tab_find);
		ac_main_my_tex.setImageResource(R.drawable.main_tab_more);
	}

	private void second() {
		ac_main_cha_tex.setImageResource(R.drawable.main_tab_query);
		ac_main_chong_tex.setImageResource(R.drawable.main_tab_recharge);
		ac_main_you_tex.setImageResource(R.drawable.main_tab_find_passed);
		ac_main_my_tex.setImageResource(R.drawable.main_tab_more);
	}

	private void third() {
		ac_main_cha_tex.setImageResource(R.drawable.main_tab_query);
		ac_main_chong_tex.setImageResource(R.drawable.main_tab_recharge);
		ac_main_you_tex.setImageResource(R.drawable.main_tab_find);
		ac_main_my_tex.setImageResource(R.drawable.main_tab_more_passed);
	}

	@Override
	public void onClick(View v) {

		// Tab taps jump without animation, and the page listener then updates the icons. Only the
		// query and recharge tabs change mTradedType, to 1 and 2.
		switch (v.getId()) {

		case R.id.ac_main_cha_tex:
			mTradedType = 1;
			isHFTorUPPay = false;
			isFirstPage = true;
			my_merchnat_viewpager.setCurrentItem(0, false);

			break;
		case R.id.ac_main_chong_tex:
			mTradedType = 2;
			isHFTorUPPay = false;
			isFirstPage = false;
			my_merchnat_viewpager.setCurrentItem(1, false);

			break;
		case R.id.ac_main_you_tex:
			isHFTorUPPay = false;
			isFirstPage = false;
			my_merchnat_viewpager.setCurrentItem(2, false);
			break;
		case R.id.ac_main_my_tex:
			isHFTorUPPay = false;
			isFirstPage = false;
			my_merchnat_viewpager.setCurrentItem(4, false);
			break;

		default:
			break;

		}
	}

	@Override
	public boolean onKeyDown(int keyCode, KeyEvent event) {
		// Back presses go to exit instead of the default handling.
		if (keyCode == KeyEvent.KEYCODE_BACK) {
			exit();
			return false;
		} else {
			return super.onKeyDown(keyCode, event);

		}
	}

	/**
	 * Exit needs two presses. The first shows a toast and sets isExit, and a Timer clears it after
	 * 3000 ms. A second press in that window finishes every activity the application holds and
	 * kills the process.
	 */
	public void exit() {
		if (!isExit) {
			isExit = true;
			Toast.makeText(getApplicationContext(), "再按一次退出程序",
					Toast.LENGTH_SHORT).show();
			Timer timer = new Timer();
			timer.schedule(new TimerTask() {
				@Override
				public void run() {
					isExit = false;
				}
			}, 3000);
		} else {
			MyHFTApplication.getInstance().finishAllActivity(this);
			android.os.Process.killProcess(android.os.Process.myPid());
		}
	}

	@Override
	public String outPutSecuredKey(String arg0) {
		return null;
	}

	/**
	 * Shows a dialog with one confirm button. It stores the builder in the field so that onResume
	 * can close it.
	 */
	private void showDialogCardType(String message) {
		builder = new CustomDialog.Builder(this);
		builder.setTitle("提示");
		builder.setMessage(message);
		builder.setPositiveButton("确定", cardTypeListener);
		builder.create(0).show();
	}

	private DialogInterface.OnClickListener cardTypeListener = new DialogInterface.OnClickListener() {
		public void onClick(DialogInterface dialog, int which) {
			if (which == DialogInterface.BUTTON_POSITIVE) {
				dialog.dismiss();

			}
		}
	};

	/**
	 * Used by the checkToInfo prompt. On confirm it marks the latest record with result "1", the
	 * failure cause and an empty settlement. It then opens the trading record with that updated
	 * record and from "orderinfo".
	 */
	private DialogInterface.OnClickListener cardTypeListener2 = new DialogInterface.OnClickListener() {
		public void onClick(DialogInterface dialog, int which) {
			if (which == DialogInterface.BUTTON_POSITIVE) {
				dialog.dismiss();

				updateTradeState("1","交易异常","由于手机其他应用占用过多资源导致交易失败。建议您在支付过程中不要进行切换应用的操作，以免出现此类情况。","");

				Intent intent = new Intent(MainActivity.this,TradingRecordActivity.class);
				intent.putExtra("order", data);
				intent.putExtra("from", "orderinfo");
				startActivity(intent);
			}
		}
	};

	@Override
	public void onActivityResult(int requestCode, int resultCode, Intent data) {

		// A result with no intent data is ignored, so the payment page is not told and no row is
		// written.
		if (data == null) {
			return;
		}
		((UPPayFragment) baseFragments.get(1)).onPayActivityResult(requestCode,
				resultCode, data);

		((UPPayFragment) baseFragments.get(1)).isClicked = false;
		// Compared case-insensitively with "success" below. Any other value takes the failure
		// branch.
		String payResult = data.getExtras().getString("pay_result");
		Log.i("tag", requestCode + "---扣款成功返回值----onActivityResult--"
				+ payResult);

		// The new row starts with status "0" and the no-card type. The amount comes from
		// charge_sum only when that is non-empty.
		DbUtils db = DbUtils.create(this);
		TradeData trad = new TradeData();
		trad.setTrad_status("0");
		trad.setTrad_type("无卡支付");

		if (!TextUtils.isEmpty(((UPPayFragment) baseFragments.get(1)).charge_sum)) {
			trad.setTrad_sum(((UPPayFragment) baseFragments.get(1)).charge_sum);
		}
		trad.setTerms_of_settlement(" ");
		if (payResult.equalsIgnoreCase("success")) {
			// 查询交易的任务
			if (((UPPayFragment) baseFragments.get(1)).payTask == null) {
				// Success without a pay task saves the row with result "1" and a failure cause,
				// then shows the error dialog.
				trad.setTrade_result("1");
				trad.setCause_of_failure("由于手机其他应用占用过多资源导致交易失败。建议您在支付过程中不要进行切换应用的操作，以免出现此类情况。");
				try {
					db.save(trad);
				} catch (DbException e) {
					e.printStackTrace();
				}
				showErrorInfo();
			} else {
				// With a pay task, the trade time and order id come from the task, and no trade
				// result is set on the row.
				trad.setCause_of_failure(" ");

				// Lets later mode-2 card taps reach the payment page.
				IS_CHANGING = true;
				Map<String, Object> param = ((UPPayFragment) baseFragments
						.get(1)).payTask.getTradeData();
				trad.setTrad_time((String) param.get("tradeTime"));
				trad.setTrad_order((String) param.get("tradeId"));
				try {
					db.save(trad);
				} catch (DbException e) {
					e.printStackTrace();
				}
			}
		} else {
			// 支付未成功且没有查询任务时回到加载页
			if (((UPPayFragment) baseFragments.get(1)).payTask == null) {

				// A failed payment with no pay task restarts through LoadingActivity with flag
				// "main" and closes this screen.
				Intent intent = new Intent(MainActivity.this,
						LoadingActivity.class);
				intent.putExtra("flag", "main");
				startActivity(intent);
				finish();
			}
		}

	}

	/**
	 * On confirm, the error dialog opens LoadingActivity with flag "update" and finishes this
	 * activity.
	 */
	public void showErrorInfo() {
		CustomDialog.Builder builder = new CustomDialog.Builder(this);
		builder.setTitle("提示");
		builder.setMessage("由于异常导致交易失败");
		builder.setPositiveButton("确定", cardTypeListener3);
		builder.create(0).show();
	}

	private DialogInterface.OnClickListener cardTypeListener3 = new DialogInterface.OnClickListener() {
		public void onClick(DialogInterface dialog, int which) {
			if (which == DialogInterface.BUTTON_POSITIVE) {
				dialog.dismiss();

				Intent intent = new Intent(MainActivity.this,
						LoadingActivity.class);
				intent.putExtra("flag", "update");
				startActivity(intent);
				finish();
			}
		}
	};

	/**
	 * Holds the latest record, either picked by checkToInfo or updated by updateTradeState. It is
	 * sent as the "order" extra.
	 */
	private TradeData data;

	/**
	 * Reads every TradeData row and looks only at the last in findAll order. An empty trade result
	 * shows the unfinished-trade prompt and stores that record in data; a non-empty one does
	 * nothing. Database errors are only printed.
	 */
	private void checkToInfo() {
		DbUtils db = DbUtils.create(this);
		try {
			List<TradeData> lists = db.findAll(TradeData.class);
			if (null != lists && lists.size() > 0) {
				TradeData tradeData = lists.get(lists.size() - 1);
				if (null != tradeData) {
					String result = tradeData.getTrade_result();
					if (!TextUtils.isEmpty(result)) {
					} else {
						CustomDialog.Builder builder = new CustomDialog.Builder(
								this);
						builder.setTitle("提示");
						builder.setMessage("你有异常交易未完成，马上去查看");
						builder.setPositiveButton("确定", cardTypeListener2);
						builder.create(0).show();
						data = tradeData;
					}
				}
			}
		} catch (DbException e) {
			e.printStackTrace();
		}
	}

	/**
	 * Overwrites the result, cause and settlement on the last row, saves it, and points data at
	 * it. With no rows, nothing changes.
	 */
	private void updateTradeState(String state,String card_num,String becauser,String result) {
		DbUtils db = DbUtils.create(this);
		try {
			// 获取最新的那个
			List<TradeData> lists = db.findAll(TradeData.class);
			if (null != lists && lists.size() > 0) {
				TradeData tradeData = lists.get(lists.size() - 1);
				if (null != tradeData) {
					tradeData.setTrade_result(state);
					tradeData.setCause_of_failure(becauser);
					tradeData.setTerms_of_settlement(result);
					db.update(tradeData);
					data = tradeData;
				}
			}
		} catch (DbException e) {
			e.printStackTrace();
		}
	}

}
