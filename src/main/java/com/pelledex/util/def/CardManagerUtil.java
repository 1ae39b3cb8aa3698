/*
 * Builds the two result-map shapes used around card access: a string map carrying an applet's
 * error text, and an object map carrying an integer code with its data.
 */
package com.pelledex.util.def;

import java.util.HashMap;
import java.util.Map;

public class CardManagerUtil {

	/**
	 * applet 的失败结果：ResultCode 为错误文字
	 */
	public static HashMap<String, String> getHashMapError(String szError) {
		HashMap<String, String> map = new HashMap<String, String>();
		map.put("ResultCode", szError);
		return map;
	}

	/**
	 * 卡片管理层的结果：ResultCode 为错误码（0 成功），ResultData 为数据或错误文字
	 */
	public static Map<String, Object> packCardOut(int nCode, String szData) {
		Map<String, Object> map = new HashMap<String, Object>();
		// Stored as an Integer, so readers test ResultCode against 0 for success.
		map.put("ResultCode", nCode);
		map.put("ResultData", szData);
		return map;
	}
}
