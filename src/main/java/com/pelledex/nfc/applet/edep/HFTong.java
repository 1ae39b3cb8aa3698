/*
 * Card applet layered on EDEPApplet and set up through initCache with HFTONG_AID and PIN_DATA.
 * getCardOffLineInfo passes six query types to the base class and answers the rest from the cached
 * file 15 and file 16 hex strings, or from a binary read under the master file. getCheckResult
 * runs self-checks built from those queries and from an online start trade followed by a host
 * response, and maps each outcome to an integer code. getTransProv unpacks an argument array for
 * the base class transaction call.
 */
package com.pelledex.nfc.applet.edep;

import android.annotation.SuppressLint;

import com.pelledex.nfc.applet.factory.CardApplet;
import com.pelledex.nfc.nfcdrive.Iso7816_nfc;
import com.pelledex.util.def.CardDef;
import com.pelledex.util.def.CardManagerUtil;
import com.pelledex.util.def.DeviceConnectException;
import com.pelledex.util.def.DeviceTransException;
import com.pelledex.util.hft.HftCardType;
import com.pelledex.util.hft.HftUtil;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.Iterator;
import java.util.List;

public class HFTong extends EDEPApplet implements CardApplet {

	private final byte[] HFTONG_AID = new byte[] { (byte) 0xA0, 0x00, 0x00, 0x00, 0x03, (byte) 0x86, (byte) 0x98, 0x07, 0x01 };
	private final byte[] PIN_DATA = new byte[] { (byte) 0x12,(byte)0x34,};

	public HFTong() {
		super();
		// Runs the cache setup at construction, so queries on a new instance already use this AID
		// and PIN data.
		initCache();
	}
	
	@SuppressLint("DefaultLocale")
	@Override
	public String getCardOffLineInfo(Iso7816_nfc.Tag tag, int nType) throws DeviceConnectException, DeviceTransException {
		String strReturn;
		// These types are answered entirely by the base class, without the file 15/16 handling
		// below.
		if (nType == 1 || nType == 10 || nType == 3 || 
				nType == 5 || nType == 4 || nType == 6) {
			strReturn = super.getCardOffLineInfo(tag, nType);
		} else {
			// The base result is thrown away and only getFile15/getFile16 are read afterwards, so
			// this call is made for its effect on those two values.
			if (getFile15() == null || CardDef.ERR_STRARRAY.contains(getFile15()) || getFile16() == null || CardDef.ERR_STRARRAY.contains(getFile16()))
				super.getCardOffLineInfo(tag, 2);
			String strFile15 = getFile15();
			String strFile16 = getFile16();
			// If either file still holds an error string, that string is returned, with file 15
			// checked first.
			if (CardDef.ERR_STRARRAY.contains(strFile15) || CardDef.ERR_STRARRAY.contains(strFile16))
				return CardDef.ERR_STRARRAY.contains(strFile15) ? strFile15 : strFile16;

			switch (nType) {
			case 2:
				// Offsets count hex characters, so 32..40 is bytes 16 to 19 of file 15.
				strReturn = strFile15.substring(32, 40);
				break;
			case 7:
				// Characters 56..60 are bytes 28 and 29 of file 15, so file 15 must be at least 60
				// characters long here.
				strReturn = strFile15.substring(56, 60);
				break;
			case 12:
				strReturn = strFile15;
				break;
			case 13:
				strReturn = strFile16;
				break;
			case 14:
				// reconnect and read the deposit from file 0x05 of the master file
				tag.close();
				tag.connect();
				byte[] selectId = new byte[] { (byte) 0x3F, 0x00, };
				if (tag.selectByID(selectId) != SWOK) {
					strReturn = "选择应用失败，请确认您的卡片";
					break;
				}
				int iStatus = tag.readBinary(0x05);
				if (iStatus != SWOK) {
					strReturn = "ERR_READBINARY";
					break;
				}

				strReturn = "错误的卡片类型，请确认您的卡片";
				try {
					// Characters 30..32 are response byte 15, parsed as decimal digits: "05" gives
					// 5, times 100 is 500, formatted as "00000500". Non-digit text or a response
					// shorter than 32 characters throws, so the error message above is kept.
					int iDeposit = Integer.parseInt(tag.getRes().substring(30, 32));
					strReturn = String.format("%08d", iDeposit * 100);
				} catch (Exception e) {
					// keep the card type error message
				}

				break;
			default:
				strReturn = "错误的参数类型，请确认请求";
				break;
			}
		}
		return strReturn;
	}

	@Override
	public HashMap<String, String> getMapForHostTradeResponse(Iso7816_nfc.Tag tag, String szResponse) throws DeviceTransException {
		return super.getMapForHostTradeResponse(tag, szResponse);
	}

	public void initCache() {
		super.initCache(HFTONG_AID, null, PIN_DATA, true, (byte) 0x01);
	}

