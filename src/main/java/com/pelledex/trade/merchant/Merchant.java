/*
 * Declares the contract a merchant implements, along with its shared result and type codes. Every
 * error code lies in the 0x52000001–0x5200000C range, so any of them can be told apart from
 * MERCHANT_SUCCESS (0). Hft puts these codes under result in its maps and returns them from
 * getMerchantResult.
 */
package com.pelledex.trade.merchant;

import java.util.Map;

public abstract interface Merchant
{  
	public static final int MERCHANT_SUCCESS = 0;
	public static final int MERCHANT_NFC_OPEN_ERROR = 0x52000004;
	public static final int MERCHANT_NFC_READ_ERROR = 0x52000003;
	public static final int MERCHANT_NFC_TRANS_ERROR = 0x52000002;
	public static final int MERCHANT_NFC_SCRIPT_ERROR = 0x52000001; 

	public static final int MERCHANT_GET_RESULT_DEVICE_NONE = 0x52000005;
	public static final int MERCHANT_GET_RESULT_LOAD_FAIL = 0x52000006;
	public static final int MERCHANT_LOAD_RESULT_UNKNOW = 0x52000007;
	public static final int MERCHANT_GET_RESULT_CARD_ERROR = 0x52000008;
	public static final int MERCHANT_GET_RESULT_LOST_LOADINFO = 0x52000009;
	
	public static final int MERCHANT_BT_ATR_ERROR = 0x5200000A;
	public static final int MERCHANT_BT_CARD_ERROR = 0x5200000B;
	public static final int MERCHANT_BT_READ_ERROR = 0x5200000C;

	/**
	 * getMerchantType in Hft returns TYPE_NFC or TYPE_BT.
	 */
	public static final int TYPE_MERCHANT = 2;
	public static final int TYPE_NFC = 1;
	public static final int TYPE_BT = 3;
	
	/**
	 * In Hft, applyOrder comes first, then merchantDo; getMerchantResult relies on state that
	 * merchantDo left behind.
	 */
	Map<String, Object> applyOrder(Map<String, Object> parames);  
	Map<String, Object> merchantDo(Map<String, Object> parames);

	Map<String, Object> nfcOn();
	
	int getMerchantType();
	int getMerchantResult();
}
