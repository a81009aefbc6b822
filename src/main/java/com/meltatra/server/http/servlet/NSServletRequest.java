/*
 * Answers the ServletRequest calls of one request from the server's session, keeping locally what
 * the session lacks: attributes, the parameter table and the character encoding. Parameters are
 * parsed on first use from the query string and, for a url-encoded POST, from the body;
 * NSHttpServletRequest swaps _params during a dispatch.
 */
package com.meltatra.server.http.servlet;

import java.io.BufferedReader;
import java.io.IOException;
import java.io.InputStreamReader;
import java.net.URLDecoder;
import java.nio.charset.Charset;
import java.util.Collections;
import java.util.Enumeration;
import java.util.Hashtable;
import java.util.Locale;
import java.util.Map;
import java.util.StringTokenizer;

import javax.servlet.ServletInputStream;
import javax.servlet.ServletRequest;

/**
 * The ServletRequest side of a request, read from the server's session.
 */
public abstract class NSServletRequest implements ServletRequest {
	WServletContext _context;

	NSServletSession _session;

	private Hashtable _attributes = new Hashtable();

	/** Parameter name to String[], read on first use. */
	Hashtable _params = null;

	private String _encoding = null;

	private ServletInputStream _in = null;

	NSServletRequest(WServletContext context, NSServletSession session) {
		_context = context;
		_session = session;
	}

	/**
	 * Adds the parameters of a query string or a url-encoded body.
	 */
	void parseParameters(String query, Hashtable params) {
		// Pairs split on '&' and are URL-decoded with the request encoding; a pair without '='
		// gets an empty value, so 'a=1&b&a=2' gives a=['1','2'] and b=[''].
		for (StringTokenizer t = new StringTokenizer(query == null ? "" : query, "&"); t.hasMoreTokens();) {
			String pair = t.nextToken();
			int i = pair.indexOf('=');
			String name = URLDecoder.decode(i < 0 ? pair : pair.substring(0, i), Charset.forName(getCharacterEncoding()));
			addParameter(params, name, URLDecoder.decode(i < 0 ? "" : pair.substring(i + 1), Charset.forName(getCharacterEncoding())));
		}
	}

	/**
	 * Copies into an array one longer, so repeats keep their order of arrival.
	 */
	static void addParameter(Hashtable params, String name, String value) {
		String old[] = (String[]) params.get(name);
		String values[] = new String[old == null ? 1 : old.length + 1];
		if (old != null)
			System.arraycopy(old, 0, values, 0, old.length);
		values[values.length - 1] = value;
		params.put(name, values);
	}

	Hashtable getParams() {
		if (_params == null) {
			_params = new Hashtable();
			try {
				parseParameters(_session.getQueryString(), _params);
				String type = getContentType();
				// The body is read to its end here, so after the first parameter access of a form
				// POST the input stream has nothing left; an IOException keeps what was parsed so
				// far.
				if ("POST".equals(_session.getMethod()) && type != null && type.startsWith("application/x-www-form-urlencoded")) {
					// ISO-8859-1 keeps one char per byte; parseParameters then decodes the escapes
					// with the request encoding.
					parseParameters(new String(getInputStream().readAllBytes(), "ISO-8859-1"), _params);
				}
			} catch (IOException e) {
			}
		}
		return _params;
	}

	public String getParameter(String name) {
		String values[] = getParameterValues(name);
		// The first value when a name repeats; null when absent.
		return values == null ? null : values[0];
	}

	public String[] getParameterValues(String name) { return (String[]) getParams().get(name); }
	public Enumeration getParameterNames() { return getParams().keys(); }
	public Map getParameterMap() { return Collections.unmodifiableMap(getParams()); }
	public Object getAttribute(String name) { return _attributes.get(name); }
	public Enumeration getAttributeNames() { return _attributes.keys(); }
	public void setAttribute(String name, Object value) { _attributes.put(name, value); }
	public void removeAttribute(String name) { _attributes.remove(name); }
	/**
	 * Set the encoding before the first parameter access, since the table is parsed once.
	 */
	public String getCharacterEncoding() { return _encoding == null ? "ISO-8859-1" : _encoding; }
	public void setCharacterEncoding(String encoding) { _encoding = encoding; }
	public String getContentType() { return _session.getHeader("content-type"); }
	public String getProtocol() { return _session.getProtocol(); }
	public String getScheme() { return "http"; }
	public String getServerName() { return _session.getServerName(); }
	public int getServerPort() { return _session.getServerPort(); }
	public String getRemoteAddr() { return _session.getRemoteAddr(); }
	public String getRemoteHost() { return _session.getRemoteAddr(); }
	public Locale getLocale() { return Locale.getDefault(); }
	public Enumeration getLocales() { return Collections.enumeration(Collections.singleton(getLocale())); }
	public boolean isSecure() { return false; }
	public String getRealPath(String path) { return _context.getRealPath(path); }
	public BufferedReader getReader() throws IOException { return new BufferedReader(new InputStreamReader(getInputStream(), getCharacterEncoding())); }

	public int getContentLength() {
		String length = _session.getHeader("content-length");
		// A non-numeric length throws NumberFormatException.
		return length == null ? -1 : Integer.parseInt(length);
	}

	public ServletInputStream getInputStream() {
		// Made once; each read goes to the session's input stream.
		if (_in == null)
			_in = new ServletInputStream() {
				public int read() throws IOException {
					return _session.getInputStream().read();
				}

				public int read(byte buf[], int off, int len) throws IOException {
					return _session.getInputStream().read(buf, off, len);
				}
			};
		return _in;
	}

	public void closeInputStream() throws IOException {
		_session.getInputStream().close();
	}
}
