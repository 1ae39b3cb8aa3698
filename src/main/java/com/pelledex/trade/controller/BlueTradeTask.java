/*
 * Runs a payment trade on one background thread: it applies for an order with the merchant, checks
 * the requested pay channel against the returned list, initialises and starts the payment, waits
 * for the payment screen's result, queries the outcome and lets the merchant carry out its action.
 * A single shared instance holds mDataMap. Every step reads from it and merges its returned map
 * into it, so later steps see earlier results, and the result key decides whether to go on.
 * Progress and failures reach the caller's Handler as HANDLER_PAY_TIPS messages.
 * setActivityPayResult and setNfcOn wake the thread when it waits.
 */
package com.pelledex.trade.controller;

import android.app.Activity;
import android.content.Context;
import android.content.Intent;
import android.os.Handler;
import android.os.Message;
import android.telephony.TelephonyManager;
import android.util.Log;

import com.pelledex.httpclient.ArteryPreClient;
import com.pelledex.httpclient.ArteryPreDef;
import com.pelledex.trade.merchant.Hft;
import com.pelledex.trade.merchant.Merchant;
import com.pelledex.trade.payment.CupOnline;
import com.pelledex.trade.payment.PayMechanism;

import java.io.IOException;
import java.io.InputStream;
import java.util.Arrays;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

//交易线程，将所有流程放在一个线程中
public class BlueTradeTask {
	public interface PayResultCallBack {
		public void onPayActivityResult(int requestCode, int resultCode,
				Intent data);
	}

	private static final String TAG = "BlueTradeTask";
	/**
	 * Single shared instance, created lazily by getInstance and reused after that.
	 */
	private static BlueTradeTask mPayTask = null;

	private TradeThread mTradeThread;
	private Handler mHandler;
	private Activity mActivity;
	/**
	 * Starts at 0, which matches neither mode, so the first getInstance with MODE_PRO or MODE_TEST
	 * always loads a client certificate.
	 */
	private int mMode;

	PayMechanism mPayMechanism;
	Merchant mMerchant;
	/**
	 * Working data for the current trade: the start parameters plus every step's merged result
	 * map, read by keys such as merId, payId, payList, result and resultDesc.
	 */
	Map<String, Object> mDataMap = new HashMap<String, Object>();;
	Map<String, Object> mResultMap = new HashMap<String, Object>();

	public static String getVersion() {
		return "1.1.1115";
	}

	private BlueTradeTask() {

	}

	/**
	 * Every call rebinds the activity and handler and clears the trade data. The certificate asset
	 * is opened and passed to ArteryPreClient only when the mode changes. Example: a first call
	 * with MODE_TEST sees mMode 0, stores 2, loads the test asset and returns the instance; a
	 * second MODE_TEST call returns it directly. An unrecognised mode returns null, but mMode
	 * already holds it, so a repeat call with that mode returns the instance without loading any
	 * certificate.
	 */
	public static BlueTradeTask getInstance(Activity act, Handler handler,
			int nMode) throws IOException {
		InputStream ins;
		if (mPayTask == null)
			mPayTask = new BlueTradeTask();
		mPayTask.mActivity = act;
		mPayTask.mHandler = handler;
		mPayTask.mDataMap.clear();
		if (mPayTask.mMode != nMode) {
			ArteryPreClient arteryPreClient = ArteryPreClient.getInstance();
			mPayTask.mMode = nMode;
			if (mPayTask.mMode == TradeTaskDef.MODE_PRO) {
				ins = act.getAssets().open("jwsmartproca.bks");
				arteryPreClient.setClientCert(ins, TradeTaskDef.MODE_PRO);
				ins.close();
				return mPayTask;
			} else if (mPayTask.mMode == TradeTaskDef.MODE_TEST) {
				ins = act.getAssets().open("jwsmartca.bks");
				arteryPreClient.setClientCert(ins, TradeTaskDef.MODE_TEST);
				ins.close();
				return mPayTask;
			} else
				return null;
		} else
			return mPayTask;
	}

	/**
	 * Any running trade is cancelled first, so at most one thread per instance reports to the
	 * handler. The new thread is marked active before start, so its first progress message is not
	 * dropped.
	 */
	public void wholeProcess(Map<String, Object> parames) {
		cancel();
		mTradeThread = new TradeThread(parames);
		mTradeThread.setActive(true);
		mTradeThread.start();
	}

	/**
	 * Interrupting ends a threadWait and the old thread's run with it. Clearing the active flag
	 * stops its messages reaching the handler.
	 */
	public void cancel() {
		if (mTradeThread != null) {
			mTradeThread.interrupt();
			mTradeThread.setActive(false);
			mTradeThread = null;
		}
	}

