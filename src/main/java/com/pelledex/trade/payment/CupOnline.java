/*
 * Drives a UnionPay control payment and reports each step as a map with "result" and "resultDesc"
 * keys. payInit passes the trade id to the backend client, and doPayAction starts the UnionPay pay
 * activity. setActivityResult turns the activity's "pay_result" string into a status kept in
 * fields. getPayResult reads that stored status: it polls the backend only once success has been
 * recorded, so setActivityResult must run before it.
 */
package com.pelledex.trade.payment;

import android.app.Activity;
import android.content.Intent;
import android.util.Log;

import com.pelledex.httpclient.ArteryPreClient;
import com.unionpay.UPPayAssistEx;
import com.unionpay.uppay.PayActivity;

import java.util.HashMap;
import java.util.Map;

public class CupOnline implements PayMechanism {

	private final static String TAG = "CupOnline";

	/**
	 * Key in doPayAction's parameter map that holds the UnionPay transaction number.
	 */
	private final static String PAYTN = "payTN";
	// 模式
	public final static int MODE_PRO = 1;
	public final static int MODE_TEST = 2;

	// SDK空间及返回的状态描述
	private Activity mActivity;
	/**
	 * Status last recorded by setActivityResult; getPayResult reads it to decide whether to query
	 * the backend.
	 */
	private int mPayStatus;
	private String mPayDesc;
	/**
	 * Mode string passed to the UnionPay SDK when starting payment.
	 */
	private String mMode;

	// 支付方式唯一ID号
	public final static String PAYID = "100002";

	/**
	 * 银联控件支付支持 构造函数的第二个参数将决定支付最后获取到的后台可用
	 * 
	 * @param activity
	 * @param nMode
	 *            测试模式 或者 生产模式
	 */
	public CupOnline(Activity activity, int nMode) {
		mActivity = activity;
		// Until setActivityResult runs, getPayResult returns this "no notice received" status.
		mPayStatus = PayMechanism.PAY_SDK_NOTICE_NONE;
		mPayDesc = "没有接收到支付通知";
		if (nMode == MODE_PRO) {
			mMode = "00";
		} else {
			// Any value other than MODE_PRO, including MODE_TEST and unknown values, selects "01".
			mMode = "01";
		}
	}

	/**
	 * 支付初始化接口 parames字段含义说明 key:"tradeId" value:String类型 说明:唯一交易ID
	 */
	@Override
	public Map<String, Object> payInit(Map<String, Object> parames) {
		// Returned with an error when tradeId is missing; otherwise replaced by the backend
		// client's reply map.
		Map<String, Object> payInitParames = new HashMap<String, Object>();
		if (parames.get("tradeId") == null) {
			payInitParames.put("result", PayMechanism.ERROR_PARAMES_FAILED);
			payInitParames.put("resultDesc", "消费初始化参数错误");
		} else {
			// preParames carries tradeId plus this mechanism's PAYID, while tradeParames carries
			// only tradeId.
			Map<String, Object> preParames = new HashMap<String, Object>();
			preParames.put("tradeId", parames.get("tradeId"));
			preParames.put("payId", PAYID);
			// 封装后台异步流程请求参数
			Map<String, Object> tradeParames = new HashMap<String, Object>();
			tradeParames.put("tradeId", parames.get("tradeId"));
			ArteryPreClient arteryClient = ArteryPreClient.getInstance();
			payInitParames = arteryClient.payInit(tradeParames, preParames);
		}
		return payInitParames;
	}

	@Override
	/**
	 * 进入支付的接口
	 * parames字段含义说明 
	 * key:"payTN" 
	 * value:String类型 
	 * 说明:银联支付交易后台受理号
	 */
	public Map<String, Object> doPayAction(Map<String, Object> parames) {
		Map<String, Object> mapResult = new HashMap<>();
		
		Log.i(TAG, "do pay Action Start");
		if(parames.get(PAYTN) == null){
			Log.i(TAG, "do pay Action error");
			mapResult.put("result", PayMechanism.ERROR_PARAMES_FAILED);
			mapResult.put("resultDesc", "没有获得合法的支付号");
		}else{
			// Only launches the activity on mActivity; the outcome arrives later through
			// setActivityResult, so this returns PAY_WAIT rather than a final result.
			UPPayAssistEx.startPayByJAR(mActivity, PayActivity.class, null, null,
					(String) parames.get(PAYTN), mMode);
			Log.i(TAG, "do Pay Action Down");
			mapResult.put("result", PayMechanism.PAY_WAIT);
		}
		return mapResult;
	}

