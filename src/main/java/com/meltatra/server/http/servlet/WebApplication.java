/*
 * Builds a web application from its directory: a class loader over WEB-INF/classes and, from
 * WEB-INF/web.xml, servlet classes, init parameters, URL mappings, error pages and form login.
 * service maps a URI to a servlet name, makes the servlet request and response on the first pass,
 * runs the form authenticator and hands the servlet to the runner. Servlets are loaded on first
 * use and kept until destroyed. Each application has its own session manager.
 */
package com.meltatra.server.http.servlet;

import java.io.File;
import java.net.URL;
import java.net.URLClassLoader;
import java.util.Enumeration;
import java.util.Hashtable;
import java.util.Properties;

import javax.servlet.Servlet;
import javax.servlet.UnavailableException;

import org.w3c.dom.Document;
import org.w3c.dom.Element;
import org.w3c.dom.NodeList;

/**
 * A web application: its directory, WEB-INF/web.xml and the classes in WEB-INF/classes.
 */
public class WebApplication extends WServletContext {
	private VirtualServer _vs;

	private NSServletRunner _runner;

	private String _contextPath;

	private ClassLoader _loader;

	private Hashtable _classes = new Hashtable();

	private Hashtable _wrappers = new Hashtable();

	private Hashtable _exact = new Hashtable();

	private Hashtable _prefix = new Hashtable();

	private Hashtable _extension = new Hashtable();

	private FormAuthenticator _authenticator = null;

	private String _authDB = null;

	WebApplication(VirtualServer vs, NSServletRunner runner, String contextPath, String dir) throws Exception {
		super(runner.createSessionManager(NSServletRunner.defaultSessionManagerClassname, new Properties()));
		_vs = vs;
		_runner = runner;
		_contextPath = contextPath;
		setDocRoot(dir);
		// The engine's own loader is the parent, so a class it can see is loaded from there before
		// WEB-INF/classes.
		_loader = new URLClassLoader(new URL[] { new File(dir, "WEB-INF/classes/").toURI().toURL() }, getClass().getClassLoader());
		Document doc = VirtualServer.parse(new File(dir, "WEB-INF/web.xml"));
		NodeList list = doc.getElementsByTagName("servlet");
		for (int i = 0; i < list.getLength(); i++) {
			Element servlet = (Element) list.item(i);
			Properties initParams = new Properties();
			NodeList params = servlet.getElementsByTagName("init-param");
			for (int j = 0; j < params.getLength(); j++)
				initParams.put(text(params.item(j), "param-name"), text(params.item(j), "param-value"));
			String name = text(servlet, "servlet-name");
			_classes.put(name, text(servlet, "servlet-class"));
			putServletConfig(name, new NSServletConfig(name, this, initParams));
		}
		list = doc.getElementsByTagName("servlet-mapping");
		for (int i = 0; i < list.getLength(); i++) {
			String pattern = text(list.item(i), "url-pattern");
			String name = text(list.item(i), "servlet-name");
			if (pattern.startsWith("*."))
				_extension.put(pattern.substring(2), name);
			else if (pattern.endsWith("/*"))
				_prefix.put(pattern.substring(0, pattern.length() - 2), name);
			else
				_exact.put(pattern, name);
		}
		list = doc.getElementsByTagName("error-page");
		for (int i = 0; i < list.getLength(); i++)
			if (text(list.item(i), "exception-type") != null)
				_errorPages.put(text(list.item(i), "exception-type"), text(list.item(i), "location"));
		list = doc.getElementsByTagName("login-config");
		// Only the first login-config counts, and only FORM sets up the authenticator; the realm
		// name becomes the password database name.
		if (list.getLength() > 0 && "FORM".equals(text(list.item(0), "auth-method"))) {
			_authDB = text(list.item(0), "realm-name");
			_authenticator = new FormAuthenticator(this);
			_authenticator.setFormLoginPage(text(list.item(0), "form-login-page"));
			_authenticator.setFormErrorPage(text(list.item(0), "form-error-page"));
		}
	}

	private static String text(org.w3c.dom.Node parent, String tag) {
		NodeList l = ((Element) parent).getElementsByTagName(tag);
		// Searches all descendants, so form-login-page is found inside form-login-config; a
		// missing tag gives null, and a present one its trimmed text.
		return l.getLength() == 0 ? null : l.item(0).getTextContent().trim();
	}

