/*
 * Stand-in for the native web server that loads the servlet engine: an HTTP server on 127.0.0.1
 * that hands requests to the engine. Settings: config/host.properties under the root.
 */
package webserver;

import com.meltatra.server.http.servlet.NSHttpServletRequest;
import com.meltatra.server.http.servlet.NSHttpServletResponse;
import com.meltatra.server.http.servlet.NSServletRunner;
import com.meltatra.server.http.servlet.NSServletServer;
import com.meltatra.server.http.servlet.NSServletSession;
import com.meltatra.server.http.servlet.WebApplication;

import com.sun.net.httpserver.HttpExchange;
import com.sun.net.httpserver.HttpHandler;
import com.sun.net.httpserver.HttpServer;

import java.io.ByteArrayOutputStream;
import java.io.File;
import java.io.FileInputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.net.InetSocketAddress;
import java.net.URLConnection;
import java.nio.file.Files;
import java.util.Arrays;
import java.util.Collections;
import java.util.Enumeration;
import java.util.Hashtable;
import java.util.Properties;
import java.util.concurrent.Executors;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

public class WebServer implements NSServletServer, HttpHandler {
	private static final Object NO_OBJECT = new Object();

	private File _root;

	private Properties _settings = new Properties();

	private HttpServer _http;

	NSServletRunner _runner;

	private Hashtable _marks = new Hashtable();

	private Hashtable _expressions = new Hashtable();

	public static void main(String args[]) throws Exception {
		final WebServer server = new WebServer(new File(args.length > 0 ? args[0] : "."));
		Runtime.getRuntime().addShutdownHook(new Thread() {
			public void run() {
				server.stop();
			}
		});
		System.out.println("Listening on http://127.0.0.1:" + server.getPort() + "/");
	}

	public WebServer(File root) throws IOException {
		_root = root.getAbsoluteFile();
		InputStream in = new FileInputStream(new File(_root, "config/host.properties"));
		_settings.load(in);
		in.close();
		System.setProperty("nes.config.dir", new File(_root, "config").getPath());
		_http = HttpServer.create(new InetSocketAddress("127.0.0.1", Integer.parseInt(_settings.getProperty("port", "0"))), 0);
		_http.createContext("/", this);
		_http.setExecutor(Executors.newCachedThreadPool());
		_runner = new NSServletRunner(this);
		_runner.VSInit(1, _settings.getProperty("vs", "vs1"), 0);
		_http.start();
	}

	public int getPort() {
		return _http.getAddress().getPort();
	}

	public void stop() {
		_http.stop(0);
		_runner.shutdown();
	}

	private String setting(String key, String defaultValue) {
		return new File(_root, _settings.getProperty(key, defaultValue)).getPath();
	}

	/** The value of the longest "kind.PREFIX" setting that starts the URI. */
	private String byPrefix(String kind, String uri) {
		String found = null, value = null;
		for (Enumeration e = _settings.propertyNames(); e.hasMoreElements();) {
			String key = (String) e.nextElement();
			if (key.startsWith(kind) && uri.startsWith(key.substring(kind.length())) && (found == null || key.length() > found.length())) {
				found = key;
				value = _settings.getProperty(key);
			}
		}
		return value;
	}

	public String getClassCacheDir() { return setting("classcache", "cache"); }
	public String getDocRoot(String host, String ip) { return setting("docroot", "docs"); }
	public Object findServletObj(String uri, String host, String ip) { return _marks.get(uri) == NO_OBJECT ? null : _marks.get(uri); }

	public void markServletURI(String uri, String host, String ip, boolean selfInitialized, Object servletObj) {
		_marks.put(uri, servletObj == null ? NO_OBJECT : servletObj);
	}

	public int markRegexpURI(String regexp) {
		try {
			_expressions.put(regexp, Pattern.compile(regexp.substring(1)));
			return 1;
		} catch (RuntimeException e) {
			return 0;
		}
	}

	public boolean checkPassword(String user, String password, String authDB) {
		return password != null && password.equals(_settings.getProperty("user." + authDB + "." + user));
	}

