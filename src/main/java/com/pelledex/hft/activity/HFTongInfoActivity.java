/*
 * Shows the result of a contactless card query: balance, masked card number, card type, validity
 * period and recent transactions. The first result comes from the launching Intent's extras. Each
 * later tag that reaches onNewIntent is read by showInfo on a worker thread, which refills the
 * shared fields and posts message 1 so updataView redraws on the main thread; failures post 0 or
 * -1, which show a prompt. The card_type flag ("b" for the bank-card read, "a" for the other path)
 * picks the adapter, the label and the card-number masking. Both adapters wrap the same datList,
 * so every refill ends by notifying both.
 */
package com.pelledex.hft.activity;

import android.content.DialogInterface;
import android.content.Intent;
import android.os.Bundle;
import android.os.Handler;
import android.os.Message;
import android.text.TextUtils;
import android.util.Log;
import android.view.View;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.ListView;
import android.widget.ScrollView;
import android.widget.TextView;

import com.pelledex.hft.R;
import com.pelledex.hft.adapter.KaInfoAdapter;
import com.pelledex.hft.adapter.MyBaseAdapter;
import com.pelledex.hft.base.MyBaseActivity;
import com.pelledex.hft.entity.Beanlist;
import com.pelledex.hft.entity.CountView;
import com.pelledex.hft.entity.CustomDialog;
import com.pelledex.hft.entity.RotaCustomProgressDialog;
import com.pelledex.hft.utils.BankInfo;
import com.pelledex.hft.utils.CommonUtil;
import com.pelledex.nfc.nfccardmanager.NFCCardManager;
import com.pelledex.util.hft.HftCardType;
import com.pelledex.util.hft.HftUtil;
import com.pelledex.util.jwbaseutil.JWBaseUtil;
import com.umeng.analytics.MobclickAgent;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.Map;

