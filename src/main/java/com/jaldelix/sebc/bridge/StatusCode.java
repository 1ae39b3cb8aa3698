package com.jaldelix.sebc.bridge;

import java.util.HashMap;
import java.util.Map;

/**
 * Status codes: the inner status of a card operation (a card SW1SW2, or a code of the session) mapped
 * to the outer code callers see, and each outer code's readable text.
 */
public class StatusCode {
	private static final Map<String, String> READABLE = new HashMap<String, String>();

	static {
		READABLE.put("9000", "成功");
		READABLE.put("9001", "成功，卡片无记录");
		READABLE.put("F808", "卡片拒绝处理");
		READABLE.put("F809", "卡片通讯中断");
		READABLE.put("FC61", "处理异常");
		READABLE.put("FC62", "发卡行数据校验失败");
		READABLE.put("FE01", "参数为空");
		READABLE.put("F9FF", "无法处理");
	}

	/**
	 * The outer code of a status; only its first four characters count, so status followed by data
	 * is accepted, and an outer code maps to itself. Any other card SW is a refusal (F808).
	 */
	public static String toOuterStatusCode(String status) {
		if (status == null || status.length() < 4)
			return "F9FF";
		String code = status.substring(0, 4).toUpperCase();
		if (READABLE.containsKey(code))
			return code;
		return code.matches("[0-9A-F]{4}") ? "F808" : "F9FF";
	}

	public static String toReadableSw1Sw2(String outerCode) {
		String text = READABLE.get(outerCode);
		return text == null ? READABLE.get("F9FF") : text;
	}
}