	public void handle(HttpExchange ex) throws IOException {
		try {
			synchronized (this) {
				if (_runner.VSIsModified(1) == 0) {
					_runner.VSClose(1);
					_runner.VSInit(1, _settings.getProperty("vs", "vs1"), 0);
				}
			}
			Session s = new Session(ex);
			int rc = route(s, ex.getRequestURI().getPath());
			int status = s._status != 0 ? s._status : rc == NSServletRunner.REQ_ABORTED ? 500 : 200;
			byte body[] = s._errorBody != null ? s._errorBody.getBytes("ISO-8859-1") : s._body.toByteArray();
			ex.sendResponseHeaders(status, body.length == 0 ? -1 : body.length);
			ex.getResponseBody().write(body);
		} catch (Exception e) {
			e.printStackTrace();
			ex.sendResponseHeaders(500, -1);
		} finally {
			ex.close();
		}
	}

	private int route(Session s, String uri) throws IOException {
		WebApplication webApp = null;
		for (Enumeration e = _marks.keys(); e.hasMoreElements();) {
			String key = (String) e.nextElement();
			if (_marks.get(key) instanceof WebApplication && (uri.equals(key) || uri.startsWith(key + "/"))
					&& (webApp == null || key.length() > webApp.getContextPath().length()))
				webApp = (WebApplication) _marks.get(key);
		}
		if (webApp != null) {
			int rc = _runner.ServiceWebApp(uri, null, s, webApp, 0);
			return rc != NSServletRunner.REQ_NOACTION ? rc : s.sendFile(new File(webApp.getRealPath(uri.substring(webApp.getContextPath().length()))));
		}
		File file = new File(getDocRoot(null, null), uri);
		if (uri.endsWith(".shtml") && file.isFile())
			return ssi(s, uri, new String(Files.readAllBytes(file.toPath()), "ISO-8859-1"));
		if (_marks.containsKey(uri))
			return _runner.Service(uri, uri, s, findServletObj(uri, null, null), null);
		for (Enumeration e = _expressions.elements(); e.hasMoreElements();)
			if (((Pattern) e.nextElement()).matcher(uri).matches())
				return _runner.Service(uri, uri, s, null, uri);
		String ext = uri.substring(uri.lastIndexOf('.') + 1);
		if (uri.lastIndexOf('.') > uri.lastIndexOf('/') && Arrays.asList(NSServletRunner.servletExts).contains(ext))
			s._objectType = NSServletRunner.servletObjectType;
		else if (ext.equals("jsp"))
			s._objectType = NSServletRunner.jspObjectType;
		else if (ext.equals("jsp092"))
			s._objectType = NSServletRunner.jspObjectType092;
		else if (uri.startsWith("/servlet/") && uri.length() > 9) {
			int end = uri.indexOf('/', 9) < 0 ? uri.length() : uri.indexOf('/', 9);
			s._objectType = NSServletRunner.servletObjectType;
			s._variables.put("sjava_className", uri.substring(9, end));
			s._variables.put("sjava_scriptName", uri.substring(0, end));
			s._variables.put("sjava_dir_base", setting("servletdir", "servlets"));
			if (end < uri.length())
				s._variables.put("sjava_pathInfo", uri.substring(end));
		} else
			return s.sendFile(file);
		s._requestPath = file.getPath();
		return _runner.Service(uri, uri, s, null, null);
	}

	private static String attribute(String tag, String name) {
		Matcher m = Pattern.compile(name + "\\s*=\\s*\"([^\"]*)\"").matcher(tag);
		return m.find() ? m.group(1) : null;
	}

	private int ssi(Session s, String uri, String page) throws IOException {
		Matcher m = Pattern.compile("<servlet\\b([^>]*)>(.*?)</servlet>", Pattern.DOTALL | Pattern.CASE_INSENSITIVE).matcher(page);
		StringBuffer out = new StringBuffer();
		while (m.find()) {
			Session tag = new Session(s._exchange);
			tag._ssi = new Properties();
			Matcher p = Pattern.compile("<param\\b([^>]*)>", Pattern.CASE_INSENSITIVE).matcher(m.group(2));
			while (p.find())
				tag._ssi.put(attribute(p.group(1), "name"), attribute(p.group(1), "value"));
			tag._ssiTag = m.group(1);
			_runner.Service(uri, uri, tag, null, null);
			m.appendReplacement(out, Matcher.quoteReplacement(tag._body.toString("ISO-8859-1")));
		}
		m.appendTail(out);
		s._body.write(out.toString().getBytes("ISO-8859-1"));
		return NSServletRunner.REQ_PROCEED;
	}

	class Session implements NSServletSession {
		HttpExchange _exchange;

		String _scriptName, _pathInfo, _remoteUser, _objectType, _requestPath, _ssiTag, _errorBody;

		Properties _ssi = null;

		Hashtable _variables = new Hashtable();

