/*
 * Holds a loaded servlet with its config and counts the requests using it, so that destroying the
 * servlet is put off until that count returns to zero.
 */
package com.meltatra.server.http.servlet;

import javax.servlet.Servlet;

/**
 * A loaded servlet. destroy() runs the servlet's destroy once, after the requests it serves end.
 */
public class NSServletWrapper {
	private Servlet _servlet;

	private NSServletConfig _config;

	private int _active = 0;

	private boolean _destroyed = false;

	public NSServletWrapper(Servlet servlet, NSServletConfig config) {
		_servlet = servlet;
		_config = config;
	}

	public Servlet getServlet() {
		return _servlet;
	}

	public String getServletName() {
		return _config.getServletName();
	}

	public String getErrorURI(String exceptionClassName) {
		return ((WServletContext) _config.getServletContext()).getErrorURI(exceptionClassName);
	}

	public synchronized void acquire() {
		_active++;
	}

	/**
	 * Example: two acquires, then destroy, only marks the wrapper; the first release leaves 1, and
	 * the second reaches 0 and calls the servlet's destroy.
	 */
	public synchronized void release() {
		if (--_active == 0 && _destroyed)
			_servlet.destroy();
	}

	public synchronized void destroy() {
		if (!_destroyed) {
			_destroyed = true;
			if (_active == 0)
				_servlet.destroy();
		}
	}
}
