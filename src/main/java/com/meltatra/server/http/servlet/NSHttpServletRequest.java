/*
 * Presents one server session as an HttpServletRequest whose URI, query, paths and parameters a
 * dispatch can change for a while. dispatch saves those values, records the target in the
 * _dispatch fields, counts the nesting and has the target context run; setRequestDispatcherAttrs
 * reads the recorded target to apply an include or a forward. Once the target returns, dispatch
 * restores what it saved and rethrows any exception handed over through setStoredException. The
 * HTTP session is found by the cookie named in NSServletRunner.contextSessionName and made through
 * the context's session manager.
 */
package com.meltatra.server.http.servlet;

import com.meltatra.server.http.session.IWSHttpSessionManager;
import com.meltatra.server.http.util.ResUtil;

import java.io.File;
import java.io.IOException;
import java.nio.file.Files;
import java.security.Principal;
import java.util.Collections;
import java.util.Date;
import java.util.Enumeration;
import java.util.Hashtable;

import javax.servlet.RequestDispatcher;
import javax.servlet.ServletException;
import javax.servlet.http.Cookie;
import javax.servlet.http.HttpServletRequest;
import javax.servlet.http.HttpSession;

/**
 * A request. A request dispatcher runs its target with it again.
 */
public class NSHttpServletRequest extends NSServletRequest implements HttpServletRequest {
	private String _uri;

	private String _query;

	private String _contextPath = "";

	private String _servletPath;

	private String _pathInfo;

	private HttpSession _httpSession = null;

	private NSServletWrapper _servletWrapper;

	private Exception _storedException = null;

	private int _depth = 0;

	/** The dispatch that setRequestDispatcherAttrs applies. */
	private WServletContext _dispatchContext;

	private String _dispatchURI;

	private String _dispatchQuery;

	private boolean _dispatchInclude;

	private static ResUtil _res = ResUtil.getDefaultResUtil();

	public NSHttpServletRequest(WServletContext context, NSServletSession session) {
		super(context, session);
		_uri = session.getRequestURI();
		_query = session.getQueryString();
		_servletPath = session.getScriptName();
		_pathInfo = session.getPathInfo();
		session.setHttpServletRequest(this);
	}

	void setPaths(String contextPath, String servletPath, String pathInfo) {
		_contextPath = contextPath;
		_servletPath = servletPath;
		_pathInfo = pathInfo;
	}

	void setServletWrapper(NSServletWrapper servletWrapper) {
		_servletWrapper = servletWrapper;
	}

	void setStoredException(Exception e) {
		_storedException = e;
	}

	/**
	 * Runs the servlet at uri, or the one named, with this request; throws what it threw.
	 */
	void dispatch(WServletContext context, String uri, String name, boolean include) throws ServletException, IOException {
		// The nesting count stops a servlet that dispatches to itself once it reaches
		// NSServletRunner.maxRequestDispatcherRecursionDepth.
		if (_depth >= NSServletRunner.maxRequestDispatcherRecursionDepth)
			throw new ServletException(_res.getProp("servlet.NSHttpServletRequest.msg_recursionDepth", uri == null ? name : uri));
		// A query in the target is split off: '/a/b?x=1' gives URI '/a/b' and query 'x=1'; with no
		// '?', or a null uri when dispatching by name, the query is null.
		int q = uri == null ? -1 : uri.indexOf('?');
		// Saved so the caller sees its own URI, paths and parameters again, whatever the target
		// changed.
		String saved[] = { _uri, _query, _contextPath, _servletPath, _pathInfo };
		Hashtable savedParams = getParams();
		_dispatchContext = context;
		_dispatchURI = q < 0 ? uri : uri.substring(0, q);
		_dispatchQuery = q < 0 ? null : uri.substring(q + 1);
		_dispatchInclude = include;
		_depth++;
		int rc;
		try {
			rc = context.dispatch(_dispatchURI, name, _session);
		} finally {
			// Restored in finally so depth and paths come back even when the target throws.
			_depth--;
			_uri = saved[0];
			_query = saved[1];
			setPaths(saved[2], saved[3], saved[4]);
			_params = savedParams;
		}
		// The stored exception is cleared before it is rethrown, so a later dispatch on this
		// request does not throw it again.
		Exception e = _storedException;
		_storedException = null;
		if (e instanceof IOException)
			throw (IOException) e;
		if (e instanceof RuntimeException)
			throw (RuntimeException) e;
		if (e != null)
			throw (ServletException) e;
		// For REQ_NOACTION the file behind the URI is copied to the response as is, after cutting
		// the context path: '/app/x.html' in context '/app' reads getRealPath('/x.html'). Any code
		// other than REQ_PROCEED fails the dispatch.
		if (rc == NSServletRunner.REQ_NOACTION && _dispatchURI != null)
			Files.copy(new File(context.getRealPath(_dispatchURI.substring(context.getContextPath().length()))).toPath(), _session.getHttpServletResponse().getOutputStream());
		else if (rc != NSServletRunner.REQ_PROCEED)
			throw new ServletException(_res.getProp("servlet.NSHttpServletRequest.msg_dispatchFailed", uri == null ? name : uri));
	}

