/*
 * Drives a screen that tops up an NFC card through an online payment. The user picks or types an
 * amount, doUpPay checks it and starts a TradeTask, and the task reports progress through the
 * handler to parseOnlinePayHandlerData. That method switches between progress dialogs, success and
 * failure; each outcome finalizes the newest TradeData row through updateTradeState, and failures
 * tear the task down through breakOrder. NFC intents arrive in setNfcOn, which either passes the
 * tap to the running task or, after an unknown load result, asks the task for the merchant result.
 * Shared flags tie the pieces together: isRechareging gates handler messages, isClicked blocks
 * clicks, isOverTrad marks a transaction the 30-second TimeCount may cancel, and isCheckResult
 * routes the next NFC tap.
 */
package com.pelledex.hft.fragment;

import android.annotation.SuppressLint;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.IntentFilter;
import android.graphics.Color;
import android.os.Bundle;
import android.os.CountDownTimer;
import android.os.Handler;
import android.os.Message;
import android.support.annotation.Nullable;
import android.text.Editable;
import android.text.Html;
import android.text.InputType;
import android.text.Spannable;
import android.text.SpannableString;
import android.text.TextUtils;
import android.text.TextWatcher;
import android.text.style.ForegroundColorSpan;
import android.text.style.UnderlineSpan;
import android.util.Log;
import android.view.KeyEvent;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.view.inputmethod.InputMethodManager;
import android.widget.AdapterView;
import android.widget.Button;
import android.widget.EditText;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.TextView;

import com.pelledex.hft.R;
import com.pelledex.hft.activity.LoadingActivity;
import com.pelledex.hft.activity.MainActivity;
import com.pelledex.hft.activity.SchemeActivity;
import com.pelledex.hft.activity.SuppSuccessActivity;
import com.pelledex.hft.adapter.MoneyGridAdapter;
import com.pelledex.hft.base.MyBaseFragment;
import com.pelledex.hft.entity.CustomDialog;
import com.pelledex.hft.entity.CustomProgress;
import com.pelledex.hft.entity.DataModel;
import com.pelledex.hft.entity.TradeData;
import com.pelledex.hft.utils.CommonUtil;
import com.pelledex.hft.view.MyGridView;
import com.pelledex.nfc.nfccardmanager.NFCCardManager;
import com.pelledex.trade.controller.TradeTask;
import com.pelledex.trade.controller.TradeTaskDef;
import com.pelledex.trade.merchant.Hft;
import com.pelledex.trade.merchant.Merchant;
import com.pelledex.trade.payment.CupOnline;
import com.pelledex.util.jwbaseutil.JWBaseUtil;
import com.lidroid.xutils.DbUtils;
import com.lidroid.xutils.exception.DbException;
import com.braratro.securitykeyboard.SecurityKeyboard;
import com.umeng.analytics.MobclickAgent;

import java.io.IOException;
import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

import org.json.JSONException;
import org.json.JSONObject;

