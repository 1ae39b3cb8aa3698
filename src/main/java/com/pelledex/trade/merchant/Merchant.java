package com.pelledex.trade.merchant;

import java.util.Map;

/**
 * 0 means success; every other result code is nonzero and distinct, and is returned under "result"
 * or by getMerchantResult.
 */
public abstract interface Merchant
{  
	public static final int MERCHANT_SUCCESS = 0;
	public static final int MERCHANT_NFC_OPEN_ERROR = 1375731716;
	public static final int MERCHANT_NFC_READ_ERROR = 1375731715;
	public static final int MERCHANT_NFC_TRANS_ERROR = 1375731714;
	public static final int MERCHANT_NFC_SCRIPT_ERROR = 1375731713; 

	public static final int MERCHANT_GET_RESULT_DEVICE_NONE = 1375731717;
	public static final int MERCHANT_GET_RESULT_LOAD_FAIL = 1375731718;
	public static final int MERCHANT_LOAD_RESULT_UNKNOW = 1375731719;
	public static final int MERCHANT_GET_RESULT_CARD_ERROR = 1375731720;
	public static final int MERCHANT_GET_RESULT_LOST_LOADINFO = 1375731721;
	
	public static final int MERCHANT_BT_ATR_ERROR = 1375731722;
	public static final int MERCHANT_BT_CARD_ERROR = 1375731723;
	public static final int MERCHANT_BT_READ_ERROR = 1375731724;

	/**
	 * Values returned by getMerchantType.
	 */
	public static final int TYPE_MERCHANT = 2;
	public static final int TYPE_NFC = 1;
	public static final int TYPE_BT = 3;
	
	Map<String, Object> applyOrder(Map<String, Object> parames);  
	Map<String, Object> merchantDo(Map<String, Object> parames);

	Map<String, Object> nfcOn();
	
	int getMerchantType();
	/**
	 * Rechecks the card after a load whose outcome is unknown, and returns a result code.
	 */
	int getMerchantResult();
}
