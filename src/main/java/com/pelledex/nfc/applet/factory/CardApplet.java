/*
 * Common contract for card applets: offline information by numeric query type, starting an online
 * trade and applying the host response, running a list of checks that return integer codes, and a
 * transaction call that takes an untyped argument array.
 */
package com.pelledex.nfc.applet.factory;

import com.pelledex.nfc.nfcdrive.Iso7816_nfc;
import com.pelledex.util.def.DeviceConnectException;
import com.pelledex.util.def.DeviceTransException;

import java.util.HashMap;
import java.util.List;

public interface CardApplet {

	public String getCardOffLineInfo(Iso7816_nfc.Tag tag, int nType) throws DeviceTransException, DeviceConnectException;

	public HashMap<String, String> getMapForHostTradeResponse(Iso7816_nfc.Tag tag, String sLoadInfo) throws DeviceTransException, DeviceConnectException;

	public HashMap<String, String> getMapForOnlineStartTrade(Iso7816_nfc.Tag tag, String sLoadInfo) throws DeviceTransException, DeviceConnectException;

	public List<Integer> getCheckResult(Iso7816_nfc.Tag tag, List<Integer> parames);
	
	public HashMap<String, String> getTransProv(Iso7816_nfc.Tag tag, Object[] objList) throws DeviceTransException, DeviceConnectException;
}
