/*
 * Tops up a stored-value card over either NFC or a Bluetooth card reader, with the mode fixed once
 * in the constructor. applyOrder registers the order with the ArteryPreClient server. merchantDo
 * checks the card, runs the init step through HftProgress and sends that data to the server as
 * doLoad. It then passes the returned script back to the card and posts loadConfirm from a
 * background thread. merchantDo keeps the balance, counter, amount and trade id in fields, so a
 * later getMerchantResult call in NFC mode can re-read the card and check whether the balance rose
 * by the amount.
 */
package com.pelledex.trade.merchant;

import com.pelledex.bt.btmanager.BTCardManager;
import com.pelledex.httpclient.ArteryPreClient;
import com.pelledex.nfc.nfccardmanager.NFCCardManager;
import com.pelledex.util.def.CardDef;
import com.pelledex.util.def.DeviceConnectException;
import com.pelledex.util.def.DeviceTransException;
import com.pelledex.util.hft.HftCardType;
import com.pelledex.util.hft.HftUtil;

import java.io.IOException;
import java.util.HashMap;
import java.util.Map;

public class Hft implements Merchant {
	private static final String TAG = "Tag_Hft";
	/**
	 * Sent to the server as merId in every applyOrder call.
	 */
	public static final String MERID = "200002";

	public static final int MODE_NFC = 1;
	public static final int MODE_BT = 2;

	private int mMode;

	/**
	 * These four fields are set only after a successful init step in merchantDo and read by
	 * getMerchantResult, which reports MERCHANT_GET_RESULT_LOST_LOADINFO while any of them is
	 * still null.
	 */
	private String cardAtc;
	private String oldbalance;
	private String tradeAmount;	
	private String tradeId;

	NFCCardManager mNfcCardManager;
	BTCardManager mBtCardManager;

	/**
	 * Any mode other than MODE_NFC or MODE_BT leaves both card managers null; only nfcOn can
	 * assign one afterwards.
	 */
	public Hft(int mode) {
		mMode = mode;
		if (mMode == MODE_NFC) {
			mNfcCardManager = new NFCCardManager(4);
		} else if (mMode == MODE_BT) {
			mBtCardManager = new BTCardManager(4);
		}
	}

	@Override
	public Map<String, Object> applyOrder(Map<String, Object> parames) {
		Map<String, Object> preField = new HashMap<String, Object>();
		preField.put("merId", MERID);

		ArteryPreClient arteryClient = ArteryPreClient.getInstance();

		// In BT mode the caller's map is changed in place to carry the reader's terminal id as
		// deviceId.
		if (mMode == MODE_BT) {
			String deviceId = mBtCardManager.getTerminalId();
			parames.put("deviceId", deviceId);
		}

		return arteryClient.applyOrder(parames, preField);
	}