	@Override
	public HashMap<String, String> getMapForOnlineStartTrade(Iso7816_nfc.Tag tag, String sLoadInfo) throws DeviceTransException, DeviceConnectException {
		return super.getMapForOnlineStartTrade(tag, sLoadInfo);
	}

	@Override
	public List<Integer> getCheckResult(Iso7816_nfc.Tag tag, List<Integer> parames) {
		// Gives one code per requested check in request order; an empty request list gives an
		// empty result.
		List<Integer> resultList = new ArrayList<Integer>();
		Iterator<Integer> iterator = parames.iterator();
		while (iterator.hasNext()) {
			Integer integer = iterator.next();
			int result = checkCard(tag, integer);
			resultList.add(result);
		}
		return resultList;
	}

	private int checkCard(Iso7816_nfc.Tag tag, int checkType) {
		int result = 0;
		// Check 1 runs queries 14, 2, 1 and 7 in turn and stops at the first error string with
		// 0x53000004. Check 2 runs a test trade. Connection failures give 0x53000002, transfer
		// failures 0x53000003, and unknown check types 0x54000001.
		switch (checkType) {
		case 1:
			try {
				initCache();
				String step1 = getCardOffLineInfo(tag, 14);
				String step2;
				if (CardDef.ERR_STRARRAY.contains(step1)) {
					return 0x53000004;
				} else if (CardDef.ERR_STRARRAY.contains(step2 = getCardOffLineInfo(tag, 2))) {
					return 0x53000004;
				} else if (CardDef.ERR_STRARRAY.contains(step2 = getCardOffLineInfo(tag, 1))) {
					return 0x53000004;
				} else if (CardDef.ERR_STRARRAY.contains(step2 = getCardOffLineInfo(tag, 7))) {
					return 0x53000004;
				}
				// Once all four queries pass, step2 holds the type 7 value, which decides the card
				// type.
				HftCardType cardType = HftUtil.getCardType(step2);
				if (cardType.getMainTips().equals("未知卡") || cardType.getSubTips().equals("未知卡"))
					return 0x53000004;
			} catch (DeviceConnectException e) {
				e.printStackTrace();
				return 0x53000002;
			} catch (DeviceTransException e) {
				e.printStackTrace();
				return 0x53000003;
			}
			result = 0;
			break;
		case 2:
			try {
				String step2;
				if (CardDef.ERR_STRARRAY.contains(step2 = getCardOffLineInfo(tag, 12))) {
					return 0x53000004;
				} else if (step2.length() < 60) {
					return 0x53000004;
				}
				// The load info is three fields joined by '&'.
				String sLoadInfo = "11";
				sLoadInfo += '&' + "313131313131";
				sLoadInfo += '&' + "0";
				HashMap<String, String> mapResult;
				try {
					mapResult = getMapForOnlineStartTrade(tag, sLoadInfo);
				} catch (DeviceTransException e) {
					e.printStackTrace();
					return 0x53000003;
				} catch (DeviceConnectException e) {
					e.printStackTrace();
					return 0x53000002;
				}
				if (CardDef.ERR_STRARRAY.contains(mapResult.get("ResultCode"))) {
					result = 0x53000004;
					break;
				}

				try {
					// Waits 1200 ms between starting the trade and sending the host response; an
					// interruption is logged and the wait ends early.
					Thread.sleep(1200);
				} catch (InterruptedException e) {
					e.printStackTrace();
				}

				String sResponse = "2015080811111100000000";
				try {
					mapResult = getMapForHostTradeResponse(tag, sResponse);
				} catch (DeviceTransException e) {
					e.printStackTrace();
					return 0x53000003;
				}
				// The check passes only when the host response status is exactly "9302"; any other
				// status gives 0x53000005.
				if (!mapResult.get("ResultSW").equals("9302"))
					result = 0x53000005;
				else
					result = 0;
			} catch (DeviceConnectException e) {
				e.printStackTrace();
				return 0x53000002;
			} catch (DeviceTransException e) {
				e.printStackTrace();
				return 0x53000003;
			}
			break;
		default:
			result = 0x54000001;
		}
		return result;
	}
	
	@Override
	public HashMap<String, String> getTransProv(Iso7816_nfc.Tag tag, Object[] objList) throws DeviceTransException, DeviceConnectException {
		HashMap<String, String> hashMapReturn;
		// objList[0] must be a Byte (transaction type) and objList[1] an Integer (amount),
		// otherwise the casts throw ClassCastException; fewer than two entries gives an error map
		// instead.
		if (objList.length < 2) {
			hashMapReturn = CardManagerUtil.getHashMapError("错误的参数类型，请确认请求");
		} else {
			byte nTransType = (Byte) objList[0];
			int nAddMoney = (Integer) objList[1];
			hashMapReturn = super.getTransProv(tag, nTransType, nAddMoney);
		}
		return hashMapReturn;
	}
}
