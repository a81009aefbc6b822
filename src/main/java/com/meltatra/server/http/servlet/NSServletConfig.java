/*
 * Gives a servlet its name, context and init parameters, and keeps a time until which it is
 * unavailable; the starting 0 means available and Long.MAX_VALUE means permanently unavailable.
 */
package com.meltatra.server.http.servlet;

import java.util.Enumeration;
import java.util.Properties;

import javax.servlet.ServletConfig;
import javax.servlet.ServletContext;
import javax.servlet.UnavailableException;

/**
 * A servlet's configuration, and how long it stays unavailable.
 */
public class NSServletConfig implements ServletConfig {
	private String _name;

	private WServletContext _context;

	private Properties _initParams;

	private long _unavailableUntil = 0;

	public NSServletConfig(String name, WServletContext context, Properties initParams) {
		_name = name;
		_context = context;
		// A null table becomes empty so the parameter getters work.
		_initParams = initParams == null ? new Properties() : initParams;
	}

	public String getServletName() { return _name; }
	public ServletContext getServletContext() { return _context; }
	public String getInitParameter(String name) { return _initParams.getProperty(name); }
	public Enumeration getInitParameterNames() { return _initParams.propertyNames(); }

	public void setUnAvailable(long millis) {
		// Counted from now, replacing any earlier time.
		_unavailableUntil = System.currentTimeMillis() + millis;
	}

	public void setPermanentlyUnavailable() {
		_unavailableUntil = Long.MAX_VALUE;
	}

	/**
	 * The exception that tells how long the servlet is still unavailable; null when it is available.
	 */
	UnavailableException getUnavailableException() {
		// Time left rounds up to whole seconds: 1001 ms gives 2.
		long left = _unavailableUntil - System.currentTimeMillis();
		if (_unavailableUntil == Long.MAX_VALUE)
			return new UnavailableException(_name);
		return left > 0 ? new UnavailableException(_name, (int) ((left + 999) / 1000)) : null;
	}
}
