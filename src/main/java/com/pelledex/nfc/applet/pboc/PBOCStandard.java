/*
 * CardApplet built on PBOCApplet. The constructor fixes the AID, and offline queries, online trade
 * start, host response and cache setup all forward directly to the base class. getCheckResult and
 * getTransProv return null rather than results, unlike HFTong.
 */
package com.pelledex.nfc.applet.pboc;

import com.pelledex.nfc.applet.factory.CardApplet;
import com.pelledex.nfc.nfcdrive.Iso7816_nfc;
import com.pelledex.util.def.DeviceConnectException;
import com.pelledex.util.def.DeviceTransException;

import java.util.HashMap;
import java.util.List;

public class PBOCStandard extends PBOCApplet implements CardApplet {

	public PBOCStandard() {
		super();
		// Assigned after super() returns, so this value replaces anything the base constructor put
		// in m_szAID.
		m_szAID = "A0000003330101";
	}

	@Override
	public String getCardOffLineInfo(Iso7816_nfc.Tag tag, int nType) throws DeviceTransException, DeviceConnectException {
		return super.getCardOffLineInfo(tag, nType);
	}

	@Override
	public HashMap<String, String> getMapForHostTradeResponse(Iso7816_nfc.Tag tag, String sLoadInfo) throws DeviceTransException {
		return super.getMapForHostTradeResponse(tag, sLoadInfo);
	}

	@Override
	public HashMap<String, String> getMapForOnlineStartTrade(Iso7816_nfc.Tag tag, String sLoadInfo) throws DeviceTransException, DeviceConnectException {
		return super.getMapForOnlineStartTrade(tag, sLoadInfo);
	}

	@Override
	public void initCache() {
		super.initCache();
	}

	@Override
	public List<Integer> getCheckResult(Iso7816_nfc.Tag tag, List<Integer> parames) {
		return null;
	}

	@Override
	public HashMap<String, String> getTransProv(Iso7816_nfc.Tag tag, Object[] para) throws DeviceTransException, DeviceConnectException {
		return null;
	}

}