		NSHttpServletRequest _req;

		NSHttpServletResponse _resp;

		int _status = 0;

		boolean _error = false, _started = false;

		ByteArrayOutputStream _body = new ByteArrayOutputStream();

		Session(HttpExchange exchange) {
			_exchange = exchange;
			_scriptName = exchange.getRequestURI().getPath();
		}

		int sendFile(File file) throws IOException {
			if (!file.isFile()) {
				_status = 404;
				return NSServletRunner.REQ_ABORTED;
			}
			setHeader("Content-Type", URLConnection.guessContentTypeFromName(file.getName()));
			Files.copy(file.toPath(), _body);
			return NSServletRunner.REQ_PROCEED;
		}

		public String getMethod() { return _exchange.getRequestMethod(); }
		public String getRequestURI() { return _exchange.getRequestURI().getPath(); }
		public String getQueryString() { return _exchange.getRequestURI().getRawQuery(); }
		public String getProtocol() { return _exchange.getProtocol(); }
		public String getHeader(String name) { return _exchange.getRequestHeaders().getFirst(name); }
		public Enumeration getHeaderNames() { return Collections.enumeration(_exchange.getRequestHeaders().keySet()); }
		public InputStream getInputStream() { return _exchange.getRequestBody(); }
		public String getRemoteAddr() { return _exchange.getRemoteAddress().getAddress().getHostAddress(); }
		public String getServerName() { return _exchange.getLocalAddress().getHostString(); }
		public int getServerPort() { return _exchange.getLocalAddress().getPort(); }
		public String getScriptName() { return _scriptName; }
		public void setScriptName(String scriptName) { _scriptName = scriptName; }
		public String getPathInfo() { return _pathInfo; }
		public void setPathInfo(String pathInfo) { _pathInfo = pathInfo; }
		public String getRemoteUser() { return _remoteUser; }
		public void setRemoteUser(String user) { _remoteUser = user; }
		public String getRequestPath() { return _requestPath; }
		public String getObjectType() { return _objectType; }
		public String getRequestVariable(String name) { return (String) _variables.get(name); }
		public boolean isSSI() { return _ssi != null; }
		public String getSSIServletName() { return attribute(_ssiTag, "name"); }
		public String getSSIServletCode() { return attribute(_ssiTag, "code"); }
		public String getSSIServletCodebase() { return attribute(_ssiTag, "codebase"); }
		public Properties getSSIServletInitProperties() { return _ssi; }
		public NSHttpServletRequest getHttpServletRequest() { return _req; }
		public void setHttpServletRequest(NSHttpServletRequest req) { _req = req; }
		public NSHttpServletResponse getHttpServletResponse() { return _resp; }
		public void setHttpServletResponse(NSHttpServletResponse resp) { _resp = resp; }
		public int getResponseStatus() { return _status; }
		public void setResponseStatus(int status, String reason) { _status = status; }
		public boolean getResponseError() { return _error; }
		public void setResponseError(boolean error) { _error = error; }
		public String getResponseHeader(String name) { return _exchange.getResponseHeaders().getFirst(name); }
		public void addHeader(String name, String value) { _exchange.getResponseHeaders().add(name, value); }
		public void setHeader(String name, String value) { _exchange.getResponseHeaders().set(name, value); }
		public void startResponse() { _started = true; }
		public OutputStream getOutputStream() { return _body; }
		public boolean ostream_wasFlushed() { return _started; }

		public void setResponseStatus(int status, String reason, String body) {
			_status = status;
			_errorBody = body;
		}

		public String getServerOption(String name) {
			String value = byPrefix("option.", getRequestURI());
			for (String option : value == null ? new String[0] : value.split(","))
				if (option.startsWith(name + "="))
					return option.substring(name.length() + 1);
			return null;
		}

		private String[] allowed(String uri) {
			String acl = byPrefix("acl.", uri);
			return acl == null ? new String[] { "anyone" } : acl.split(",");
		}

		public boolean isAuthRequired(String uri, String method) {
			return !Arrays.asList(allowed(uri)).contains("anyone");
		}

		/** An allowed user becomes the request's remote user. */
		public boolean Authorize(String user, String uri, String method) {
			if (!Arrays.asList(allowed(uri)).contains(user))
				return Arrays.asList(allowed(uri)).contains("anyone");
			_remoteUser = user.equals("anyone") ? null : user;
			return true;
		}

		public void invalidate() {
			_req = null;
			_resp = null;
		}
	}
}
