/*
 * Supplies the ServletContext parts that contexts share: attributes, servlet configs by name,
 * error pages by exception class, files under a document root, and request dispatchers. Subclasses
 * decide how a servlet is destroyed and how a dispatch runs. A Dispatcher hands the request to
 * NSHttpServletRequest.dispatch together with this context. The context path is empty here and is
 * put in front of every dispatcher path.
 */
package com.meltatra.server.http.servlet;

import com.meltatra.server.http.session.IWSHttpSessionManager;
import com.meltatra.server.http.util.LogUtil;

import java.io.File;
import java.io.FileInputStream;
import java.io.IOException;
import java.io.InputStream;
import java.net.MalformedURLException;
import java.net.URL;
import java.net.URLConnection;
import java.util.Collections;
import java.util.Enumeration;
import java.util.Hashtable;
import java.util.Set;

import javax.servlet.RequestDispatcher;
import javax.servlet.Servlet;
import javax.servlet.ServletContext;
import javax.servlet.ServletException;
import javax.servlet.ServletRequest;
import javax.servlet.ServletResponse;

/**
 * The ServletContext of the engine's contexts and of the web applications.
 */
public abstract class WServletContext implements ServletContext {
	private Hashtable _attributes = new Hashtable();

	private Hashtable _configs = new Hashtable();

	/** Exception class name to error page location. */
	Hashtable _errorPages = new Hashtable();

	/**
	 * Null until setDocRoot is called; with it still null, new File treats the path as given, and
	 * getRealPath and the resource methods resolve paths under it.
	 */
	private String _docRoot;

	private int _exceptionCount = 0;

	private IWSHttpSessionManager _sessionMgr;

	WServletContext(IWSHttpSessionManager sessionMgr) {
		_sessionMgr = sessionMgr;
	}

	public void setDocRoot(String docRoot) {
		_docRoot = docRoot;
	}

	public IWSHttpSessionManager getSessionManager() {
		return _sessionMgr;
	}

	public String getContextPath() {
		return "";
	}

	synchronized void incrementExceptionCount() {
		_exceptionCount++;
	}

	void putServletConfig(String name, NSServletConfig config) {
		_configs.put(name, config);
	}

	public NSServletConfig getServletConfig(String name) {
		// A null name gives null instead of a Hashtable lookup, which would throw on a null key.
		return name == null ? null : (NSServletConfig) _configs.get(name);
	}

	String getErrorURI(String exceptionClassName) {
		return (String) _errorPages.get(exceptionClassName);
	}

	abstract void destroyServlet(String name);

	/**
	 * Runs the servlet at this URI, or the one of this name, for a request dispatcher.
	 */
	abstract int dispatch(String uri, String name, NSServletSession session);

	public RequestDispatcher getRequestDispatcher(String path) {
		// Only absolute paths get a dispatcher, and they are taken inside this context: for a
		// context at /app, /x.do becomes /app/x.do; a relative path gives null.
		return path.startsWith("/") ? new Dispatcher(getContextPath() + path, null) : null;
	}

	public RequestDispatcher getNamedDispatcher(String name) {
		// Any name gets a dispatcher; whether a servlet has that name is left to the dispatch.
		return new Dispatcher(null, name);
	}

	public String getRealPath(String path) {
		return new File(_docRoot, path).getPath();
	}

	public ServletContext getContext(String uri) { return null; }
	public int getMajorVersion() { return 2; }
	public int getMinorVersion() { return 3; }
	public String getMimeType(String file) { return URLConnection.guessContentTypeFromName(file); }
	public Set getResourcePaths(String path) { return null; }
	/**
	 * Builds a file: URL for the real path whether or not the file exists.
	 */
	public URL getResource(String path) throws MalformedURLException { return new File(getRealPath(path)).toURI().toURL(); }
	public Servlet getServlet(String name) { return null; }
	public Enumeration getServlets() { return getInitParameterNames(); }
	public Enumeration getServletNames() { return getInitParameterNames(); }
	public void log(String msg) { LogUtil.logInfo(msg); }
	public void log(Exception e, String msg) { log(msg, e); }
	public void log(String msg, Throwable t) { LogUtil.logInfo(msg + "\n" + LogUtil.getStackTrace(t)); }
	public String getServerInfo() { return "Servlet engine/2.3"; }
	public String getInitParameter(String name) { return null; }
	public Enumeration getInitParameterNames() { return Collections.enumeration(Collections.EMPTY_LIST); }
	public Object getAttribute(String name) { return _attributes.get(name); }
	public Enumeration getAttributeNames() { return _attributes.keys(); }
	public void setAttribute(String name, Object value) { _attributes.put(name, value); }
	public void removeAttribute(String name) { _attributes.remove(name); }

	public InputStream getResourceAsStream(String path) {
		try {
			// A missing or unreadable file gives null instead of an exception.
			return new FileInputStream(getRealPath(path));
		} catch (IOException e) {
			return null;
		}
	}

	class Dispatcher implements RequestDispatcher {
		private String _uri;

		private String _name;

		Dispatcher(String uri, String name) {
			_uri = uri;
			_name = name;
		}

		public void forward(ServletRequest req, ServletResponse resp) throws ServletException, IOException {
			// The buffered output is dropped first, so only the target's output is sent, while
			// include keeps it; under the servlet API this throws IllegalStateException once the
			// response is committed.
			resp.resetBuffer();
			((NSHttpServletRequest) req).dispatch(WServletContext.this, _uri, _name, false);
		}

		public void include(ServletRequest req, ServletResponse resp) throws ServletException, IOException {
			((NSHttpServletRequest) req).dispatch(WServletContext.this, _uri, _name, true);
		}
	}
}
