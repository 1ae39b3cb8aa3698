/*
 * Card operations that callers use without knowing the reader behind them; NFCCardManager
 * implements them. getCardOffLineInfo reports failures inside its result map, while the trade
 * methods return string maps and can throw connection or transmission exceptions.
 */
package com.pelledex.util.cardmanager;

import com.pelledex.util.def.DeviceConnectException;
import com.pelledex.util.def.DeviceTransException;

import java.io.IOException;
import java.util.HashMap;
import java.util.Map;

/**
 * 卡片管理：NFC 与蓝牙读卡器共用的接口
 */
public interface CardManager {

	Map<String, Object> getCardOffLineInfo(int nType);

	HashMap<String, String> getMapForHostTradeResponse(String szResponse) throws IOException, DeviceConnectException, DeviceTransException;

	HashMap<String, String> getMapForOnlineStartTrade(String szParames) throws IOException, DeviceConnectException, DeviceTransException;

	HashMap<String, String> getTransProv(Object[] objList) throws DeviceTransException, DeviceConnectException;
}
