package com.synera.api.logging;

import android.util.Log;

/**
 * The SDK's log: writes through android.util.Log at the given priority.
 */
public class LDLog {
	public static void log(int level, String tag, String message) {
		Log.println(level, tag, message == null ? "null" : message);
	}
}