public class HFTongInfoActivity extends MyBaseActivity implements
		View.OnClickListener {

	LinearLayout ac_hftong_record_layout;
	private TextView ac_hftong_chongzhi_btn, ac_hftong_trading_record_txt,
			ac_hft_type_tex, txtCardId, ac_hft_card_version_tex,
			ac_hft_card_date_tex, hft_count_record, money_type_tex;
	/**
	 * Custom view that animates up to the parsed balance through showNumberWithAnimation.
	 */
	private CountView txtBalance;

	private ListView listView;
	/**
	 * Raw query results. They are filled either from Intent extras or by showInfo, and updataView
	 * reads them.
	 */
	private String m_szBalance, m_szDetailAll, m_szCardType,
			m_szCardTime;
	private String m_szCardId = "";
	private String count = "";

	private ImageView title_left_img;
	private TextView title_middle_text;
	private MyBaseAdapter mAdapter;
	private KaInfoAdapter adapter2;

	/**
	 * The only row store, shared by mAdapter and adapter2, so clearing or filling it changes
	 * whichever adapter is attached.
	 */
	private ArrayList<Beanlist> datList = new ArrayList<Beanlist>();

	private NFCCardManager mNfcCardManager;
	ArrayList<Map<String, String>> logList;
	/**
	 * True while the record layout is hidden. The record button flips it on each click.
	 */
	private boolean menuIsOk = true;
	private ScrollView ac_hft_scro;
	private RotaCustomProgressDialog rotaDialog;
	/**
	 * card_type selects the display branch. mType is the type text appended to the bank name, and
	 * card_name is the unmasked number used for the bank lookup.
	 */
	private String card_type, mType, card_name;
	CustomDialog.Builder builder;

	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		setContentView(R.layout.activity_hftong_info);
		initView();
		getDataFromIntent();
		updataView();
	}

	/**
	 * The extra keys "1", "2", "3", "7" and "10" are the same codes showInfo passes to
	 * getCardOffLineInfo for balance, number, validity, type and records.
	 */
	private void getDataFromIntent() {
		m_szBalance = getIntent().getStringExtra("1");
		m_szCardId = getIntent().getStringExtra("2");
		m_szDetailAll = getIntent().getStringExtra("10");
		m_szCardType = getIntent().getStringExtra("7");
		card_type = getIntent().getStringExtra("card_type");
		// Keeps only the text before the dash separator (see getType).
		mType = getType(getIntent().getStringExtra("7"));
		if (!TextUtils.isEmpty(getIntent().getStringExtra("3"))) {
			m_szCardTime = getIntent().getStringExtra("3");
		}
		card_name = getIntent().getStringExtra("2");
	}

	/**
	 * Must run on the main thread. It is called from onCreate and from handler message 1 after a
	 * worker read.
	 */
	private void updataView() {
		count = m_szBalance;
		if (count.length() > 0) {
			// Drops the last character before parsing, so "12.50元" becomes 12.5.
			String temp = count.substring(0, count.length() - 1);
			float balance = Float.parseFloat(temp);
			txtBalance.showNumberWithAnimation(balance);
		}

		if(!TextUtils.isEmpty(m_szCardType)){
			ac_hft_card_version_tex.setText("卡 类 型 : " + m_szCardType);
		}else{
			ac_hft_card_version_tex.setText("卡 类 型 : ");
		}
		

		if (!TextUtils.isEmpty(m_szCardTime)) {
			ac_hft_card_date_tex.setText("有效日期:  " + getTime(m_szCardTime));
		} else {
			ac_hft_card_date_tex.setText("有效日期:  ");
		}
		
		
		

		// The bank-card branch shows the e-cash label and uses adapter2, and it hides the recharge
		// button.
		if ("b".equals(card_type)) {
			money_type_tex.setText("电子现金余额(元)");
			listView.setAdapter(adapter2);
			ac_hftong_chongzhi_btn.setVisibility(View.INVISIBLE);

			if (!TextUtils.isEmpty(card_name) && !TextUtils.isEmpty(mType)
					&& card_name.length() > 7) {
				// Uses the first seven characters of the unmasked number for the bank name lookup.
				// That is why card_name is kept apart from m_szCardId, which gets masked below.
				char[] binChars = (card_name.substring(0, 7)).toCharArray();
				ac_hft_type_tex.setText(BankInfo.getNameOfBank(binChars, 0) + mType);

				if (!TextUtils.isEmpty(m_szCardId) && m_szCardId.length() >= 8) {
					if (m_szCardId.length() == 16) {
						// A 16-digit number keeps its first and last four digits:
						// "6222021234567890" becomes "6222**** ****7890".
						m_szCardId = m_szCardId.substring(0, 4)
								+ "**** ****"
								+ m_szCardId.substring(m_szCardId.length() - 4,
										m_szCardId.length());
					} else if (m_szCardId.length() == 19) {
						// A 19-digit number keeps its first four and last three digits. Other
						// lengths of 8 or more are shown unmasked.
						m_szCardId = m_szCardId.substring(0, 4)
								+ "**** **** ****"
								+ m_szCardId.substring(m_szCardId.length() - 3,
										m_szCardId.length());
					}
					txtCardId.setText("卡      号  : " + m_szCardId);

				}
			}

		} else {
			money_type_tex.setText("余额" + "(元)");
			listView.setAdapter(mAdapter);

			if (!TextUtils.isEmpty(m_szCardId) && m_szCardId.length() >= 8) {
				// Keeps the first two characters and everything from index 6 on: "12345678"
				// becomes "12****78".
				m_szCardId = "卡      号  : " + m_szCardId.substring(0, 2)
						+ "****"
						+ m_szCardId.substring(6, m_szCardId.length());
				txtCardId.setText(m_szCardId);
			}

			ac_hftong_chongzhi_btn.setVisibility(View.VISIBLE);
			ac_hft_type_tex.setText("合肥通");
		}

		// The three literal failure messages are treated like an empty record string, so the list
		// is emptied and the count shows 0.
		if (!TextUtils.isEmpty(m_szDetailAll)) {
			if (m_szDetailAll.equals("获取余额失败")
					|| m_szDetailAll.equals("NFC通讯异常")
					|| m_szDetailAll.equals("指令发送失败")) {
				datList.clear();
				hft_count_record.setText("最近" + datList.size() + "笔交易记录");
				mAdapter.notifyDataSetChanged();
				adapter2.notifyDataSetChanged();
			} else
				showDetail();

		} else {
			datList.clear();
			hft_count_record.setText("最近" + datList.size() + "笔交易记录");
			mAdapter.notifyDataSetChanged();
			adapter2.notifyDataSetChanged();
		}

	}

	private void initView() {
		rotaDialog = new RotaCustomProgressDialog(this, "查询中,请勿拿开卡片...");
		mNfcCardManager = new NFCCardManager(4);

		hft_count_record = (TextView) findViewById(R.id.hft_count_record);
		ac_hftong_record_layout = (LinearLayout) findViewById(R.id.ac_hftong_record_layout);
		txtBalance = (CountView) findViewById(R.id.txtBalance);
		listView = (ListView) findViewById(R.id.ac_hftong_listView);
		listView.setFocusable(false);
		ac_hftong_chongzhi_btn = (TextView) findViewById(R.id.ac_hftong_chongzhi_btn);
		ac_hftong_chongzhi_btn.setOnClickListener(this);
		ac_hftong_trading_record_txt = (TextView) findViewById(R.id.ac_hftong_trading_record_txt);
		ac_hftong_trading_record_txt.setOnClickListener(this);
		title_left_img = (ImageView) findViewById(R.id.title_left_img);
		title_left_img.setVisibility(View.VISIBLE);
		title_left_img.setOnClickListener(this);
		ac_hft_card_version_tex = (TextView) findViewById(R.id.ac_hft_card_version_tex);
		ac_hft_card_date_tex = (TextView) findViewById(R.id.ac_hft_card_date_tex);
		title_middle_text = (TextView) findViewById(R.id.title_middle_text);
		title_middle_text.setText("查询结果");
		ac_hft_type_tex = (TextView) findViewById(R.id.ac_hft_type_tex);
		txtCardId = (TextView) findViewById(R.id.txtCardId);
		money_type_tex = (TextView) findViewById(R.id.money_type_tex);
		ac_hft_scro = (ScrollView) findViewById(R.id.ac_hft_scro);
		listView = (ListView) findViewById(R.id.ac_hftong_listView);

		mAdapter = new MyBaseAdapter(this, datList);
		adapter2 = new KaInfoAdapter(datList, this);

	}

	@Override
	protected void onNewIntent(Intent intent) {
		setIntent(intent);
		// setIntent comes first so that getIntent returns this tag. A result of 0 from
		// initNfcEnvironment starts the read, and any other value is ignored.
		if (NFCCardManager.initNfcEnvironment(intent) == 0) {
			rotaDialog.show();
			new Thread(new Runnable() {
				@Override
				public void run() {
					showInfo();
				}
			}).start();
		}
	}

	/**
	 * Resets only these five fields. showInfo overwrites the time, name and type fields itself on
	 * each successful path.
	 */
	private void clearData() {
		m_szBalance = "";
		m_szCardId = "";
		m_szDetailAll = "";
		m_szCardType = "";
		card_type = "";

	}

	/**
	 * Created on the main thread, so showInfo can post from its worker thread. Case 1 redraws and
	 * scrolls to the top, while 0 and -1 show the same swipe prompt.
	 */
	private Handler handler = new Handler() {
		@Override
		public void handleMessage(android.os.Message msg) {
			switch (msg.what) {
			case 1:
				updataView();
				ac_hft_scro.scrollTo(0, 0);
				break;

			case 0:

				showDialogCardType("请刷合肥通卡或银行卡\n查询时请勿拿开卡片");
				break;

			case -1:
				showDialogCardType("请刷合肥通卡或银行卡\n查询时请勿拿开卡片");
				break;

			}
		};
	};

	/**
	 * The first read of the card number decides the path. If it returns the application-selection
	 * failure text, the bank-card path runs. Any other text except the literal "27032" runs the
	 * other path.
	 */
	protected void showInfo() {
		mNfcCardManager = new NFCCardManager(4);
		String strJsonCardNo = (String) mNfcCardManager.getCardOffLineInfo(2)
				.get("ResultData");
		Log.i("tag", "--------strJsonCardNo--------->>" + strJsonCardNo);
		if (strJsonCardNo.equals("选择应用失败，请确认您的卡片")) {
			mNfcCardManager = new NFCCardManager(1);
			Map<String, Object> mapCardId = mNfcCardManager
					.getCardOffLineInfo(2);
			Map<String, Object> mapCardType = mNfcCardManager
					.getCardOffLineInfo(7);

			Map<String, Object> mapCardBalance = mNfcCardManager
					.getCardOffLineInfo(1);
			Map<String, Object> mapCardTime = mNfcCardManager
					.getCardOffLineInfo(3);
			Map<String, Object> mapCardRecord = mNfcCardManager
					.getCardOffLineInfo(10);

			// Any nonzero ResultCode or an empty balance aborts with message 0. The dialog is
			// dismissed here because the return skips the final dismiss.
			if ((Integer) mapCardId.get("ResultCode") != 0
					|| (Integer) mapCardType.get("ResultCode") != 0
					|| (Integer) mapCardBalance.get("ResultCode") != 0
					|| (Integer) mapCardTime.get("ResultCode") != 0
					|| (Integer) mapCardRecord.get("ResultCode") != 0
					|| TextUtils.isEmpty((String) mapCardBalance.get("ResultData"))) {
				Message msg = new Message();
				msg.what = 0;
				handler.sendMessage(msg);
				rotaDialog.dismiss();
				mNfcCardManager = new NFCCardManager(4);
				return;
			} else {
				clearData();
				m_szBalance = JWBaseUtil.stringMoneyTrans(
						(String) mapCardBalance.get("ResultData"), 10);
				m_szCardId = (String) mapCardId.get("ResultData");
				m_szDetailAll = (String) mapCardRecord.get("ResultData");
				// The time is already formatted here. When updataView calls getTime again, the
				// result is no longer 16 characters long, so it is returned unchanged.
				m_szCardTime = getTime((String) mapCardTime.get("ResultData"));
				m_szCardType = (String) mapCardType.get("ResultData");
				card_type = "b";

				card_name = m_szCardId;

				mType = m_szCardType;

				Message msg = new Message();
				msg.what = 1;
				handler.sendMessage(msg);
			}
		} else if (!strJsonCardNo.equals("27032")) {

			// On this path a thrown record read leaves mapCardRecord null. Its result code is then
			// skipped in the check and m_szDetailAll stays as clearData left it.
			mNfcCardManager = new NFCCardManager(4);

			Map<String, Object> mapCardId = mNfcCardManager
					.getCardOffLineInfo(2);
			Map<String, Object> mapCardType = mNfcCardManager
					.getCardOffLineInfo(7);
			Map<String, Object> mapCardBalance = mNfcCardManager
					.getCardOffLineInfo(1);
			Map<String, Object> mapCardTime = mNfcCardManager
					.getCardOffLineInfo(3);
			Map<String, Object> mapCardRecord = null;
			try {
				mapCardRecord = mNfcCardManager
						.getCardOffLineInfo(10);
			} catch (Exception e) {
			}
			HftCardType hftCardType = HftUtil
					.getCardType((String) mapCardType.get("ResultData"));
			// When getCardType returns null, no message is posted and only the final dismiss runs.
			if (hftCardType != null) {
				Log.i("tag",
						"获取卡类型为：" + hftCardType.getSubTips());
				// A sub-tip containing "未知卡" posts -1, the prompt to swipe a supported card.
				if (!hftCardType.getSubTips().contains("未知卡")) {
					if ((Integer) mapCardId.get("ResultCode") != 0
							|| (Integer) mapCardType.get("ResultCode") != 0
							|| (Integer) mapCardBalance.get("ResultCode") != 0
							|| (Integer) mapCardTime.get("ResultCode") != 0
							|| (mapCardRecord != null
									&& (Integer) mapCardRecord.get("ResultCode") != 0)) {
						Message msg = new Message();
						msg.what = 0;
						handler.sendMessage(msg);
						rotaDialog.dismiss();
						mNfcCardManager = new NFCCardManager(4);
						return;
					} else {
						clearData();
						m_szCardId = (String) mapCardId.get("ResultData");
						m_szBalance = JWBaseUtil.stringMoneyTrans(
								(String) mapCardBalance.get("ResultData"), 10);
						if (mapCardRecord != null) {
							m_szDetailAll = (String) mapCardRecord
									.get("ResultData");
						}
						// The time is kept raw and is formatted later by updataView through
						// getTime.
						m_szCardTime = (String) mapCardTime.get("ResultData");
						m_szCardType = hftCardType.getSubTips();
						card_type = "a";

						Message msg = new Message();
						msg.what = 1;
						handler.sendMessage(msg);
					}
				} else {
					Log.i("tag", "----------》》上海卡");
					Message msg = new Message();
					msg.what = -1;
					handler.sendMessage(msg);
				}
			}

		}

		// Reached by the success paths, the unknown-card path, a null card type and the "27032"
		// case. Both failure returns dismiss before returning.
		rotaDialog.dismiss();
	}

	/**
	 * Parses records separated by "&", fields separated by "|", and key:value pairs separated by
	 * ":" into datList, then refreshes both adapters and sizes the ListView to its rows.
	 */
	private void showDetail() {
		datList.clear();
		logList = new ArrayList<Map<String, String>>();
		String[] arrayStrings = m_szDetailAll.split("&");
		if (arrayStrings == null || arrayStrings == null
				|| arrayStrings.length <= 0)
			return;
		for (int i = 0; i < arrayStrings.length; i++) {
			Map<String, String> hashMaplog = new HashMap<String, String>();
			String[] tipStrings = arrayStrings[i].split("\\|");
			if (tipStrings != null && tipStrings.length > 0) {
				for (int j = 0; j < tipStrings.length; j++) {
					String[] nodeStrings = tipStrings[j].split("\\:");
					// Only the first two pieces of a split are kept, so a value containing ":" is
					// cut at that colon. A field without a colon is dropped.
					if (nodeStrings != null && nodeStrings.length > 1) {
						hashMaplog.put(nodeStrings[0], nodeStrings[1]);
					}
				}
			}
			logList.add(hashMaplog);
		}
		for (Map<String, String> map : logList) {

			Beanlist bean = new Beanlist();

			String[] record = { map.get("交易类型"), map.get("交易金额") };
			bean.setMoney(map.get("交易金额"));
			bean.setType(map.get("交易类型"));

			String day = map.get("交易日期");
			// An eight-digit yyyyMMdd day becomes yyyy-MM-dd. Days of six characters or fewer
			// leave the row's day unset.
			if (!TextUtils.isEmpty(day) && day.length() > 6) {
				bean.setDay(day.substring(0, 4) + "-" + day.substring(4, 6)
						+ "-" + day.substring(6));
			}

			String time = map.get("交易时间");

			// A time of "093015" becomes "09:30:15". Times of four characters or fewer leave the
			// row's time unset.
			if (!TextUtils.isEmpty(time) && time.length() > 4) {
				bean.setTime(time.substring(0, 2) + ":" + time.substring(2, 4)
						+ ":" + time.substring(4));
			}

			// Rows are appended to datList, cleared above on the main thread; both adapters share
			// this list.
			datList.add(bean);
		}

		mAdapter.notifyDataSetChanged();
		adapter2.notifyDataSetChanged();
		hft_count_record.setText("最近" + datList.size() + "笔交易记录");
		// Run after the adapters change, so the measured height matches the new row count inside
		// the ScrollView.
		CommonUtil.setListViewHeightBasedOnChildren(listView);
	}

	/**
	 * Foreground dispatch is turned off here and back on in onResume, so tags reach onNewIntent
	 * only while this screen is in front.
	 */
	@Override
	protected void onPause() {
		super.onPause();
		NFCCardManager.disableForegroundDispatch(this);
		MobclickAgent.onPageEnd("一卡通查询");
		MobclickAgent.onPause(this);
	}

	@Override
	protected void onResume() {
		super.onResume();
		mNfcCardManager = new NFCCardManager(4);
		NFCCardManager.enableForegroundDispatch(this);
		MobclickAgent.onPageStart("一卡通查询");
		MobclickAgent.onResume(this);
		// Closes the prompt left by an earlier failed read when the screen returns.
		if (builder != null)
			builder.Dismiss();
	}

	public String getTime(String date) {
		String insert = ".";

		// Only a 16-character string is reformatted, as two 8-digit dates: "yyyyMMddyyyyMMdd"
		// becomes "yyyy.MM.dd-yyyy.MM.dd". Any other input, including null, is returned as given.
		if (!TextUtils.isEmpty(date) && date.length() == 16) {
			String startTime = date.substring(0, 8);
			String endTime = date.substring(8, date.length());
			String time = startTime.substring(0, 4)
					+ insert
					+ startTime.substring(4, 6)
					+ insert
					+ startTime.substring(6, startTime.length()) + "-"
					+ endTime.substring(0, 4) + insert
					+ endTime.substring(4, 6) + insert
					+ endTime.substring(6, endTime.length());
			date = time;
		}

		return date;
	}

	@Override
	public void onClick(View v) {
		switch (v.getId()) {
		case R.id.title_left_img:
			finish();
			break;
		case R.id.ac_hftong_chongzhi_btn:

			// Passes the balance and trade type through MainActivity's static fields, closes this
			// screen and switches MainActivity's pager to page 1.
			MainActivity.isHFTorUPPay = true;
			MainActivity.HTF_Balance = m_szBalance;
			MainActivity.mTradedType = 2;
			finish();
			MainActivity.my_merchnat_viewpager.setCurrentItem(1, false);
			break;
		case R.id.ac_hftong_trading_record_txt:
			// Toggles the record layout between visible and gone.
			if (menuIsOk) {
				ac_hftong_record_layout.setVisibility(View.VISIBLE);
				menuIsOk = false;
			} else {
				ac_hftong_record_layout.setVisibility(View.GONE);
				menuIsOk = true;
			}

			break;

		}

	}

	private String getType(String con) {
		String type = "";
		if (TextUtils.isEmpty(con)) {
			type = "";
		} else {
			// If the input is only the separator, split returns an empty array and the result is
			// "". Otherwise the first segment, trimmed, is used.
			String[] s1 = con.split("-------------------");
			if (s1 == null || s1.length == 0) {
				type = "";
			} else {

				if (s1 != null && s1.length > 0) {
					type = s1[0];
				}
				type = type.trim();
			}

		}
		return type;
	}

	private void showDialogCardType(String message) {
		builder = new CustomDialog.Builder(this);
		builder.setTitle("提示");
		builder.setMessage(message);
		builder.setPositiveButton("确定", cardTypeListener);
		builder.create(0).show();

	}

	private DialogInterface.OnClickListener cardTypeListener = new DialogInterface.OnClickListener() {

		@Override
		public void onClick(DialogInterface dialog, int which) {
			// -1 is DialogInterface.BUTTON_POSITIVE, the "确定" button set in showDialogCardType.
			if (which == -1) {
				dialog.dismiss();

			}
		}
	};
}
