/*
 * Contract for a card application reached through a Bluetooth reader Tag: offline card info chosen
 * by type, and maps for starting an online trade and handling the host's response.
 */
package com.pelledex.bt.applet.factory;

import com.pelledex.bt.btdrive.Iso7816_ble;

import java.io.IOException;
import java.util.HashMap;

public interface BtCardApplet {

	public String getCardOffLineInfo(Iso7816_ble.Tag tag, int nType) throws IOException;

	public HashMap<String, String> getMapForHostTradeResponse(Iso7816_ble.Tag tag, String sLoadInfo) throws IOException;

	public HashMap<String, String> getMapForOnlineStartTrade(Iso7816_ble.Tag tag, String sLoadInfo) throws IOException;
}
