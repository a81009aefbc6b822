package com.meltatra.server.http.servlet;

import com.meltatra.server.http.util.LogUtil;

import org.apache.jasper.logging.Logger;

/**
 * The JSP translator's log, written through LogUtil as trace lines.
 */
public class CustomLogger extends Logger {
	protected void realLog(String msg) {
		LogUtil.TRACE(6, msg);
	}

	protected void realLog(String msg, Throwable t) {
		LogUtil.TRACE(6, msg + "\n" + LogUtil.getStackTrace(t));
	}

	public void flush() {
	}
}