	/**
	 * Replaces mDataMap with the given parameters and adds the device id when the telephony
	 * service reports one. It then dispatches on merId. Only Hft.MERID is accepted, and the Hft
	 * merchant is built with MODE_TEST whatever mMode holds. On any failure it returns null and
	 * leaves result and resultDesc in mDataMap for sendFail.
	 */
	public List<String> applyOrder(Map<String, Object> parames) {
		mDataMap.clear();
		mDataMap.putAll(parames);
		TelephonyManager tm = (TelephonyManager) mActivity
				.getSystemService(Context.TELEPHONY_SERVICE);

		String deviceId = tm.getDeviceId();
		if (deviceId != null)
			mDataMap.put("deviceId", deviceId);
		if (mDataMap.get("merId") == null) {
			mDataMap.put("result", ArteryPreDef.ERROR_PARAMES_FAILED);
			mDataMap.put("resultDesc", "没有找到商户id");
			return null;
		}
		if (mDataMap.get("merId").equals(Hft.MERID)) {
			mMerchant = new Hft(TradeTaskDef.MODE_TEST);
			Map<String, Object> mapRes = mMerchant.applyOrder(mDataMap);
			mDataMap.putAll(mapRes);
			if (((Integer) mDataMap.get("result")) != 0) {
				return null;
			}
			// payList is split on #, so a value of 100002#100003 yields the two channel ids that
			// run checks payId against.
			String strPayList[] = ((String) mDataMap.get("payList"))
					.split("#");
			return Arrays.asList(strPayList);
		} else {
			mDataMap.put("result", ArteryPreDef.ERROR_PARAMES_FAILED);
			mDataMap.put("resultDesc", "商户id非法");
			return null;
		}
	}

	/**
	 * Only payId "100002" builds a new CupOnline, in production mode when mMode is MODE_PRO and in
	 * test mode otherwise. Any other id reuses the previous mPayMechanism.
	 */
	public Map<String, Object> payInit(String strPayID, Context context) {
		Log.i("BlueTradeTask", "payInit" + strPayID);
		mDataMap.put("payId", strPayID);
		if (strPayID.equals(CupOnline.PAYID)) {
			if (mMode == TradeTaskDef.MODE_PRO)
				mPayMechanism = new CupOnline((Activity) context, CupOnline.MODE_PRO);
			else
				mPayMechanism = new CupOnline((Activity) context, CupOnline.MODE_TEST);

		}
		return mPayMechanism.payInit(mDataMap);
	}

	public Map<String, Object> doPayAction(Map<String, Object> parames) {
		return mPayMechanism.doPayAction(parames);
	}

	public Map<String, Object> getPayResult(Map<String, Object> parames) {
		return mPayMechanism.getPayResult(parames);
	}

	/**
	 * Called from outside the trade thread with the payment screen's result. The mechanism's
	 * parsed map is merged into mDataMap before the thread is woken, so the checks after
	 * threadWait read the new result.
	 */
	public void setActivityPayResult(int requestCode, int resultCode, Intent data) {
		Log.i(TAG, "setActivityPayResult");
		Map<String, Object> mapRes = mPayMechanism.setActivityResult(
				requestCode, resultCode, data);
		mDataMap.putAll(mapRes);
		if (mTradeThread != null) {
			mTradeThread.threadContinue();
		}
	}

	/**
	 * Only wakes the trade thread; if it is not waiting yet, the flag makes its next threadWait
	 * return at once.
	 */
	public void setNfcOn() {
		if (mTradeThread != null) {
			mTradeThread.threadContinue();
		}
	}

	int getMerchantType() {
		return mMerchant.getMerchantType();
	}

	public Map<String, Object> merchantDo(Map<String, Object> parames) {
		return mMerchant.merchantDo(parames);
	}

	/**
	 * Each message gets a map of its own, kept in mResultMap as the latest.
	 */
	private Map<String, Object> outPackJsonData(int resultStatus,
			int detailedCode, String memo) {
		mResultMap = new HashMap<String, Object>();
		mResultMap.put(TradeTaskDef.PAY_RESULTSTATUS, resultStatus);
		mResultMap.put(TradeTaskDef.PAY_DETAILEDCODE, detailedCode);
		mResultMap.put(TradeTaskDef.PAY_MEMO, memo);

		return mResultMap;
	}

	/**
	 * mIsActive gates reporting to the handler. mContinued, guarded by this thread object's
	 * monitor, carries a wake-up from threadContinue to threadWait.
	 */
	public class TradeThread extends Thread {
		private boolean mIsActive;
		private boolean mContinued;
		private Map<String, Object> mMapStart;

