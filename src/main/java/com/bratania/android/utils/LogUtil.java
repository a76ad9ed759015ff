package com.bratania.android.utils;

import android.util.Log;

/**
 * 日志输出, 使用同一个 TAG
 */
public class LogUtil {

	private static String tag = "NewsCollect";

	public static void setTag(String newTag) {
		tag = newTag;
	}

	public static void debug(String msg) {
		Log.d(tag, msg);
	}

	public static void error(String msg, Throwable e) {
		Log.e(tag, msg, e);
	}
}