	/**
	 * Without an exception, the card and the server are each called at most twice, in order: card
	 * init, server doLoad, card credit, then server loadConfirm off-thread. Only the server's own
	 * non-zero result map is returned as is; every other outcome is rebuilt as a result code plus
	 * resultDesc.
	 */
	@Override
	public Map<String, Object> merchantDo(Map<String, Object> parames) {
		Map<String, Object> mapResult = new HashMap<String, Object>();

		Map<String, Object> mapHftMap = new HashMap<String, Object>();
		HftProgress hftProgress = null;

		if (mMode == MODE_NFC) {
			hftProgress = new HftProgress(mNfcCardManager);
		} else if (mMode == MODE_BT) {
			hftProgress = new HftProgress(mBtCardManager);

			// In BT mode the card must answer ATR before anything is read; this early return uses
			// mapHftMap, which is still empty here.
			if (!mBtCardManager.atr()) {
				mapHftMap.put("result", MERCHANT_BT_ATR_ERROR);
				mapHftMap.put("resultDesc", "请确认您卡套中是否有合肥通卡");
				return mapHftMap;
			}

			try {
				String cardId = mBtCardManager.getCardOffLineInfoSimple(2);
				String cardType = mBtCardManager.getCardOffLineInfoSimple(7);

				// Reading info items 2 and 7 can yield a string from CardDef.ERR_STRARRAY instead
				// of data, so both are checked before the card type is decoded.
				if (CardDef.ERR_STRARRAY.contains(cardId)
						|| CardDef.ERR_STRARRAY.contains(cardType)) {
					mapResult.put("result", MERCHANT_BT_READ_ERROR);
					mapResult.put("resultDesc", "请在卡套中放入合肥通卡");
					return mapResult;
				}

				HftCardType hftCardType = HftUtil.getCardType(cardType);

				// The card is refused if any of the three tip strings from HftUtil equals the
				// unknown-card text.
				if (hftCardType.getMainTips().equals("未知卡")
						|| hftCardType.getSubTips().equals("未知卡")
						|| hftCardType.getOldTips().equals("未知卡")) {
					mapResult.put("result", MERCHANT_NFC_READ_ERROR);
					mapResult.put("resultDesc", "您的卡有误，请确认卡套中的是否是合肥通卡");
					return mapResult;
				}
			} catch (IOException e) {
				mapResult.put("result", MERCHANT_BT_CARD_ERROR);
				mapResult.put("resultDesc", "请在卡套中放入合肥通卡");
				return mapResult;
			}
		}

		// IOException and DeviceConnectException both give MERCHANT_NFC_OPEN_ERROR and
		// DeviceTransException gives MERCHANT_NFC_TRANS_ERROR; nothing has reached the server yet.
		try {
			mapHftMap = hftProgress.HFTongInitLoad(parames);
		} catch (IOException e) {
			e.printStackTrace();
			mapResult.put("result", MERCHANT_NFC_OPEN_ERROR);
			mapResult.put("resultDesc", "充值失败，该笔交易将在半小时内发起退款");
			return mapResult;
		} catch (DeviceConnectException e) {
			e.printStackTrace();
			mapResult.put("result", MERCHANT_NFC_OPEN_ERROR);
			mapResult.put("resultDesc", "充值失败，该笔交易将在半小时内发起退款");
			return mapResult;
		} catch (DeviceTransException e) {
			e.printStackTrace();
			mapResult.put("result", MERCHANT_NFC_TRANS_ERROR);
			mapResult.put("resultDesc", "充值失败，该笔交易将在半小时内发起退款");
			return mapResult;
		}
		// HFTongInitLoad returns null when any card read on its path fails or returns an error
		// string.
		if (mapHftMap == null) {
			mapResult.put("result", MERCHANT_NFC_READ_ERROR);
			mapResult.put("resultDesc", "充值失败，该笔交易将在半小时内发起退款");
		} else {
			// Kept for getMerchantResult; oldbalance is the zero-padded decimal srcBal, such as
			// "00001000".
			tradeAmount = (String) parames.get("tradeAmount");	
			tradeId = (String) parames.get("tradeId");
			cardAtc = (String) mapHftMap.get("cardAtc");
			oldbalance = (String) mapHftMap.get("srcBal");

			Map<String, Object> preField = new HashMap<String, Object>();
			// The whole init map is the doLoad body; preField adds only tradeId and the method
			// name.
			Map<String, Object> paramesField = mapHftMap;
			preField.put("tradeId", parames.get("tradeId"));
			preField.put("method", "doLoad");

			mapHftMap = ArteryPreClient.getInstance().merchantDo(paramesField, preField);

			// The cast expects the server map to hold an Integer under result.
			if (((Integer) mapHftMap.get("result")).intValue() != 0) {
				mapResult = mapHftMap;
			} else {
				// Every failure in the credit step maps to MERCHANT_LOAD_RESULT_UNKNOW, and in
				// that case no loadConfirm is sent from here.
				try {
					mapHftMap = hftProgress.HFTongCreditLoad(mapHftMap);
				} catch (IOException e) {
					e.printStackTrace();
					mapResult.put("result", MERCHANT_LOAD_RESULT_UNKNOW);
					mapResult.put("resultDesc", "请重新刷卡确认交易结果");
					return mapResult;
				} catch (DeviceConnectException e) {
					e.printStackTrace();
					mapResult.put("result", MERCHANT_LOAD_RESULT_UNKNOW);
					mapResult.put("resultDesc", "请重新刷卡确认交易结果");
					return mapResult;
				} catch (DeviceTransException e) {
					e.printStackTrace();
					mapResult.put("result", MERCHANT_LOAD_RESULT_UNKNOW);
					mapResult.put("resultDesc", "请重新刷卡确认交易结果");
					return mapResult;
				}
				
				mapResult.put("result", mapHftMap.get("result"));
				mapResult.put("resultDesc", mapHftMap.get("resultDesc"));
				// The same preField that carried doLoad goes to the thread, which changes its
				// method to loadConfirm; merchantDo returns without waiting for that call.
				mapHftMap.put("tradeId", parames.get("tradeId"));
				Thread thread = new Thread(new LoadConfirmThread(mapHftMap, preField));
				thread.start();
			}
		}

		return mapResult;
	}

