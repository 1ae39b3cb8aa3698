/*
 * Drives the two card-side steps of a load through one CardManager, whichever reader it came from.
 * HFTongInitLoad reads items 12 and 14 and starts the trade, then slices the card's fixed-width
 * hex replies into the map that Hft sends to the server. HFTongCreditLoad takes the server's
 * reply, passes its script to the card, and builds the result and confirm fields.
 */
package com.pelledex.trade.merchant;

import com.pelledex.bt.btmanager.BTCardManager;
import com.pelledex.nfc.nfccardmanager.NFCCardManager;
import com.pelledex.util.cardmanager.CardManager;
import com.pelledex.util.def.CardDef;
import com.pelledex.util.def.DeviceConnectException;
import com.pelledex.util.def.DeviceTransException;

import java.io.IOException;
import java.util.HashMap;
import java.util.Map;

public class HftProgress {
	/**
	 * Both constructors store their manager here, so both manager types must be CardManager
	 * subtypes.
	 */
	private CardManager mCardManager;

	public HftProgress(NFCCardManager cardManager) {
		mCardManager = cardManager;
	}

	public HftProgress(BTCardManager cardManager) {
		mCardManager = cardManager;
	}

	//圈存初始化
	public Map<String, Object> HFTongInitLoad(Map<String, Object> parames) throws IOException, DeviceConnectException, DeviceTransException{

		// Each stage runs only if the one before succeeded; any failure sets mapRes to null, which
		// callers treat as a read error.
		Map<String, Object> mapRes = new HashMap<String, Object>();

		Map<String, Object> mapCardRes = mCardManager.getCardOffLineInfo(12);
		if (((Integer) mapCardRes.get("ResultCode")).intValue() != 0) {
			mapRes = null;
		} else {
			String hfTong15File = (String) mapCardRes.get("ResultData");
			// The length check covers every substring taken from this string, the furthest of
			// which ends at 60.
			if (CardDef.ERR_STRARRAY.contains(hfTong15File)
					|| hfTong15File.length() < 60) {
				mapRes = null;
			} else {
				// Fixed offsets: characters 24–39 for cardNO, 56–57 and 58–59 for the two type
				// codes, and 48–55 for cardValDate below.
				mapRes.put("cardNO", hfTong15File.substring(24, 40));
				mapRes.put("cardMType", hfTong15File.substring(56, 58));
				mapRes.put("cardSType", hfTong15File.substring(58, 60));
				mapCardRes = mCardManager.getCardOffLineInfo(14);
				if (((Integer) mapCardRes.get("ResultCode")).intValue() != 0) {
					mapRes = null;
				} else {
					String deposit = (String) mapCardRes.get("ResultData");
					mapRes.put("deposit", deposit);
					mapRes.put("cardValDate", hfTong15File.substring(48, 56));
					// With termId "T01" and tradeAmount "100" the string sent is "11&T01&100".
					String szParames = "11";
					szParames = szParames + '&'
							+ parames.get("termId");
					szParames = szParames + '&'
							+ parames.get("tradeAmount");
					HashMap<String, String> map = mCardManager
							.getMapForOnlineStartTrade(szParames);
					if (CardDef.ERR_STRARRAY.contains(map.get("ResultCode"))) {
						mapRes = null;
					} else {
						// After the first 22 characters are dropped, the init reply holds balance
						// (8 hex), counter (4), key version (2), algorithm id (2), random (8) and
						// mac1 (8).
						String szInitResponse = map
								.get("ResultInitResponse").substring(22);
						// Hex balance "000003E8" becomes 1000 and is padded to "00001000";
						// tradeAmount "100" is read as decimal and becomes "00000100".
						mapRes.put(
								"srcBal",
								String.format(
										"%08d",
										Integer.valueOf(szInitResponse
												.substring(0, 8), 16)));
						mapRes.put("tradeAmount", String.format(
								"%08d",
								Integer.valueOf((String) parames.get("tradeAmount"), 10)));
						// A hex counter of "0005" becomes "000005"; getMerchantResult later adds
						// one to this value.
						mapRes.put("cardAtc", String.format("%06d", Integer
								.valueOf(szInitResponse.substring(8, 12), 16)));
						mapRes.put("keyVer",
								szInitResponse.substring(12, 14));
						mapRes.put("algId",
								szInitResponse.substring(14, 16));
						mapRes.put("cardRand",
								szInitResponse.substring(16, 24));
						mapRes.put("mac1",
								szInitResponse.substring(24, 32));
						mapRes.put("tradeId", parames.get("tradeId"));
					}
				}
			}
		}

		return mapRes;
	}

	//圈存确认
	public Map<String, Object> HFTongCreditLoad(Map<String, Object> parames)throws IOException, DeviceConnectException, DeviceTransException {
		// The server reply must hold a script; its first 10 characters are dropped before it goes
		// to the card.
		String script = (String) parames.get("script");

		HashMap<String, String> mapRes = mCardManager.getMapForHostTradeResponse(script.substring(10));

		Map<String, Object> mapResult = new HashMap<String, Object>();

		// Any ResultCode other than STR_OK is a script failure and gets an all-zero tac.
		if (!mapRes.get("ResultCode").equals("STR_OK")) {
			mapResult.put("result", Merchant.MERCHANT_NFC_SCRIPT_ERROR);
			mapResult.put("tac", "00000000");
			mapResult.put("resultDesc", "充值失败，请前往合肥通客户服务中心（合肥市淮河西路454号）进行人工处理");
		} else {
			mapResult.put("result", Merchant.MERCHANT_SUCCESS);
			mapResult.put("tac", mapRes.get("ResultCreditResponse"));
		}

		// tradeId and the card's ResultSW are set in both branches, so Hft can send the confirm
		// either way.
		mapResult.put("tradeId", parames.get("tradeId"));
		mapResult.put("loadResult", mapRes.get("ResultSW"));

		return mapResult;
	}
}