public class UPPayFragment extends MyBaseFragment implements
		View.OnClickListener, SecurityKeyboard.SecureKeyInformer, TradeTask.PayResultCallBack{
	private TextView can_top_up_txt;
	/**
	 * Builder of the exit-confirmation dialog, kept in a field so the success and failure paths
	 * can dismiss it if it is still open.
	 */
	private CustomDialog.Builder bui;

	/**
	 * Timeout for the current waiting dialog; getShowDialog cancels and replaces it on each call,
	 * so each new message restarts the 30-second window.
	 */
	private TimeCount timeCount2;
	private NFCCardManager mNfcCardManager;
	private final int QUERY_HFTONG = 1;
	/**
	 * Set together with trad_sum in doUpPay to the amount as typed, in whole units, before it is
	 * scaled for the pay request.
	 */
	public String charge_sum;
	
	private MyGridView money_grid;
	private MoneyGridAdapter gridAdapter;
	private LinearLayout up_ctp_layout;
	private EditText sum_edit;
	private String trad_sum;
	private ImageView ac_supp_ylzf_Box;
	private Button ac_supp_hui_card_btn;
	private Button ac_supp_jump_btn;
	private TextView ac_supp_reminder_txt;
	/**
	 * True while a waiting dialog's timeout is armed; the success path, PAY_FAIL and breakOrder
	 * clear it, so TimeCount.onFinish cancels only transactions that are still open.
	 */
	private boolean isOverTrad = false;
	/**
	 * Set just before the TradeTask is obtained and cleared by breakOrder; while false the handler
	 * drops pay-tip messages.
	 */
	private boolean isRechareging = false;
	/**
	 * True once the task reports that it is querying the pay result; while true the back-key
	 * listener offers no cancellation.
	 */
	private boolean isQueryOrdering = false;
	/**
	 * Set before wholeProcess starts; while true onClick ignores every view, and breakOrder or a
	 * failed start clears it.
	 */
	public boolean isClicked=false;
		
	public TradeTask payTask;
	private List<String> gridList = new ArrayList<String>();
	/**
	 * Payment-method checkbox state toggled by up_ctp_layout; doUpPay refuses to pay while it is
	 * false.
	 */
	private boolean isSelectOffer = true;
	
	private CustomProgress recharge_dialog;
	private LinearLayout upp_balance_lay;//余额显示布局
	private TextView supp_balance_price;
	private MyBroadcastReciver myBroadcastReciver;
	private View uppay;
	private ImageView pImageView;
	/**
	 * Created per payment in doUpPay; PAY_FAIL writes the memo into it, so a payment must have
	 * started before a failure arrives.
	 */
	private DataModel dm;
    /**
     * Set when PAY_FAIL reports an unknown load result, and kept set by setNfcOn's retry branches,
     * so the next NFC tap queries the merchant result instead of feeding the task.
     */
    private boolean isCheckResult;

	/**
	 * Mode passed to TradeTask.getInstance. The limit field below starts at 1000; onResume lowers
	 * it from the card balance, and updateTradeState and the broadcast receiver restore it to
	 * 1000.
	 */
	private int mMode = 1;

	/* 充值限额 */
	private int max_money = 1000;
	
	@SuppressLint("HandlerLeak")
	public Handler handler = new Handler() {
		// Only HANDLER_PAY_TIPS carrying a Map is handled, and only while a recharge is in
		// progress, so tips arriving after breakOrder are dropped.
		public void handleMessage(Message msg) {
			switch (msg.what) {
			case TradeTaskDef.HANDLER_PAY_TIPS: // 充值状态改变的回调
				if (isRechareging) {// 如果是仍在充值
					parseOnlinePayHandlerData((Map<String, Object>) msg.obj);
				}
				break;

			default:
				break;
			}
		};
	};
	
	// 按下按键时询问是否取消交易
	DialogInterface.OnKeyListener onKeyListener = new DialogInterface.OnKeyListener() {

		// Returning true consumes every key, back included, while the progress dialog shows.
		// Acting on key-down only means one press builds one continue-or-cancel dialog, and none
		// is built while a result query runs.
		public boolean onKey(DialogInterface dialog, int keyCode, KeyEvent event) {
			if (event.getAction() == KeyEvent.ACTION_DOWN) {// 按下
				if (!isQueryOrdering) {
					bui = new CustomDialog.Builder(getActivity());
					bui.setTitle("退出交易");
					bui.setMessage("结束交易，您本次已支付金额将在30分钟内退款，是否取消交易？");
					bui.setPositiveButton("继续交易",
							backClickListener);
					bui.setNegativeButton("取消交易",
							backClickListener);
					bui.create(0).show();
				}
			}
			return true;
		};
	};


	/**
	 * Resets the amount area after a top-up or a refresh broadcast: it hides the balance row,
	 * restores the limit text, clears the amount and grid selection, and blocks the keyboard
	 * again.
	 */
	private void initMoneyState() {
		upp_balance_lay.setVisibility(View.GONE);
		// 更新充值限额显示
		can_top_up_txt.setText("本次最多可充值1000元");
		
		sum_edit.setText("");
		gridAdapter.bindInt(-1);
		// 清空充值金额
		ForbidKeybroad();
	}
	
	/**
	 * Decodes a pay-tip map. resultStatus, detailedCode and memo are required; a missing or
	 * mistyped key throws JSONException, which ends in showErrorInfo restarting through
	 * LoadingActivity.
	 */
	protected void parseOnlinePayHandlerData(Map<String, Object> obj) {
		try {
			JSONObject jsonData = new JSONObject(obj);

			int resultCode = jsonData.getInt("resultStatus");
			Log.i("tag", "------resultCode-------->>"+resultCode);
			int detailedCode = jsonData.getInt("detailedCode");
			String memo = jsonData.getString("memo");
			switch (resultCode) {
			case TradeTaskDef.PAY_SUCCESS:// 充值成功
				// Only the load-success detail code completes the top-up, and only while the
				// progress dialog exists; other success details do nothing.
				if(detailedCode==TradeTaskDef.PAY_EDEPLOAD_SUCCESS){
					initMoneyState();
					if(recharge_dialog!=null){
						recharge_dialog.dismiss();
						isOverTrad = false;
						// A fresh card manager is read twice. The first read's ResultData is
						// stored as the card number. The second read becomes the balance for the
						// success screen only when its ResultCode is 0; otherwise the balance
						// stays empty.
						mNfcCardManager = new NFCCardManager(4);
						Map<String,Object> mapCardId=mNfcCardManager.getCardOffLineInfo(2);
						String card_num=(String) mapCardId.get("ResultData");
						// State "0" finalizes the newest unfinished trade record as succeeded.
						updateTradeState("0",card_num,"" , "");
						
						Map<String, Object> mapCardBalance = mNfcCardManager.getCardOffLineInfo(1);
						String strJsonCardBalance="";
						if((Integer) mapCardBalance.get("ResultCode")==0){
					    	strJsonCardBalance=JWBaseUtil.stringMoneyTrans((String) mapCardBalance.get("ResultData"), 10);
					    }
						
						Intent it=new Intent(getActivity(),SuppSuccessActivity.class); //充值成功页面
						it.putExtra("CardBalance", strJsonCardBalance);
						it.putExtra("balance", trad_sum);
						startActivity(it);
						if(bui!=null){
							bui.Dismiss();
						}
					}
				}
				break;
			case TradeTaskDef.PAY_CONTINUE:// 继续支付
				Log.i("tag", "-----PAY_CONTINUE----->>"+memo);
				// Memos other than the querying and tap-card prompts open a dialog with no
				// timeout; those two prompts go through getShowDialog, which arms the 30-second
				// timer.
				if(!memo.contains("正在查询支付结果，请稍后")&&!memo.contains("请刷您需要充值的合肥通卡")){
					createOrderShow(memo, 3);
				}else{
					getShowDialog(memo, 3);
				}
				break;
			case TradeTaskDef.PAY_INTERRUPT:// 失败
				// The three NFC error codes are only logged. Every interrupt shows the memo with a
				// fresh timeout and leaves the task running, so the user can tap again.
				if (detailedCode == Merchant.MERCHANT_NFC_TRANS_ERROR) {//卡片通讯失败
					Log.i("tag", "------卡片通讯失败------>>"+detailedCode);
				} else if(detailedCode==Merchant.MERCHANT_NFC_READ_ERROR){//读卡失败
					Log.i("tag", "------读卡失败------>>"+detailedCode);
				} else if (detailedCode == Merchant.MERCHANT_NFC_OPEN_ERROR) {
					Log.i("tag", memo+"----寻卡失败--->>"+detailedCode);//寻卡失败
				}
				getShowDialog(memo, 3);
				break;
			case TradeTaskDef.PAY_FAIL:// 交易结束
				if(recharge_dialog!=null)
					recharge_dialog.dismiss();
				if(bui!=null){
					bui.Dismiss();
				}
				isOverTrad = false;
				// An unknown load result keeps the task alive: the memo shows with a timeout, and
				// isCheckResult makes the next NFC tap ask for the merchant result.
				if(detailedCode==Merchant.MERCHANT_LOAD_RESULT_UNKNOW){
					getShowDialog(memo, 3);
					isCheckResult=true;
					break;
				}
				
				// A failure record is written unless the memo is empty, the user-cancel text
				// (backClickListener records that case itself) or the order-number request
				// failure. The card number stays empty when the card read does not return
				// ResultCode 0.
				if(!TextUtils.isEmpty(memo)&&!"用户取消交易".equals(memo)&&!"请求交易订单号失败，请稍候重试".equals(memo)){
				mNfcCardManager = new NFCCardManager(4);
				Map<String, Object> mapCardId = mNfcCardManager.getCardOffLineInfo(2);
				String card_num = "";
				if((Integer) mapCardId.get("ResultCode") == 0)
					card_num=(String) mapCardId.get("ResultData");
				updateTradeState("1",card_num,memo,"请查询余额确认是否充值成功。若未成功，则该笔金额将自动于2小时内退款。若未收到退款，请前往合肥通客户服务中心（示例区样本街1号）进行人工处理。");
				}
				// The memo is stored on the DataModel before breakOrder cancels the task and the
				// memo is shown to the user.
				dm.setMethod(memo);
				
				breakOrder();
				
				showPayDia(memo);
				break;
			default:
				break;
			}
		} catch (JSONException e) {
			e.printStackTrace();
			showErrorInfo();
		}
	}
	
	@Override
	public View onCreateView(LayoutInflater inflater, @Nullable ViewGroup container,
			@Nullable Bundle savedInstanceState) {
		uppay = inflater.inflate(R.layout.ac_supp_lay, container, false);
		init(uppay);//初始化页面布局
		// 注册广播，收到时刷新页面
		IntentFilter intentFilter = new IntentFilter();
		// The receiver registered here is unregistered in onDestroyView, so each created view
		// holds one registration.
		intentFilter.addAction("layout");
		myBroadcastReciver = new MyBroadcastReciver();
		getActivity().registerReceiver(myBroadcastReciver,intentFilter);
		return uppay;
	}

	private void init(View v) {
		// Six choices: index 5 is free entry, and the others are amounts in whole units that parse
		// as integers.
		gridList.add("50");
		gridList.add("100");
		gridList.add("200");
		gridList.add("300");
		gridList.add("500");
		gridList.add("其他金额");
		
		gridAdapter = new MoneyGridAdapter(getActivity(), gridList);
		money_grid= (MyGridView) v.findViewById(R.id.money_grid);
		money_grid.setAdapter(gridAdapter);
		money_grid.setOnItemClickListener(new AdapterView.OnItemClickListener() {
			@Override
			public void onItemClick(AdapterView<?> parent, View view, int position, long id) {
				gridAdapter.bindInt(position);
				// Position 5 switches the field to numeric input and opens the keyboard on an
				// empty field. Preset amounts hide the keyboard, lock the field and fill it with
				// the amount capped at max_money; choosing 500 when the limit is 300 writes 300.
				if (position == 5) {
					Recover();
					sum_edit.setFocusable(true);
					sum_edit.setFocusableInTouchMode(true);
					sum_edit.requestFocus();
					sum_edit.setCursorVisible(true);
					showInput();
					sum_edit.setText("");
				} else {
					InputMethodManager imm = (InputMethodManager) getActivity()
							.getSystemService(Context.INPUT_METHOD_SERVICE);
					imm.hideSoftInputFromWindow(sum_edit.getWindowToken(), 0);
					ForbidKeybroad();
					String con=gridAdapter.getItem(position);
					// A parse failure leaves the field as it was.
					try {
						int mon = Integer.parseInt(con);
						if (mon >= max_money) {
							con = max_money + "";
						}
						sum_edit.setText(con);
						sum_edit.setSelection(con.length());
					} catch (Exception e) {
					}
					
				}
			}
		});
		
		up_ctp_layout = (LinearLayout) v.findViewById(R.id.up_ctp_layout);
		can_top_up_txt = (TextView) v.findViewById(R.id.can_top_up_txt);
		supp_balance_price = (TextView) v.findViewById(R.id.supp_balance_price);
		pImageView = (ImageView) v.findViewById(R.id.prepaid_ImageViews);
		
		upp_balance_lay=(LinearLayout)v.findViewById(R.id.upp_balance_lay);
		// One-shot flag: when set, the last known balance is shown and the flag is cleared, so a
		// later init hides the row.
		if(MainActivity.isHFTorUPPay){
			upp_balance_lay.setVisibility(View.VISIBLE);
			MainActivity.isHFTorUPPay = false;
			if(!TextUtils.isEmpty(MainActivity.HTF_Balance)){
				supp_balance_price.setText(MainActivity.HTF_Balance);
				
			}else{
				supp_balance_price.setText("获取余额失败");
			}
		}else{
			upp_balance_lay.setVisibility(View.GONE);
		}
		// The success and failure paths replace this manager with new instances before reading
		// card data.
		mNfcCardManager = new NFCCardManager(1);
		ac_supp_ylzf_Box = (ImageView) v.findViewById(R.id.ac_supp_ylzf_Box);
		up_ctp_layout.setOnClickListener(this);
		//金额
		sum_edit = (EditText) v.findViewById(R.id.sum_edit);
		sum_edit.addTextChangedListener(new EditChangListener());
		// The tip joins plain text with the string form of a Spanned, which keeps the text but
		// drops its markup; the index-based spans below colour two ranges and underline the
		// second.
		String content = "友情提示: 建议先查询后充值 ! 以免充值后金额超过1000元上限导致充值失败， "
				+ Html.fromHtml("<u>马上去查询 !</u>");
		SpannableString sp = new SpannableString(content);
		sp.setSpan(new ForegroundColorSpan(Color.parseColor("#d05011")), 26, 31,
				Spannable.SPAN_EXCLUSIVE_INCLUSIVE);
		sp.setSpan(new ForegroundColorSpan(Color.parseColor("#d05011")), 41, 48,
				Spannable.SPAN_EXCLUSIVE_INCLUSIVE);
		sp.setSpan(new UnderlineSpan(), 41, 48, Spannable.SPAN_EXCLUSIVE_EXCLUSIVE);
		ac_supp_reminder_txt = (TextView) v
				.findViewById(R.id.ac_supp_reminder_txt);
		ac_supp_reminder_txt.setText(sp);
		ac_supp_reminder_txt.getPaint().setAntiAlias(true);// 抗锯齿
		ac_supp_reminder_txt.setOnClickListener(this);
		ac_supp_hui_card_btn = (Button) v.findViewById(R.id.ac_supp_hui_card_btn);
		ac_supp_hui_card_btn.setOnClickListener(this);

		ac_supp_jump_btn = (Button) v.findViewById(R.id.ac_supp_jump_btn);
		ac_supp_jump_btn.setOnClickListener(this);
		
		// The scheme image is shown and clickable only on devices without NFC support.
		if(!NFCCardManager.isNfcSupported(getActivity())){
			pImageView.setVisibility(View.VISIBLE);
			pImageView.setOnClickListener(this);
		}
		
		// 强制输入法不可以弹出
		ForbidKeybroad();// 禁弹
	}

	/**
	 * initNfcEnvironment must return 0. With isCheckResult set, the merchant result decides the
	 * outcome; otherwise the tap goes to the running task through payTask.setNfcOn. Exceptions
	 * show showErrorInfo.
	 */
	public void setNfcOn(Intent intent){
		Log.i("tag", "--------setNfcOn-------->>"+isCheckResult);
		try {
            if(NFCCardManager.initNfcEnvironment(intent)==0&&isCheckResult){
                // Result 0 records success and opens the success screen. The two NFC error codes
                // show a retry prompt with a fresh timeout and keep isCheckResult, so the next tap
                // queries again. Device-none and status-error cancel and offer the query page. A
                // failed load after the script cancels, records state "1" and shows the
                // service-centre notice.
                int result = payTask.getMerchantResult();
                if(recharge_dialog!=null){
                 recharge_dialog.dismiss();
                }
                if (result==0) {//充值成功回调
                    
                    mNfcCardManager = new NFCCardManager(4);
                    Map<String,Object> mapCardId=mNfcCardManager.getCardOffLineInfo(2);
                    String card_num=(String) mapCardId.get("ResultData");
                    isOverTrad = false;
                    updateTradeState("0",card_num,"" , "");
                    
                    Map<String, Object> mapCardBalance = mNfcCardManager.getCardOffLineInfo(1);
                    String strJsonCardBalance="";
                    if(mapCardBalance!=null&&(Integer) mapCardBalance.get("ResultCode")==0){
                        strJsonCardBalance=JWBaseUtil.stringMoneyTrans((String) mapCardBalance.get("ResultData"), 10);
                    }

                    Intent it=new Intent(getActivity(),SuppSuccessActivity.class); //充值成功页面
                    it.putExtra("CardBalance", strJsonCardBalance);
                    it.putExtra("balance", trad_sum);
                    startActivity(it);
                    isCheckResult=false;
                }else if(result==Merchant.MERCHANT_NFC_OPEN_ERROR){//寻卡失败回调
                    getShowDialog("刷卡上电失败，请寻找下nfc位置，并重新刷卡", 3);
                    isCheckResult=true;
                }else if(result==Merchant.MERCHANT_NFC_TRANS_ERROR){//指令发送失败回调
                    getShowDialog("指令发送失败，请贴卡之后不要再移动卡片,并重新刷卡", 3);
                    isCheckResult=true;
                }else if(result==Merchant.MERCHANT_GET_RESULT_DEVICE_NONE||result==TradeTaskDef.FUNC_STATUS_ERROR){//充值时候返回errors
                    breakOrder();
                    showToInfoDia();
                    isCheckResult=false;
                }else if(result==Merchant.MERCHANT_GET_RESULT_LOAD_FAIL){//脚本下发，充值却失败,需要保存本地
                    mNfcCardManager = new NFCCardManager(4);
                    Map<String,Object> mapCardId=mNfcCardManager.getCardOffLineInfo(2);
                    String card_num="";
                    if((Integer) mapCardId.get("ResultCode") == 0)
                        card_num=(String) mapCardId.get("ResultData");
                    showPayDia("请前往合肥通客户服务中心（示例区样本街1号）处理");
                    breakOrder();
                    Log.i("tag", "--脚本下发，充值却失败-->>"+card_num);
                    updateTradeState("1",card_num,"数据异常","请查询余额确认是否充值成功。若未成功，则该笔金额将自动于2小时内退款。若未收到退款，请前往合肥通客户服务中心（示例区样本街1号）进行人工处理。");
                    isCheckResult=false;
                }
            }else if(NFCCardManager.initNfcEnvironment(intent)==0&&payTask!=null){
                payTask.setNfcOn();
            }
		} catch (Exception e) {
			showErrorInfo();
		}
	
	}
	
	@Override
	public void onResume() {
		super.onResume();
		// After a balance read, this clears the amount, shows the balance and sets the limit to
		// 1000 minus the balance string without its last character. If that trimmed text parses to
		// 350.5, the limit becomes (int)649.5 = 649; balances above 1000 clamp to 0. The flag
		// clears only when the balance string has more than one character.
		if(MainActivity.isHFTorUPPay){
			// 充值后刷新充值金额
			if(recharge_dialog!=null){
				recharge_dialog.dismiss();
			}
			sum_edit.setText("");
			gridAdapter.bindInt(-1);
			// 显示当前合肥通卡的余额信息
			upp_balance_lay.setVisibility(View.VISIBLE);
			if(!TextUtils.isEmpty(MainActivity.HTF_Balance)){
				supp_balance_price.setText(MainActivity.HTF_Balance);
				if(!TextUtils.isEmpty(MainActivity.HTF_Balance)&&MainActivity.HTF_Balance.length()>1){
					max_money = (int) (1000.00- Double.parseDouble(MainActivity.HTF_Balance.substring(0,MainActivity.HTF_Balance.length()-1)));
					if (max_money < 0) {
						max_money = 0;
					}
					can_top_up_txt.setText("本次最多可充值"+ max_money +"元");
					MainActivity.isHFTorUPPay = false;
				}
				
			}else{
				supp_balance_price.setText("获取余额失败");
			}
			
		}
	}

	@Override
	public void onClick(View v) {
		// Every click is ignored while a payment is starting or running.
		if(!isClicked){
		switch (v.getId()) {
		// The reminder link hides the keyboard and moves the main pager to page 0 with mTradedType
		// 1.
		case R.id.ac_supp_reminder_txt:
			InputMethodManager imm = (InputMethodManager) getActivity()
					.getSystemService(Context.INPUT_METHOD_SERVICE);
			imm.hideSoftInputFromWindow(sum_edit.getWindowToken(), 0);
			MainActivity.my_merchnat_viewpager.setCurrentItem(0, false);
			MainActivity.mTradedType=1;
			break;
		case R.id.up_ctp_layout:
			// Toggles the checkbox image and isSelectOffer together, so the image always matches
			// the flag.
			if (isSelectOffer) {
				ac_supp_ylzf_Box.setImageResource(R.drawable.checkbox_normal);

				isSelectOffer = false;
			} else {
				ac_supp_ylzf_Box.setImageResource(R.drawable.checkbox_pressed);

				isSelectOffer = true;
			}
			break;
		case R.id.ac_supp_jump_btn:
			doUpPay();
			break;
		// Reachable only when the device lacks NFC; passes this class name to SchemeActivity under
		// key "setting".
		case R.id.prepaid_ImageViews:
			Intent it=new Intent(getActivity(),SchemeActivity.class);
			it.putExtra("setting", this.getClass().getName());
			startActivity(it);
			break;
		default:
			break;
		}
		}
	}
	

	/*
	 * 输入键盘
	 */
	private void showInput() {
		// Opens the soft keyboard on the amount field and focuses it; init calls Recover first so
		// the field accepts numeric input.
		Context context = sum_edit.getContext();
		InputMethodManager inputManager = (InputMethodManager) context
				.getSystemService(Context.INPUT_METHOD_SERVICE);
		inputManager.showSoftInput(sum_edit, 0);
		sum_edit.setFocusable(true);
		sum_edit.setFocusableInTouchMode(true);
		sum_edit.requestFocus();
	}

	/**
	 * Single-button notice; dialogButtonClickListener only dismisses it on the positive button.
	 */
	private void showPayDia(String con) {
		CustomDialog.Builder builder = new CustomDialog.Builder(getActivity());
		builder.setTitle("提示");
		builder.setMessage(con);
		builder.setPositiveButton("确定",
				dialogButtonClickListener);
		builder.create(0).show();
	}
	
	//针对查询
	private void showToInfoDia() {
		// Shown after a failed payment start or a device or status error; its button leads to the
		// same page-0 switch as the reminder link.
		CustomDialog.Builder builder = new CustomDialog.Builder(getActivity());
		builder.setTitle("提示");
		builder.setMessage("数据异常，请重新刷卡确认是否充值成功，若充值失败，请前往合肥通客户服务中心（示例区样本街1号）处理");
		builder.setPositiveButton("去查询", showQueryLister);
		builder.create(0).show();
	}
	
	private DialogInterface.OnClickListener showQueryLister=new DialogInterface.OnClickListener() {
		
		@Override
		public void onClick(DialogInterface dialog, int which) {
			switch (which) {
			case DialogInterface.BUTTON_POSITIVE:
				dialog.dismiss();
				InputMethodManager imm = (InputMethodManager) getActivity()
						.getSystemService(Context.INPUT_METHOD_SERVICE);
				imm.hideSoftInputFromWindow(sum_edit.getWindowToken(), 0);
				MainActivity.my_merchnat_viewpager.setCurrentItem(0, false);
				MainActivity.mTradedType=1;
				break;
			case DialogInterface.BUTTON_NEGATIVE:
				dialog.dismiss();
				break;
			}
		}
	};

	/*
	 * 充值
	 */
	@SuppressLint("SimpleDateFormat")
	private void doUpPay() {
		// Checks run in order: NFC enabled, network present, amount non-empty, amount not a zero
		// spelling, payment method chosen. The first failing check shows its dialog and nothing
		// starts. In the NFC dialog the positive button reads as cancel and the negative as
		// enable, matching dialogButtonClickListener.
		if (!NFCCardManager.isNfcEnabled(getActivity())) {
			CustomDialog.Builder builder = new CustomDialog.Builder(getActivity());
			builder.setTitle("提示");
			builder.setMessage("手机没有开启NFC功能\n是否立即去开启?");
			builder.setPositiveButton("取消", dialogButtonClickListener);
			builder.setNegativeButton("去开启", dialogButtonClickListener);
			builder.create(0).show();
		} else if (CommonUtil.isNetworkAvailable(getActivity()) == 0) {
			showPayDia("请检查网络");
		} else {
			String sum = sum_edit.getText().toString().trim();
			if (TextUtils.isEmpty(sum)) {
				showPayDia("充值金额不能为空");
			} else if (sum.equals("0.00")||sum.equals("0.0")||sum.equals("0")||sum.equals("0.")) {
				showPayDia("充值金额不能为0元");
			} else if(!isSelectOffer){
				showPayDia("请选择支付方式");
			} else {
				// A new DataModel per attempt records the amount, a type label and a local
				// timestamp.
				dm = new DataModel();
				charge_sum = sum;
				trad_sum = sum;
				dm.setSum(sum);
				HashMap<String, String> map = new HashMap<String, String>();
				map.put("money", sum);

				MobclickAgent.onEvent(getActivity(), "pay", map);
				dm.setTpye("在线支付");
				SimpleDateFormat sDateFormat = new SimpleDateFormat(
						"yyyy-MM-dd HH:mm:ss");
				String date = sDateFormat.format(new java.util.Date());
				dm.setTime(date);
				
				try {
					// The flag is set before the task exists so its handler messages are accepted;
					// if getInstance throws, the flag is rolled back and the method returns.
					isRechareging = true;
					payTask = TradeTask.getInstance(getActivity(), handler,
							mMode);
				} catch (IOException e1) {
					e1.printStackTrace();
					isRechareging = false;
					return;
				}
				Map<String,Object> pay_map = new HashMap<String,Object>();
				try {
					isClicked=true;
					// Converts whole units to hundredths, so "50" becomes "5000". A decimal entry
					// such as "12.5" makes parseInt throw; the catch clears isClicked and shows
					// showToInfoDia without starting the task.
					sum=String.valueOf((Integer.parseInt(sum)*100));
					pay_map.put("tradeAmount",sum);
					pay_map.put("payId", CupOnline.PAYID);
					pay_map.put("merId", Hft.MERID);
					pay_map.put("cid", "1");
					
					// Starts the payment; progress returns through the handler, and NFC taps come
					// through setNfcOn.
					payTask.wholeProcess(pay_map);
				} catch (Exception e) {
					e.printStackTrace();
					isClicked = false;
					showToInfoDia();
				}
			} 
		}
	}

	private void getShowDialog(String con, int state) {
		// The tap-card prompt becomes a 30-second instruction with state 0 and re-enables back-key
		// cancel; the querying prompt disables it.
		if(con.contains("请刷您需要充值的合肥通卡")){
			state=0;
			isQueryOrdering = false;
			con="请在30秒内贴需要充值的合肥通卡";
		} else if (con.contains("正在查询支付结果，请稍后")) {
			isQueryOrdering = true;
		}
		
		// The progress dialog is reused: a showing one is dismissed, then shown again with the new
		// text.
		if (recharge_dialog != null)
			if (recharge_dialog.isShowing())
				recharge_dialog.Dismiss();
		if (recharge_dialog == null)
			recharge_dialog = new CustomProgress(getActivity(),
					R.style.Custom_Progress);
		if(timeCount2!=null){
			timeCount2.cancel();
		}
		// Each call restarts a 30-second timeout with one-second ticks and marks the transaction
		// open, so TimeCount.onFinish cancels it unless a later event clears isOverTrad.
		timeCount2 = new TimeCount(30000, 1000);
		isOverTrad = true;
		timeCount2.start();

		recharge_dialog.show(con, true, state, null,getActivity());
		// The key listener is attached after show, so back during this dialog goes to the cancel
		// confirmation.
		recharge_dialog.setO(onKeyListener);// 键盘监听
	}

	@Override
	public String outPutSecuredKey(String securedKey) {
		return null;
	}

	/**
	 * Unlike getShowDialog, this replaces the progress dialog each time, arms no timeout and
	 * attaches no key listener.
	 */
	public void createOrderShow(String con, int state) {
		if (recharge_dialog != null)
			if (recharge_dialog.isShowing())
				recharge_dialog.Dismiss();
		recharge_dialog = new CustomProgress(getActivity(),
				R.style.Custom_Progress);
		recharge_dialog.show(con, false, state, null,getActivity());
	}

	private void updateTradeState(String state, String card_num, String becauser, String result) {
		// Clears the main activity's changing flag and restores the 1000 limit. It then updates
		// only the newest TradeData row, and only while that row's result is empty, so a second
		// call for the same trade changes nothing. An empty card number keeps the stored one.
		// Database errors are printed and ignored.
		MainActivity.IS_CHANGING = false;
		max_money = 1000;
		DbUtils db=DbUtils.create(getActivity());
		try {
			List<TradeData> lists=db.findAll(TradeData.class);
			if(lists!=null&&lists.size()>0){
				TradeData tradeData=lists.get(lists.size()-1);
				if(tradeData!=null&&TextUtils.isEmpty(tradeData.getTrade_result())){
					tradeData.setTrade_result(state);
					if(!TextUtils.isEmpty(card_num)){
						tradeData.setTrad_hft_number(card_num);
					}
					tradeData.setCause_of_failure(becauser);
					tradeData.setTerms_of_settlement(result);
					db.update(tradeData);
				}
			}
		} catch (DbException e) {
			e.printStackTrace();
		}
	}

	/**
	 * JSON and NFC handling errors end here: confirming restarts LoadingActivity with flag
	 * "update" and finishes the current activity.
	 */
	private void showErrorInfo() {
		CustomDialog.Builder builder = new CustomDialog.Builder(
				getActivity());
		builder.setTitle("交易失败");
		builder.setMessage("交易异常结束，请重新充值");
		builder.setPositiveButton("确定", cardTypeListener3);
		builder.create(0).show();
	}

	/*
	 * 取消交易
	 */
	private void breakOrder() {
		// Needs a non-null payTask, so it may run only after doUpPay created a task. It cancels
		// the task and clears the three flags, so clicks work again, the timeout no longer
		// cancels, and later pay tips are ignored.
		if (recharge_dialog != null&&recharge_dialog.isShowing())
			recharge_dialog.Dismiss();
		payTask.cancel();// 取消订单

		isOverTrad = false;
		isRechareging = false;
		isClicked=false;
	}

	/*
	 * 禁止输入键盘弹起
	 */
	public void ForbidKeybroad() {
		// Input type 2 is TYPE_CLASS_NUMBER; switching to TYPE_NULL keeps the soft keyboard from
		// opening on the field.
		if (sum_edit.getInputType()== 2)
			sum_edit.setInputType(InputType.TYPE_NULL);
	}

	/**
	 * Reverses ForbidKeybroad, from TYPE_NULL (0) back to numeric input.
	 */
	public void Recover() {
		if (sum_edit.getInputType() == 0)
			sum_edit.setInputType(InputType.TYPE_CLASS_NUMBER);
	}

	@Override
	public void onPayActivityResult(int requestCode, int resultCode, Intent data) {
		// Passes activity results from the payment UI to the task only when both the data and the
		// task exist.
		if(data!=null&&payTask!=null){
			payTask.setActivityPayResult(requestCode, resultCode, data);
		}
	}
	
	@Override
	public void onDestroyView() {
		// Unregisters the receiver from onCreateView before the view is torn down.
		getActivity().unregisterReceiver(myBroadcastReciver);
		super.onDestroyView();
	}

	/*
	 * 接收刷新界面的广播时调用的函数
	 */
	private class MyBroadcastReciver extends BroadcastReceiver{
		/**
		 * On the "layout" broadcast, drops the pending balance flag, restores the 1000 limit and
		 * resets the amount area.
		 */
		@Override
		public void onReceive(Context context, Intent intent) {
			MainActivity.isHFTorUPPay = false;
			max_money = 1000;
			initMoneyState();
		}
		
	}
	
	private DialogInterface.OnClickListener backClickListener = new DialogInterface.OnClickListener() {
		
		@Override
		public void onClick(DialogInterface dialog, int which) {
			// Cancel records the trade as failed with the user-cancel reason, then calls
			// breakOrder. Continue only closes the dialog and leaves the task and timeout running.
			dialog.dismiss();
			switch (which) {
			case DialogInterface.BUTTON_NEGATIVE: // 取消
				updateTradeState("1","","用户取消交易","");
				breakOrder();
				showToast("选择了取消订单");
				break;
			case DialogInterface.BUTTON_POSITIVE:
				showToast("选择了继续");
				break;
			}
		}
	};
	private DialogInterface.OnClickListener tradClickListener = new DialogInterface.OnClickListener() {
		
		@Override
		public void onClick(DialogInterface dialogInterface, int which) {
			switch (which) {
			case DialogInterface.BUTTON_POSITIVE:
				// Closes the timeout notice and any exit confirmation still open.
				if (bui != null)
					bui.Dismiss();
				dialogInterface.dismiss();
				break;

			default:
				break;
			}
		}
	};

	private DialogInterface.OnClickListener dialogButtonClickListener = new DialogInterface.OnClickListener() {

		@Override
		public void onClick(DialogInterface dialog, int which) {
			switch (which) {
			// The negative button opens the system NFC settings; the positive button just closes
			// the dialog.
			case DialogInterface.BUTTON_NEGATIVE: // 去开启NFC
				dialog.dismiss();
				startActivity(new Intent(
						android.provider.Settings.ACTION_NFC_SETTINGS));
				break;
			case DialogInterface.BUTTON_POSITIVE:
				dialog.dismiss();
				break;
			}
		}
	};

	// 交易异常后重新进入加载页
	private DialogInterface.OnClickListener cardTypeListener3 = new DialogInterface.OnClickListener() {

		@Override
		public void onClick(DialogInterface dialog, int which) {
			// Restarts from LoadingActivity with flag "update" and closes the current activity.
			if (which == DialogInterface.BUTTON_POSITIVE) {
				dialog.dismiss();
				Intent intent = new Intent(getActivity(), LoadingActivity.class);
				intent.putExtra("flag", "update");
				startActivity(intent);
				getActivity().finish();
			}
		}
	};

	class EditChangListener implements TextWatcher {
		@Override
		public void afterTextChanged(Editable s) {
		}

		@Override
		public void beforeTextChanged(CharSequence s, int start, int count,
				int after) {

		}

		@Override
		public void onTextChanged(CharSequence s, int start, int before,
				int count) {
			// Runs on every edit. An integer above max_money is replaced by the limit with the
			// cursor at the end, so 1500 with a limit of 1000 becomes 1000; setText re-enters this
			// watcher, which then finds the value in range. Non-integers skip the cap. A leading
			// zero not followed by a dot is dropped and only the second character kept, so "05"
			// becomes "5" while "0.5" stays.
			String ns;
			String sum = sum_edit.getText().toString().trim();
			if(!TextUtils.isEmpty(sum)){
				try {
					if (Integer.parseInt(sum) > max_money) {
						ns = max_money + "";
						sum_edit.setText(max_money + "");
						sum_edit.setSelection(ns.length());// 使光标移动到最后
					}
				} catch (Exception e) {
				}
				
				if (s.toString().startsWith("0")&& s.toString().trim().length() > 1) {
					if (!s.toString().substring(1, 2).equals(".")) {
						sum_edit.setText(s.subSequence(1, 2));
						sum_edit.setSelection(1);
						return;
					}
				}
			}
		}

	}

	class TimeCount extends CountDownTimer {
		public TimeCount(long millisInFuture, long countDownInterval) {
			super(millisInFuture, countDownInterval);// 参数依次为总时长,和计时的时间间隔
		}

		@Override
		public void onFinish() {// 计时完毕时触发
			// When the 30 seconds run out, the progress dialog closes. If the transaction is still
			// open, it is recorded as timed out and cancelled, and a failure notice is shown.
			if (recharge_dialog != null) {
				recharge_dialog.Dismiss();
			}
			if (isOverTrad) {
				updateTradeState("1", "", "交易超时","由于交易超时导致充值失败，则该笔金额将自动于半小时内退款。若未收到退款，请前往合肥通客户服务中心（示例区样本街1号）进行人工处理。");
				breakOrder();// 取消充值
				CustomDialog.Builder builder = new CustomDialog.Builder(
						getActivity());
				builder.setTitle("交易失败");
				builder.setMessage("交易超时，您本次已支付金额将在30分钟内退款");
				builder.setPositiveButton("确定",
						tradClickListener);
				builder.create(0).show();
			}
		}

		@Override
		public void onTick(long millisUntilFinished) {// 计时过程显示

		}
	}

	/**
	 * Same timer shape as TimeCount, but finishing only dismisses the progress dialog without
	 * touching the transaction.
	 */
	private class myTimer extends CountDownTimer {
		public myTimer(long millisInFuture, long countDownInterval) {
			super(millisInFuture, countDownInterval);// 参数依次为总时长,和计时的时间间隔
		}

		@Override
		public void onFinish() {// 计时完毕时触发
			if (recharge_dialog != null) {
				recharge_dialog.Dismiss();
			}
		}

		@Override
		public void onTick(long millisUntilFinished) {// 计时过程显示

		}
	}

}
