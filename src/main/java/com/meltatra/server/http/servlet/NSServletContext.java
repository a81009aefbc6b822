/*
 * A servlet context for one named context of the settings that passes servlet lookups, destruction
 * and dispatch on to the shared NSServletRunner.
 */
package com.meltatra.server.http.servlet;

import com.meltatra.server.http.session.IWSHttpSessionManager;

import java.util.Enumeration;

import javax.servlet.Servlet;

/**
 * A context of servlets.properties.
 */
public class NSServletContext extends WServletContext {
	private String _name;

	private NSServletRunner _runner;

	private NSServletAdmin.ContextEntry _props;

	public NSServletContext(String name, NSServletRunner runner, IWSHttpSessionManager sessionMgr, NSServletAdmin.ContextEntry props) {
		super(sessionMgr);
		_name = name;
		_runner = runner;
		_props = props;
	}

	public NSServletAdmin.ContextEntry getContextProperties() {
		return _props;
	}

	public String getServletContextName() {
		return _name;
	}

	public Servlet getServlet(String name) {
		NSServletEntity servletObj = _runner.getServletByName(name);
		return servletObj == null ? null : servletObj.getServlet();
	}

	public Enumeration getServlets() {
		return _runner.getAllServlets();
	}

	public Enumeration getServletNames() {
		return _runner.getAllServletNames();
	}

	void destroyServlet(String name) {
		_runner.destroyServlet(name);
	}

	int dispatch(String uri, String name, NSServletSession session) {
		NSServletEntity servletObj;
		// By name, the URI is the one the runner has for that servlet, or the name itself when it
		// has none; by URI, the servlet is matched with this context's host and ip settings.
		// Either way the runner's result code is returned.
		if (name != null) {
			servletObj = _runner.getServletByName(name);
			uri = _runner.getURIByName(name);
			if (uri == null)
				uri = name;
		} else {
			servletObj = _runner.getServletByScriptName(uri, _props.getHost(), _props.getIPAddress());
		}
		return _runner.Service(uri, uri, session, servletObj, null);
	}
}
