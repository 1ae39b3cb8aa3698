/*
 * Reads and writes strings and booleans in one private preferences file shared by all callers.
 */
package com.pelledex.hft.utils;

import android.content.Context;
import android.content.SharedPreferences;

/**
 * 本地配置（缓存、标志）的读写
 */
public class SharedPreferencesUtils {
	private static final String NAME = "hft_config";

	private static SharedPreferences sp(Context context) {
		// Opened on each call; the same name gives the same file, so values written by one call
		// are seen by the next.
		return context.getSharedPreferences(NAME, Context.MODE_PRIVATE);
	}

	public static String getString(Context context, String key, String defValue) {
		return sp(context).getString(key, defValue);
	}

	public static void saveString(Context context, String key, String value) {
		// commit writes synchronously on the calling thread, and its success flag is dropped.
		sp(context).edit().putString(key, value).commit();
	}

	public static boolean getBoolean(Context context, String key, boolean defValue) {
		return sp(context).getBoolean(key, defValue);
	}

	public static void saveBoolean(Context context, String key, boolean value) {
		sp(context).edit().putBoolean(key, value).commit();
	}
}
