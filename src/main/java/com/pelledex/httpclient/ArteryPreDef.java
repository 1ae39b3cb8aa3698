/*
 * Holds shared constants for an HTTP client: two connection-mode values, payment and load channel
 * codes, client request parameter names, response message field names, and integer error codes. As
 * interface fields they are implicitly public static final, so callers read them as
 * ArteryPreDef.NAME, or unqualified in an implementing class; nothing here holds state or needs a
 * call order.
 */
package com.pelledex.httpclient;

public interface ArteryPreDef {

	// 连接模式
	public static final int	MODE_PRO = 1; // 生产环境
	/**
	 * Modes are plain ints, so any value other than 1 or 2 matches neither mode.
	 */
	public static final int	MODE_TEST = 2; // 测试环境
	
	// 支付渠道代码
	public static final String PAY_CHANNEL_ONLINE_UNIONPAY = "100002"; // 在线银联
	// 客户侧请求参数
	public static final String PARAMES_CID = "cid";
	public static final String PARAMES_PAYID = "payId";
	public static final String PARAMES_MERID = "merId";
	// 服务器响应报文字段
	public static final String FIELD_msgType = "msgType";
	/**
	 * Each name keeps the key's exact case from its constant suffix, so FIELD_field55 is the key
	 * field55.
	 */
	public static final String FIELD_msgVersion = "msgVersion";
	public static final String FIELD_result = "result";
	public static final String FIELD_resultDesc = "resultDesc";
	public static final String FIELD_method = "method";
	public static final String FIELD_field55 = "field55";
	public static final String FIELD_macField = "macField";
	
	// 圈存渠道代码
	public static final String LOAD_CHANNEL_HFTONG_CARD = "200002";
	// 服务器响应报文字段
	public static final String FIELD_loadResult = "loadResult";
	public static final String FIELD_termId = "termId";
	public static final String FIELD_tradeId = "tradeId";
	public static final String FIELD_tradeTime = "tradeTime";
	public static final String FIELD_pan = "pan";
	public static final String FIELD_panSN = "panSN";
	public static final String FIELD_cardType = "cardType";
	public static final String FIELD_tradeAmount = "tradeAmount";
	public static final String FIELD_hostAmount = "hostAmount";
	public static final String FIELD_usedAmount = "usedAmount";
	public static final String FIELD_dataNotField55 = "dataNotField55";
	
	// 标准支付服务器响应报文字段
	public static final String FIELD_payResult = "payResult";
	public static final String FIELD_successful = "successful";
	public static final String FIELD_tradeRandom = "tradeRandom";
	public static final String FIELD_tac = "tac";
	public static final String FIELD_deviceId = "deviceId";
	public static final String FIELD_retryTime = "retryTime";
	public static final String FIELD_interval = "interval";
	
	/**
	 * Error codes run consecutively from 0x50000001 (decimal 1342177281) to 0x50000005 and share
	 * the high half 0x5000, so the low half gives each code's place in this list.
	 */
	public static final int ERROR_FROM_CLIENT = 0x50000001;
	public static final int ERROR_PARAMES_FAILED = 0x50000002; // 系统参数设置失败
	public static final int ERROR_HTTP_INIT = 0x50000003; // http服务初始化
	public static final int ERROR_HTTP_ERROR = 0x50000004; // http服务错误
	public static final int ERROR_HTTP_FORMAT_ERROR = 0x50000005; // Http返回值格式错误
}
