/*
 * Forwards debug messages to android.util.Log.d with the given tag.
 */
package com.pelvivo.util;

import android.util.Log;

public class LogUtils {
	public static void logD(String tag, String msg) {
		Log.d(tag, msg);
	}
}
