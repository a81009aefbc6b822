package com.meltatra.server.http.util;

import java.io.PrintWriter;
import java.io.StringWriter;

/**
 * The engine's log: one line a message on stderr, with its level. The system property
 * nes.trace turns tracing on, nes.logExceptionToBrowser sends exceptions to the browser.
 */
public class LogUtil {
	public static boolean enableTrace = Boolean.getBoolean("nes.trace");

	public static void TRACE(int level, String msg) {
		if (enableTrace)
			log("trace " + level, msg);
	}

	public static void logFailure(String msg) {
		log("failure", msg);
	}

	public static void logWarning(String msg) {
		log("warning", msg);
	}

	public static void logInfo(String msg) {
		log("info", msg);
	}

	private static void log(String level, String msg) {
		System.err.println(new StringBuffer("[").append(level).append("] ").append(msg).toString());
	}

	public static String getStackTrace(Throwable t) {
		if (t == null)
			return "";
		StringWriter w = new StringWriter();
		t.printStackTrace(new PrintWriter(w));
		return w.toString();
	}

	public static boolean logExceptionToBrowser() {
		return Boolean.getBoolean("nes.logExceptionToBrowser");
	}
}
