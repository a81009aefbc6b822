/*
 * Reads a virtual server's XML file, builds one WebApplication per web-app element and registers
 * each under its URI with the server. It then answers which application serves a URI and reads
 * settings by XPath. createVirtualServer parses the file, init builds the applications and a
 * form-login session manager, and close undoes both, so init must run before close. The file's
 * timestamp is kept to tell when the file has changed.
 */
package com.meltatra.server.http.servlet;

import com.meltatra.server.http.session.IWSHttpSessionManager;
import com.meltatra.server.http.util.LogUtil;
import com.meltatra.server.http.util.ResUtil;

import java.io.File;
import java.util.Enumeration;
import java.util.Properties;
import java.util.Vector;

import javax.xml.parsers.DocumentBuilderFactory;
import javax.xml.xpath.XPathFactory;

import org.w3c.dom.Document;
import org.w3c.dom.Element;
import org.w3c.dom.NodeList;

/**
 * A virtual server, set up from ID.xml in the config directory: its web applications and settings.
 */
public class VirtualServer {
	private NSServletRunner _runner;

	private File _file;

	/**
	 * Timestamp at parse time; isModified compares against it, so any change, earlier or later,
	 * counts.
	 */
	private long _modified;

	private Document _doc;

	private Vector _webApps = new Vector();

	private IWSHttpSessionManager _formLoginSessionMgr;

	private static ResUtil _res = ResUtil.getDefaultResUtil();

	private VirtualServer(NSServletRunner runner, File file) throws Exception {
		_runner = runner;
		_file = file;
		_modified = file.lastModified();
		_doc = parse(file);
	}

	public static VirtualServer createVirtualServer(NSServletRunner runner, String id, long appData) {
		File file = new File(NSServletAdmin.getConfigDir(), id + ".xml");
		try {
			return new VirtualServer(runner, file);
		} catch (Exception e) {
			// Any failure to read or parse is logged and yields null rather than an exception.
			LogUtil.logFailure(_res.getProp("servlet.VirtualServer.msg_readFailed", file, e.toString()));
			return null;
		}
	}

	static Document parse(File file) throws Exception {
		DocumentBuilderFactory f = DocumentBuilderFactory.newInstance();
		// Keeps the parser from loading an external DTD that a document names; a parser that
		// doesn't know this feature throws here.
		f.setFeature("http://apache.org/xml/features/nonvalidating/load-external-dtd", false);
		return f.newDocumentBuilder().parse(file);
	}

	public void init() {
		_formLoginSessionMgr = _runner.createSessionManager(NSServletRunner.defaultSessionManagerClassname, new Properties());
		NodeList apps = _doc.getElementsByTagName("web-app");
		for (int i = 0; i < apps.getLength(); i++) {
			Element app = (Element) apps.item(i);
			try {
				WebApplication webApp = new WebApplication(this, _runner, app.getAttribute("uri"), app.getAttribute("dir"));
				_webApps.addElement(webApp);
				// Registered for any host and IP, and only after the application was built; an
				// application that fails is logged and skipped while the rest still load.
				_runner.getNSServletServer().markServletURI(app.getAttribute("uri"), null, null, true, webApp);
			} catch (Exception e) {
				LogUtil.logFailure(_res.getProp("servlet.VirtualServer.msg_webAppFailed", app.getAttribute("uri"), e.toString()));
			}
		}
	}

	public void close() {
		for (Enumeration e = _webApps.elements(); e.hasMoreElements();)
			((WebApplication) e.nextElement()).close();
		_webApps.removeAllElements();
		_formLoginSessionMgr.close();
	}

	public boolean isModified() {
		return _file.lastModified() != _modified;
	}

	/**
	 * The application with the longest path that serves the URI; null when none does.
	 */
	public WebApplication checkWebApp(WebApplication webApp, String uri) {
		WebApplication found = null;
		for (Enumeration e = _webApps.elements(); e.hasMoreElements();) {
			WebApplication wa = (WebApplication) e.nextElement();
			String path = wa.getContextPath();
			// A prefix must end at a path segment: with applications at /app and /app/x, /app/x/y
			// picks /app/x, /app/y picks /app, and /apps picks none.
			if ((uri.equals(path) || uri.startsWith(path + "/")) && (found == null || path.length() > found.getContextPath().length()))
				found = wa;
		}
		return found;
	}

	public boolean Authenticate(String user, String password, String authDB) {
		return _runner.getNSServletServer().checkPassword(user, password, authDB);
	}

	public IWSHttpSessionManager getFormLoginSessionManager() {
		return _formLoginSessionMgr;
	}

	/**
	 * The settings: getString and getInt give the text of the element at an XPath.
	 */
	public VirtualServer getConfig() {
		return this;
	}

	public String getString(String path, String defaultValue) {
		try {
			// The XPath string value of a missing node is empty, so a missing or blank element and
			// any evaluation error all give the default.
			String value = XPathFactory.newInstance().newXPath().evaluate(path, _doc).trim();
			return value.length() == 0 ? defaultValue : value;
		} catch (Exception e) {
			return defaultValue;
		}
	}

	public int getInt(String path, int defaultValue) {
		// Text that is not a whole number makes parseInt throw NumberFormatException, which is not
		// caught here.
		return Integer.parseInt(getString(path, Integer.toString(defaultValue)));
	}
}