	/**
	 * Gives the target of a dispatch the include attributes, or the forwarded URI.
	 */
	public void setRequestDispatcherAttrs() {
		// An include keeps the request's own URI and paths and shows the target only in the
		// javax.servlet.include attributes; the servlet path is the target URI less the context
		// path.
		if (_dispatchURI != null && _dispatchInclude) {
			setAttribute("javax.servlet.include.request_uri", _dispatchURI);
			setAttribute("javax.servlet.include.context_path", _dispatchContext.getContextPath());
			setAttribute("javax.servlet.include.servlet_path", _dispatchURI.substring(_dispatchContext.getContextPath().length()));
			if (_dispatchQuery != null)
				setAttribute("javax.servlet.include.query_string", _dispatchQuery);
		} else if (_dispatchURI != null) {
			// A forward replaces URI and paths, keeps the old query when the target has none, and
			// clears path info.
			_uri = _dispatchURI;
			_query = _dispatchQuery == null ? _query : _dispatchQuery;
			setPaths(_dispatchContext.getContextPath(), _dispatchURI.substring(_dispatchContext.getContextPath().length()), null);
		}
		// The target's query parameters go first: for 'a=2' over an original 'a=1', getParameter
		// gives '2' and getParameterValues gives ['2', '1']. The old table is read while building
		// the new one, and dispatch puts it back afterwards.
		if (_dispatchQuery != null) {
			Hashtable params = new Hashtable();
			parseParameters(_dispatchQuery, params);
			for (Enumeration e = getParams().keys(); e.hasMoreElements();) {
				String name = (String) e.nextElement();
				for (int i = 0; i < getParameterValues(name).length; i++)
					addParameter(params, name, getParameterValues(name)[i]);
			}
			_params = params;
		}
	}

	public HttpSession getSessionViaCookie(String cookieName, IWSHttpSessionManager sessionMgr) {
		String sid = getCookie(cookieName);
		return sid == null || sessionMgr == null ? null : sessionMgr.getSession(sid);
	}

	private String getCookie(String name) {
		Cookie cookies[] = getCookies();
		for (int i = 0; cookies != null && i < cookies.length; i++)
			if (cookies[i].getName().equals(name))
				return cookies[i].getValue();
		return null;
	}

	public HttpSession getSession(boolean create) {
		IWSHttpSessionManager mgr = _context.getSessionManager();
		// The cookie lookup repeats on each call until it finds a session, which is then kept for
		// this request.
		if (_httpSession == null)
			_httpSession = getSessionViaCookie(NSServletRunner.contextSessionName, mgr);
		// Without a session manager getSession(true) still returns null. The cookie path is the
		// context path, or '/' for the root context.
		if (_httpSession == null && create && mgr != null) {
			String sid = mgr.generateSID();
			_httpSession = mgr.createSession(sid, _context instanceof WebApplication ? (WebApplication) _context : null);
			Cookie c = new Cookie(NSServletRunner.contextSessionName, sid);
			c.setPath(_contextPath.length() == 0 ? "/" : _contextPath);
			_session.getHttpServletResponse()._addCookie(c);
		}
		return _httpSession;
	}

	public Cookie[] getCookies() {
		String header = getHeader("cookie");
		if (header == null)
			return null;
		// Names are trimmed but values keep all after the first '=': 'a=1; b=x=y' gives a='1' and
		// b='x=y'.
		String pairs[] = header.split(";");
		Cookie cookies[] = new Cookie[pairs.length];
		for (int i = 0; i < pairs.length; i++)
			cookies[i] = new Cookie(pairs[i].split("=")[0].trim(), pairs[i].substring(pairs[i].indexOf('=') + 1));
		return cookies;
	}

	public String _getRequestURI() { return _session.getRequestURI(); }
	public String _getQueryString() { return _session.getQueryString(); }
	public HttpSession getSession() { return getSession(true); }
	public String getAuthType() { return null; }
	public long getDateHeader(String name) { return getHeader(name) == null ? -1 : Date.parse(getHeader(name)); }
	public String getHeader(String name) { return _session.getHeader(name); }
	public Enumeration getHeaders(String name) { return Collections.enumeration(getHeader(name) == null ? Collections.EMPTY_LIST : Collections.singletonList(getHeader(name))); }
	public Enumeration getHeaderNames() { return _session.getHeaderNames(); }
	/**
	 * A missing header gives -1; a value that is not a number throws NumberFormatException.
	 */
	public int getIntHeader(String name) { return getHeader(name) == null ? -1 : Integer.parseInt(getHeader(name)); }
	public String getMethod() { return _session.getMethod(); }
	public String getPathInfo() { return _pathInfo; }
	public String getPathTranslated() { return _pathInfo == null ? null : getRealPath(_pathInfo); }
	public String getContextPath() { return _contextPath; }
	public String getQueryString() { return _query; }
	public String getRemoteUser() { return _session.getRemoteUser(); }
	public boolean isUserInRole(String role) { return false; }
	public Principal getUserPrincipal() { return getRemoteUser() == null ? null : new NSPrincipal(getRemoteUser()); }
	public String getRequestedSessionId() { return getCookie(NSServletRunner.contextSessionName); }
	public String getRequestURI() { return _uri; }
	public StringBuffer getRequestURL() { return new StringBuffer("http://").append(getServerName()).append(':').append(getServerPort()).append(_uri); }
	public String getServletPath() { return _servletPath; }
	public boolean isRequestedSessionIdValid() { return getSession(false) != null; }
	public boolean isRequestedSessionIdFromCookie() { return getRequestedSessionId() != null; }
	public boolean isRequestedSessionIdFromURL() { return false; }
	public boolean isRequestedSessionIdFromUrl() { return false; }

	/**
	 * A relative path resolves against the servlet path's directory: '/app/list' and 'edit' give
	 * '/app/edit'. With no '/' in the servlet path it stays as given.
	 */
	public RequestDispatcher getRequestDispatcher(String path) {
		if (!path.startsWith("/"))
			path = _servletPath.substring(0, _servletPath.lastIndexOf('/') + 1) + path;
		return _context.getRequestDispatcher(path);
	}
}
