/*
 * Creates a new Gson on each call and turns every exception into null, so callers must check for
 * null.
 */
package com.pelledex.hft.utils;

import com.google.gson.Gson;

/**
 * JSON 转实体；空串或无法解析时返回 null
 */
public class GsonUtils {
	public static <T> T json2Bean(String json, Class<T> cls) {
		try {
			return new Gson().fromJson(json, cls);
		} catch (Exception e) {
			return null;
		}
	}
}