	@Override
	public Map<String, Object> setActivityResult(int requestCode, int resultCode, Intent data) {
		String str;
		Map<String, Object> mapRes = new HashMap<>();
		// A null Intent is recorded as PAY_SDK_RESULT_GET_FAIL, so a later getPayResult will not
		// query the backend.
		if (data == null) {
			mPayStatus = PayMechanism.PAY_SDK_RESULT_GET_FAIL;
			mPayDesc = "银联控件返回有误";
			mapRes.put("result", mPayStatus);
			mapRes.put("resultDesc", mPayDesc);
		} else {
			str = data.getExtras().getString("pay_result");
			// The match ignores case, so "SUCCESS" also counts; on success mPayDesc keeps whatever
			// text it held before.
			if (str.equalsIgnoreCase("success")) {
				mPayStatus = PayMechanism.PAY_SUCCESS;
			} else if (str.equalsIgnoreCase("fail")) {
				mPayStatus = PayMechanism.PAY_SDK_FAIL;
				mPayDesc = "支付失败";
			} else if (str.equalsIgnoreCase("cancel")) {
				mPayStatus = PayMechanism.PAY_SDK_CANCEL;
				mPayDesc = "用户取消交易";
			} else {
				// Any other string maps to ERROR_PAY_SDK_RESULT_FORMAT.
				mPayStatus = PayMechanism.ERROR_PAY_SDK_RESULT_FORMAT;
				mPayDesc = "银联支付返回异常";
			}
			mapRes.put("result", mPayStatus);
			mapRes.put("resultDesc", mPayDesc);
		}
		return mapRes;
	}

	@Override
	/**
	 * 获取支付结果接口
	 * parames字段含义说明 
	 * key:"tradeId" value:String类型
	 * 说明:唯一交易ID
	 */
	public Map<String, Object> getPayResult(Map<String, Object> parames) {
		Map<String, Object> result = new HashMap<String, Object>();
		/**
		 * 当消费预处理得到的返回结果不是成功状态的时候就不能进行下一过程
		 */
		if(mPayStatus != PayMechanism.PAY_SUCCESS){
			result.put("result", mPayStatus);
			result.put("resultDesc", mPayDesc);
		}else{
			ArteryPreClient arteryClient = ArteryPreClient.getInstance();
			if(parames.get("tradeId") == null){
				result.put("result", PayMechanism.ERROR_PARAMES_FAILED);
				result.put("resultDesc", "没有获得合法的支付号");
			}else{
				Map<String, Object> mapPre = new HashMap<String, Object>();
				Map<String, Object> mapParames = new HashMap<String, Object>();
				// 公共数据的封装
				mapPre.put("tradeId", parames.get("tradeId"));
				
				mapParames.put("tradeId", parames.get("tradeId"));
				// Starts at "-1"; each "suspensive" reply replaces it with the backend's retryTime
				// minus one, e.g. a reply of "3" sends "2" on the next query.
				mapParames.put("retryTime", "-1");
				// 延时1秒后再查询支付状态
				try {
					// Blocks the calling thread for one second before the first query.
					Thread.sleep(1000);
				} catch (InterruptedException e1) {
					e1.printStackTrace();
				}

				// 轮询支付状态，"suspensive" 时按后台返回的间隔重试
				while (true) {
					result = arteryClient.queryPayStatus(mapParames, mapPre);
					// A non-zero result ends polling and is returned unchanged; zero means the
					// reply must be read through payResult.
					if ((int) result.get("result") != 0) {
						break;
					} else {
						if (result.containsKey("payResult")) {
							String payResult = (String) result.get("payResult");
							if (payResult.equals("success")) {
								result.put("result", 0);
								break;
							} else if (payResult.equals("failed")) {
								result.put("result", PayMechanism.PAY_ONLINE_RESULT_FAIL);
								result.put("resultDesc", "银联后台系统发生异常，可能系统正在维护中，请稍后重试。");
								break;
							} else if (payResult.equals("suspensive")) {
								String interval = (String) result.get("interval");
								mapParames.put("retryTime", String.valueOf(Integer.parseInt((String) result.get("retryTime")) - 1));
								try {
									// The interval is in seconds, e.g. "2" sleeps 2000 ms; a
									// non-numeric interval is caught here, so the next query
									// follows without waiting.
									Thread.sleep(Integer.parseInt(interval) * 1000);
								} catch (NumberFormatException e) {
									e.printStackTrace();
								} catch (InterruptedException e) {
									e.printStackTrace();
								}
							} else {
								// An unrecognised payResult ends polling with
								// ERROR_PAY_ONLINE_MSG.
								result.put("result", PayMechanism.ERROR_PAY_ONLINE_MSG);
								result.put("resultDesc", "后台返回数据异常");
								break;
							}
						} else {
							// A zero result with no payResult key is treated the same way as
							// malformed data.
							result.put("result", PayMechanism.ERROR_PAY_ONLINE_MSG);
							result.put("resultDesc", "后台返回数据异常");
							break;
						}
					}
				}
			}
		}
		return result;
	}
}