	/**
	 * REQ_NOACTION when no servlet maps the URI.
	 */
	public int service(String uri, String servletName, NSServletSession session, int requestFlags) {
		String path = uri.substring(_contextPath.length());
		String servletPath = path;
		String pathInfo = null;
		String name = servletName != null ? servletName : (String) _exact.get(path);
		// Cuts the path back one segment at a time and tries each as a prefix. With context /app
		// and URI /app/private/a, /private/a misses and /private hits, so servletPath is /private
		// and pathInfo is /a. The path must be empty or start with /, else lastIndexOf gives -1
		// and substring throws.
		for (String p = path; name == null && p != null; p = p.length() == 0 ? null : p.substring(0, p.lastIndexOf('/'))) {
			name = (String) _prefix.get(p);
			servletPath = p;
			pathInfo = path.length() > p.length() ? path.substring(p.length()) : null;
		}
		if (name == null) {
			servletPath = path;
			pathInfo = null;
			// Falls back to the text after the last dot: /x.do looks up do, and a path with no dot
			// is looked up whole.
			name = (String) _extension.get(path.substring(path.lastIndexOf('.') + 1));
		}
		NSHttpServletRequest req = session.getHttpServletRequest();
		// A session without a servlet request is a fresh request; one that has it is a forward or
		// include, and gets its dispatcher attributes set instead.
		boolean firstServiceRequest = req == null;
		if (firstServiceRequest) {
			req = new NSHttpServletRequest(this, session);
			new NSHttpServletResponse(this, session);
		} else {
			req.setRequestDispatcherAttrs();
		}
		NSHttpServletResponse resp = session.getHttpServletResponse();
		req.setPaths(_contextPath, servletPath, pathInfo);
		// Runs only on the first pass and before the mapping check, so unmapped files such as a
		// login page still pass through it; PROCEED skips the servlet, ABORTED stops, and anything
		// else goes on.
		if (firstServiceRequest && _authenticator != null) {
			int rc = _authenticator.Authenticate(req, resp, session);
			if (rc == NSServletRunner.REQ_PROCEED)
				return _runner.servicePostProcess(req, resp, session, NSServletRunner.REQ_PROCEED);
			if (rc == NSServletRunner.REQ_ABORTED)
				return NSServletRunner.REQ_ABORTED;
		}
		if (name == null)
			return NSServletRunner.REQ_NOACTION;
		NSServletWrapper sw;
		try {
			sw = getServletWrapper(name);
		} catch (Exception e) {
			// Loading, init and unavailability failures all go to the runner's exception handling
			// and abort the request.
			_runner.serviceException(uri, name, null, req, resp, session, e, e.toString(), this, firstServiceRequest);
			return NSServletRunner.REQ_ABORTED;
		}
		return _runner.invokeServletService(uri, sw, req, resp, session, this, firstServiceRequest);
	}

	/**
	 * Synchronized so that concurrent first requests load and init one instance; if init throws,
	 * nothing is cached and the next request tries again.
	 */
	private synchronized NSServletWrapper getServletWrapper(String name) throws Exception {
		NSServletConfig config = getServletConfig(name);
		UnavailableException ue = config.getUnavailableException();
		if (ue != null)
			throw ue;
		NSServletWrapper sw = (NSServletWrapper) _wrappers.get(name);
		if (sw == null) {
			Servlet servlet = (Servlet) _loader.loadClass((String) _classes.get(name)).getDeclaredConstructor().newInstance();
			servlet.init(config);
			sw = new NSServletWrapper(servlet, config);
			_wrappers.put(name, sw);
		}
		return sw;
	}

	void destroyServlet(String name) {
		// Removed first, so the next request loads a new instance while the old one is destroyed
		// once its running requests release it.
		NSServletWrapper sw = (NSServletWrapper) _wrappers.remove(name);
		if (sw != null)
			sw.destroy();
	}

	int dispatch(String uri, String name, NSServletSession session) {
		// A named dispatch has no URI, so the context path is used as the URI.
		return _runner.ServiceWebApp(uri == null ? _contextPath : uri, name, session, this, 0);
	}

	void close() {
		for (Enumeration e = _wrappers.keys(); e.hasMoreElements();)
			destroyServlet((String) e.nextElement());
		getSessionManager().close();
	}

	public VirtualServer getVS() { return _vs; }
	public String getContextPath() { return _contextPath; }
	public String getAuthDB() { return _authDB; }
	public String getServletContextName() { return _contextPath; }
}