		public TradeThread(Map<String, Object> parames) {
			this.mMapStart = parames;
		}

		synchronized public void setActive(boolean b) {
			mIsActive = b;
		}

		synchronized public void threadWait() {
			try {
				while (!mContinued) {
					wait();
				}
				// Consumes the wake-up, so the next threadWait blocks again.
				mContinued = false;
			} catch (InterruptedException e) {
				// A cancelled trade keeps its interrupt, so run stops after the wait.
				interrupt();
			}
		}

		synchronized public boolean getActive() {
			return mIsActive;
		}

		/**
		 * Wakes the thread in threadWait. A call made before the wait starts is remembered.
		 */
		synchronized public void threadContinue() {
			mContinued = true;
			this.notifyAll();
		}

		@Override
		public void run() {
			sendMessage(TradeTaskDef.PAY_CONTINUE, TradeTaskDef.PAY_NORMAL,
					"正在生成支付订单，请稍后");
			//1.申请订单
			Log.i(TAG, "applyOrder");
			// applyOrder clears mDataMap and refills it from mMapStart, so the payId checked next
			// comes from the start parameters unless the merchant's result overrode it.
			List<String> pay_list = applyOrder(mMapStart);
			if (pay_list == null) {
				sendFail();
				return;
			}
			// A payId that is not in the merchant's list ends the trade with ERROR_PAYID_ILLEGAL
			// before any payment starts.
			if (!pay_list.contains(mDataMap.get("payId"))) {
				sendMessage(TradeTaskDef.PAY_FAIL,
						PayMechanism.ERROR_PAYID_ILLEGAL, "支付渠道不被支持");
				return;
			}
				
			Map<String, Object> mapPayInitRes = payInit((String) mDataMap.get("payId"),
					mActivity);
			mDataMap.putAll(mapPayInitRes);
			//2.支付初始化
			if (((Integer) mDataMap.get("result")) != 0) {
				sendFail();
				return;
			}
			//3.发起支付
			Map<String, Object> mapDoAction = doPayAction(mDataMap);
			// When doPayAction returns PAY_WAIT, the thread blocks until setActivityPayResult
			// merges the payment screen's result and wakes it. The checks below then read that new
			// result.
			mDataMap.putAll(mapDoAction);
			// 等待支付界面返回结果
			if (((Integer) mDataMap.get("result")) == PayMechanism.PAY_WAIT) {
				threadWait();
				// True when cancel interrupted the wait; the trade then ends without further
				// messages.
				if (isInterrupted())
					return;
			} else if (((Integer) mDataMap.get("result")) != 0) {
				sendFail();
				return;
			}
			// After a wait this is the payment screen's result merged by setActivityPayResult;
			// without a wait it is already known to be 0.
			if (((Integer) mDataMap.get("result")) != 0) {
				sendFail();
				return;
			}
			sendMessage(TradeTaskDef.PAY_CONTINUE, TradeTaskDef.PAY_NORMAL,
					"正在查询支付结果，请稍后");
			//4.获取支付结果
			Map<String, Object> mapResultMap = getPayResult(mDataMap);
			mDataMap.putAll(mapResultMap);
			if (((Integer) mDataMap.get("result")) != 0) {
				sendFail();
				return;
			}
			//5.合肥通卡充值
			sendMessage(TradeTaskDef.PAY_CONTINUE, TradeTaskDef.PAY_NORMAL,
					"正在充值，请稍后");
			// Reached only after getPayResult reported 0, so the merchant acts on a paid trade
			// with the full trade data.
			mapResultMap = merchantDo(mDataMap);
			mDataMap.putAll(mapResultMap);
			if (((Integer) mDataMap.get("result")) != 0) {
				sendFail();
			} else {				
				sendMessage(TradeTaskDef.PAY_SUCCESS,
							TradeTaskDef.PAY_EDEPLOAD_SUCCESS, "合肥通卡充值成功");
			}				
		}

		private void sendFail() {
			sendMessage(TradeTaskDef.PAY_FAIL,
					(Integer) mDataMap.get("result"),
					(String) mDataMap.get("resultDesc"));
		}

		/**
		 * Messages from a cancelled thread are dropped here. Active ones carry a new status map as
		 * obj, with HANDLER_PAY_TIPS as what.
		 */
		private void sendMessage(int resultStatus, int detailedCode, String memo){
			if (getActive()) {
				Message msg = mHandler.obtainMessage(
						TradeTaskDef.HANDLER_PAY_TIPS,
						outPackJsonData(resultStatus, detailedCode, memo));
				msg.sendToTarget();
			}
		}
	}
}