	/**
	 * Any mode other than MODE_NFC reports TYPE_BT.
	 */
	@Override
	public int getMerchantType() {
		int result = TYPE_BT;
		if (mMode == MODE_NFC) {
			result = TYPE_NFC;
		}

		return result;
	}

	/**
	 * Only NFC mode checks anything; in any other mode MERCHANT_SUCCESS is returned at once. sw
	 * and tac keep their all-zero defaults unless the proof read below succeeds.
	 */
	@Override
	public int getMerchantResult() {
		int outInt = MERCHANT_SUCCESS;
		String sw = "0000";
		String tac = "00000000";

		if (mMode == MODE_NFC) {
			try {

				if (mNfcCardManager == null) {
					return MERCHANT_GET_RESULT_DEVICE_NONE;
				}

				String newbalance = mNfcCardManager.getCardOffLineInfoSimple(1);
				if (CardDef.ERR_STRARRAY.contains(newbalance)) {
					return MERCHANT_GET_RESULT_CARD_ERROR;
				}

				if (oldbalance == null || tradeAmount == null || cardAtc == null
						|| tradeId == null) {
					return MERCHANT_GET_RESULT_LOST_LOADINFO;
				}

				// Example: oldbalance "00001000" and tradeAmount "100" need a new balance of 1100,
				// or the load counts as failed.
				if (Integer.parseInt(newbalance) != (Integer
						.parseInt(oldbalance) + Integer.parseInt(tradeAmount))) {
					outInt = MERCHANT_GET_RESULT_LOAD_FAIL;
				}

				// The counter is one past the value saved at init, so cardAtc "000005" becomes 6.
				Object[] objList = { (byte) 2,
						Integer.parseInt(cardAtc) + 1 };

				// The proof read is tried only when the balance matched; its tac is EDEPTAC from
				// the ninth character on.
				if(outInt == MERCHANT_SUCCESS) {
					Map<String, String> result = mNfcCardManager
							.getTransProv(objList);
					if (CardDef.ERR_STRARRAY.contains(result.get("ResultCode"))) {
						outInt = MERCHANT_GET_RESULT_LOAD_FAIL;
					} else {
						outInt = MERCHANT_SUCCESS;
						sw = "9000";
						tac = result.get("EDEPTAC").substring(8);
					}
				}

				// loadConfirm is sent on both success and failure; on failure it carries sw "0000"
				// and the zero tac.
				Map<String, Object> mapData = new HashMap<String, Object>();
				mapData.put("loadResult", sw);
				mapData.put("tac", tac);
				mapData.put("tradeId", tradeId);
				Map<String, Object> preField = new HashMap<String, Object>();
				preField.put("tradeId", tradeId);
				Thread thread = new Thread(new LoadConfirmThread(mapData, preField));
				thread.start();


			}catch (DeviceTransException e) {
				// An exception thrown before the confirm thread starts means no loadConfirm is
				// sent.
				e.printStackTrace();
				outInt = MERCHANT_NFC_TRANS_ERROR;
			} catch (DeviceConnectException e) {
				e.printStackTrace();
				outInt = MERCHANT_NFC_OPEN_ERROR;
			} catch (IOException e) {
				e.printStackTrace();
				outInt = MERCHANT_GET_RESULT_DEVICE_NONE;
			}
		}
		return outInt;
	}

