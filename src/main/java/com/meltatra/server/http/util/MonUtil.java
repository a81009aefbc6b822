package com.meltatra.server.http.util;

/**
 * How often a loaded servlet or page is looked at for changes.
 */
public class MonUtil {
	private static long _interval = 0;

	public static void setInterval(int seconds) {
		_interval = seconds * 1000L;
	}

	public static long getInterval() {
		return _interval;
	}
}
