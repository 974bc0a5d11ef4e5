// Stand-in for the maker's common library: its error log, onto android.util.Log.
package com.bixolon.commonlib.log;

import android.util.Log;

public class LogService {
	private static boolean enabled;
	private static int level;

	public static void InitDebugLog(boolean enable, boolean debug, int logLevel) {
		enabled = enable;
		level = logLevel;
	}

	public static void LogE(int logLevel, String tag, String message) {
		if (enabled && logLevel <= level) Log.e(tag, message);
	}
}