	/**
	 * Runs one server call off the caller's thread and discards the response; it changes the
	 * preField map it was given.
	 */
	private class LoadConfirmThread implements Runnable {
		private Map<String, Object> preField;
		private Map<String, Object> paramesField;

		public LoadConfirmThread (Map<String, Object> paramesMap, Map<String, Object> preField) {
			this.preField = preField;
			this.paramesField = paramesMap;
		}

		@Override
		public void run() {
			preField.put("method", "loadConfirm");
			ArteryPreClient.getInstance().merchantDo(paramesField, preField);

		}

	}

	/**
	 * Every call replaces mNfcCardManager with a new one, even in BT mode, then reads items 2 and
	 * 7 from the card.
	 */
	@Override
	public Map<String, Object> nfcOn() {
		Map<String, Object> mapResult = new HashMap<String, Object>();

		mNfcCardManager = new NFCCardManager(4);

		Map<String, Object> cardIdMap = mNfcCardManager.getCardOffLineInfo(2);
		Map<String, Object> cardTypeMap = mNfcCardManager.getCardOffLineInfo(7);

		int cardIdCode = ((Integer) cardIdMap.get("ResultCode")).intValue();
		int cardTypeCode = ((Integer) cardTypeMap.get("ResultCode")).intValue();

		// card manager error codes: no card / device not opened, then command failure
		if (cardIdCode == 0x53000002
				|| cardTypeCode == 0x53000002
				|| cardIdCode == 0x53000001
				|| cardTypeCode == 0x53000001) {
			mapResult.put("result", MERCHANT_NFC_OPEN_ERROR);
			mapResult.put("resultDesc", "请刷您需要充值的合肥通卡");
		} else if (cardIdCode == 0x53000003
				|| cardTypeCode == 0x53000003) {
			mapResult.put("result", MERCHANT_NFC_TRANS_ERROR);
			mapResult.put("resultDesc", "合肥通卡指令执行失败，请贴近nfc区域后不要移动卡片");
		} else if (cardIdCode == 0 && cardTypeCode == 0) {
			String cardType = (String) cardTypeMap.get("ResultData");
			if (CardDef.ERR_STRARRAY.contains(cardIdMap.get("ResultData"))
					|| CardDef.ERR_STRARRAY.contains(cardType)) {
				mapResult.put("result", MERCHANT_NFC_READ_ERROR);
				mapResult.put("resultDesc", "您刷的卡有误，请确认您刷的是否是合肥通卡");
			} else {
				HftCardType hftCardType = HftUtil.getCardType(cardType);

				if (hftCardType.getMainTips().equals("未知卡")
						|| hftCardType.getSubTips().equals("未知卡")
						|| hftCardType.getOldTips().equals("未知卡")) {
					mapResult.put("result", MERCHANT_NFC_READ_ERROR);
					mapResult.put("resultDesc", "您刷的卡有误，请确认您刷的是否是合肥通卡");
				} else {
					// The success map carries no resultDesc.
					mapResult.put("result", MERCHANT_SUCCESS);
				}
			}
		} else {
			// Reached by mixed codes, such as 0 for one read and an unlisted non-zero code for the
			// other.
			mapResult.put("result", MERCHANT_NFC_READ_ERROR);
			mapResult.put("resultDesc", "您刷的卡有误，请确认您刷的是否是合肥通卡");
		}

		return mapResult;
	}
}
