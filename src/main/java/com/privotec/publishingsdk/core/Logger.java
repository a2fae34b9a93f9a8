package com.privotec.publishingsdk.core;

import android.util.Log;

public class Logger {
	private static final int[] PRIORITIES = {Log.DEBUG, Log.INFO, Log.WARN, Log.ERROR};

	/**
	 * level 0 is debug, 1 info, 2 warning and 3 or more error.
	 */
	public void log(String tag, String message, int level) {
		// Out-of-range levels are clamped: -1 logs as debug, 7 as error.
		Log.println(PRIORITIES[Math.max(0, Math.min(level, PRIORITIES.length - 1))], tag, message);
	}
}
