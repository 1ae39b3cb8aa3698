/*
 * Runs a payment trade on a background thread: order application, pay-channel check, payment init
 * and start, a wait for the payment screen, a result query and the merchant action. Mode, data
 * maps, payment mechanism and merchant are static fields shared through a single instance. Each
 * step merges its returned map into mDataMap, and the result key decides whether to continue;
 * progress and failures are posted to the handler as HANDLER_PAY_TIPS messages. For NFC merchants
 * the thread reads the card before the merchant action and retries after setNfcOn when a read
 * fails. Any exception in run becomes one TRADE_UNCATCH_EXCEPTION failure.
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

//交易流程：申请订单、支付、查询结果、商户充值
public class TradeTask {
	public static interface NfcCallBack {
		public void onNfcCallBack();

	};

	public interface PayResultCallBack {
		public void onPayActivityResult(int requestCode, int resultCode,
				Intent data);
	}

	private static final String TAG = "PayTask";
	private static TradeTask mPayTask = null;

	private TradeThread mTradeThread;
	private Handler mHandler;
	private Activity mActivity;
	/**
	 * Static and 0 at first, so the first getInstance with MODE_PRO or MODE_TEST always loads a
	 * certificate, and the mode persists across calls.
	 */
	private static int mMode;

	static PayMechanism mPayMechanism;
	static Merchant mMerchant;
	/**
	 * Static working map for the current trade; getTradeData hands out copies of it.
	 */
	static Map<String, Object> mDataMap = new HashMap<String, Object>();
	static Map<String, Object> mResultMap = new HashMap<String, Object>();

	public static String getVersion() {
		return "1.1.1217";
	}

	private TradeTask() {
	}

	public static TradeTask getInstance(Activity act, Handler handler, int nMode)
			throws IOException {
		InputStream ins;
		if (mPayTask == null)
			mPayTask = new TradeTask();
		mPayTask.mActivity = act;
		mPayTask.mHandler = handler;
		// The static maps are recreated if null, then the data map is cleared for a new trade.
		if (mDataMap == null)
			mDataMap = new HashMap<String, Object>();
		if (mResultMap == null)
			mResultMap = new HashMap<String, Object>();
		mDataMap.clear();

		// Example: current mode 1 and nMode 2 loads the test asset, while equal modes skip
		// straight to returning the instance. An unrecognised mode is stored and then returns
		// null, so repeating it returns the instance with no certificate step.
		if (mMode != nMode) {
			ArteryPreClient arteryPreClient = ArteryPreClient.getInstance();
			mMode = nMode;
			if (mMode == TradeTaskDef.MODE_PRO) {
				ins = act.getAssets().open("jwsmartproca.bks");
				arteryPreClient.setClientCert(ins, TradeTaskDef.MODE_PRO);
				ins.close();
				return mPayTask;
			} else if (mMode == TradeTaskDef.MODE_TEST) {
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
	 * Cancels any earlier trade before starting, and marks the new thread active before start so
	 * its opening message is delivered.
	 */
	public void wholeProcess(Map<String, Object> parames) {
		cancel();
		mTradeThread = new TradeThread(parames);
		mTradeThread.setActive(true);
		mTradeThread.start();
	}

	/**
	 * Interrupting ends a threadWait and the old thread's run with it. Clearing the active flag
	 * silences it.
	 */
	public void cancel() {
		if (mTradeThread != null) {
			mTradeThread.interrupt();
			mTradeThread.setActive(false);
			mTradeThread = null;
		}
	}

	/**
	 * Dispatches on merId and accepts only Hft.MERID, here with an Hft built in MODE_PRO. Failures
	 * return null with result and resultDesc left in mDataMap for sendFail.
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
			mMerchant = new Hft(TradeTaskDef.MODE_PRO);
			Map<String, Object> mapRes = mMerchant.applyOrder(mDataMap);
			mDataMap.putAll(mapRes);
			if (((Integer) mDataMap.get("result")) != 0) {
				return null;
			}
			// Splitting on # turns a payList of 100002#100003 into two channel ids.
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
	 * Only CupOnline.PAYID builds a new mechanism, in production mode when mMode is MODE_PRO;
	 * other ids keep the previous static mPayMechanism.
	 */
	public Map<String, Object> payInit(String strPayID, Context context) {
		Log.i(TAG, "payInit" + strPayID);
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
	 * The parsed activity result is merged before the thread is woken, so the checks after
	 * threadWait see it.
	 */
	public void setActivityPayResult(int requestCode, int resultCode,
			Intent data) {
		Log.i(TAG, "setActivityPayResult");
		Map<String, Object> mapRes = mPayMechanism.setActivityResult(
				requestCode, resultCode, data);
		mDataMap.putAll(mapRes);
		if (mTradeThread != null) {
			mTradeThread.threadContinue();
		}
	}

	/**
	 * Wakes the NFC retry wait in run; a call made before that wait begins makes the wait return
	 * at once.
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
	 * Returns a copy, so callers can read or change it without touching the live trade data.
	 */
	public Map<String, Object> getTradeData() {
		Map<String, Object> mapData = new HashMap<String, Object>();
		mapData.putAll(mDataMap);
		return mapData;
	}

	/**
	 * Gives FUNC_STATUS_ERROR when no merchant has been created yet, and otherwise the merchant's
	 * own result.
	 */
	public int getMerchantResult() {
		return mMerchant == null ? TradeTaskDef.FUNC_STATUS_ERROR : mMerchant
				.getMerchantResult();

	}

	/**
	 * mIsActive gates reporting, and mContinued, guarded by this thread object's monitor, carries
	 * a wake-up to threadWait.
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

		synchronized public boolean getActive() {
			return mIsActive;
		}

		synchronized public void threadWait() {
			try {
				while (!mContinued) {
					wait();
				}
				// Resets the flag, so each wait needs its own threadContinue.
				mContinued = false;
			} catch (InterruptedException e) {
				// A cancelled trade keeps its interrupt, so run stops after the wait.
				interrupt();
			}
		}

		/**
		 * Wakes the waiting thread. A call made before threadWait begins is remembered.
		 */
		synchronized public void threadContinue() {
			mContinued = true;
			this.notifyAll();
		}

		@Override
		public void run() {
			// The whole sequence runs inside one try, so a cast or null failure in any step
			// becomes a single failure message instead of ending the thread unreported.
			try {
				sendMessage(TradeTaskDef.PAY_CONTINUE, TradeTaskDef.PAY_NORMAL,
						"正在生成支付订单，请稍后");
				// 1.申请订单
				Log.i(TAG, "applyOrder");
				List<String> pay_list = applyOrder(mMapStart);
				if (pay_list == null) {
					sendFail();
					return;
				}
				// A payId missing from the merchant's list fails with ERROR_PAYID_ILLEGAL before
				// payment starts.
				if (!pay_list.contains(mDataMap.get("payId"))) {
					sendMessage(TradeTaskDef.PAY_FAIL,
							PayMechanism.ERROR_PAYID_ILLEGAL, "支付渠道不被支持");
					return;
				}

				Map<String, Object> mapPayInitRes = payInit(
						(String) mDataMap.get("payId"), mActivity);
				mDataMap.putAll(mapPayInitRes);
				// 2.支付初始化
				if (((Integer) mDataMap.get("result")) != 0) {
					sendFail();
					return;
				}
				// 3.发起支付
				Map<String, Object> mapDoAction = doPayAction(mDataMap);
				// When doPayAction returns PAY_WAIT, the thread blocks until
				// setActivityPayResult merges the payment screen's result and wakes it.
				mDataMap.putAll(mapDoAction);
				// 等待支付界面返回结果
				if (((Integer) mDataMap.get("result")) == PayMechanism.PAY_WAIT) {
					threadWait();
					// True when cancel interrupted the wait; the thread is then inactive and ends
					// without a message.
					if (isInterrupted())
						return;
				} else if (((Integer) mDataMap.get("result")) != 0) {
					sendFail();
					return;
				}
				// Reached after a wait or with a zero result. A missing result here fails with
				// ERROR_PAY_SDK_RESULT_FORMAT instead of an unboxing error.
				if (mDataMap == null || mDataMap.get("result") == null) {
					sendMessage(TradeTaskDef.PAY_FAIL, PayMechanism.ERROR_PAY_SDK_RESULT_FORMAT,
							"银联控件返回值异常，如果消费成功，则半小时内会退款");
					return;
				}
				if (((Integer) mDataMap.get("result")) != 0) {
					sendFail();
					return;
				}
				sendMessage(TradeTaskDef.PAY_CONTINUE, TradeTaskDef.PAY_NORMAL,
						"正在查询支付结果，请稍后");
				// 4.获取支付结果
				Map<String, Object> mapResultMap = getPayResult(mDataMap);
				mDataMap.putAll(mapResultMap);
				if (((Integer) mDataMap.get("result")) != 0) {
					sendFail();
					return;
				}
				// 5.合肥通卡充值，需要先读卡
				if (getMerchantType() == Merchant.TYPE_NFC) {
					// Loops until nfcOn returns 0. A read, open or transmit error is reported as
					// PAY_INTERRUPT with the merchant's description, and every nonzero result then
					// waits for setNfcOn before the next read. Other nonzero codes wait without
					// sending a message.
					while (true) {
						Map<String, Object> mapRes = mMerchant.nfcOn();
						if ((mDataMap != null)
								&& (mDataMap.get("result") != null)) {
							if (((Integer) mapRes.get("result")) == Merchant.MERCHANT_NFC_READ_ERROR)
								sendMessage(
										TradeTaskDef.PAY_INTERRUPT,
										Merchant.MERCHANT_NFC_READ_ERROR,
										(String) mapRes
												.get("resultDesc"));
							else if (((Integer) mapRes.get("result")) == Merchant.MERCHANT_NFC_OPEN_ERROR)
								sendMessage(
										TradeTaskDef.PAY_INTERRUPT,
										Merchant.MERCHANT_NFC_OPEN_ERROR,
										(String) mapRes
												.get("resultDesc"));
							else if (((Integer) mapRes.get("result")) == Merchant.MERCHANT_NFC_TRANS_ERROR)
								sendMessage(
										TradeTaskDef.PAY_INTERRUPT,
										Merchant.MERCHANT_NFC_TRANS_ERROR,
										(String) mapRes
												.get("resultDesc"));
							else if (((Integer) mapRes.get("result")) == 0)
								break;
							// 等待 setNfcOn 唤醒后重新读卡
							threadWait();
							// A cancel during the card wait ends the thread without a message.
							if (isInterrupted())
								return;
						} else {
							// Taken when mDataMap or its result is null, and fails the trade with
							// MERCHANT_NFC_READ_ERROR.
							sendMessage(TradeTaskDef.PAY_FAIL,
									Merchant.MERCHANT_NFC_READ_ERROR,
									"读合肥通卡发生异常，该笔交易将在半小时内发起退款");
							return;
						}
					}
				}
				sendMessage(TradeTaskDef.PAY_CONTINUE, TradeTaskDef.PAY_NORMAL,
						"正在充值，请稍后");
				// Runs after a paid result and, for NFC merchants, after a successful card read.
				mapResultMap = merchantDo(mDataMap);
				mDataMap.putAll(mapResultMap);
				if (((Integer) mDataMap.get("result")) != 0) {
					sendFail();
				} else {
					sendMessage(TradeTaskDef.PAY_SUCCESS,
							TradeTaskDef.PAY_EDEPLOAD_SUCCESS, "合肥通卡充值成功");
				}
			} catch (Exception e) {
				// Reported through sendMessage, so a cancelled thread still stays silent.
				e.printStackTrace();
				sendMessage(
						TradeTaskDef.PAY_FAIL,
						TradeTaskDef.TRADE_UNCATCH_EXCEPTION,
						"发生未知错误，如果您已付款且未刷合肥通卡，则交易将在半小时内退款。如果您已刷合肥通卡，请查询充值记录，如果不存在该笔充值记录且2小时内没有收到退款，则请前往合肥通柜台处理");
			}

		}

		private void sendFail() {
			sendMessage(TradeTaskDef.PAY_FAIL,
					(Integer) mDataMap.get("result"),
					(String) mDataMap.get("resultDesc"));
		}

		/**
		 * Drops messages once the thread is inactive. Otherwise it posts a fresh status map as
		 * obj, with HANDLER_PAY_TIPS as what.
		 */
		private void sendMessage(int resultStatus, int detailedCode,
				String memo) {
			if (getActive()) {
				Message msg = mHandler.obtainMessage(
						TradeTaskDef.HANDLER_PAY_TIPS,
						outPackJsonData(resultStatus, detailedCode, memo));
				msg.sendToTarget();
			}
		}
	}

}
