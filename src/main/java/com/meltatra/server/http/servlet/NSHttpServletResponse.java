/*
 * Adds headers, status and cookies to the buffered response, all written straight to the session
 * while the body stays in the parent's buffer. The constructor registers the response with the
 * session, through which the request's getSession reaches _addCookie. URLs are returned unchanged,
 * as sessions are tracked by cookie.
 */
package com.meltatra.server.http.servlet;

import java.io.IOException;
import java.text.SimpleDateFormat;
import java.util.Date;
import java.util.Locale;
import java.util.TimeZone;

import javax.servlet.http.Cookie;
import javax.servlet.http.HttpServletResponse;

/**
 * A response. It registers with its session.
 */
public class NSHttpServletResponse extends NSServletResponse implements HttpServletResponse {
	public NSHttpServletResponse(WServletContext context, NSServletSession session) {
		super(session);
		session.setHttpServletResponse(this);
	}

	public void _addCookie(Cookie c) {
		// Written as one Set-Cookie header, e.g. 'sid=abc; Path=/app'; a negative max age, the
		// Cookie default, leaves Max-Age out.
		StringBuffer sb = new StringBuffer(c.getName()).append('=').append(c.getValue());
		if (c.getPath() != null)
			sb.append("; Path=").append(c.getPath());
		if (c.getMaxAge() >= 0)
			sb.append("; Max-Age=").append(c.getMaxAge());
		_session.addHeader("Set-Cookie", sb.toString());
	}

	/**
	 * Ends the response with the status: what wasn't flushed is dropped.
	 */
	public void _sendError(int status, String msg) throws IOException {
		// Only the status, message and error flag go to the session; no body is written here.
		clearOutputStream();
		_session.setResponseStatus(status, msg);
		_session.setResponseError(true);
	}

	public void sendRedirect(String location) throws IOException {
		// The unflushed body is dropped and a 302 is set with Location exactly as given.
		clearOutputStream();
		setStatus(SC_MOVED_TEMPORARILY);
		setHeader("Location", location);
	}

	private static String formatDate(long date) {
		// A formatter is made per call, so concurrent callers share no SimpleDateFormat state;
		// dates come out in GMT with US day and month names.
		SimpleDateFormat f = new SimpleDateFormat("EEE, dd MMM yyyy HH:mm:ss 'GMT'", Locale.US);
		f.setTimeZone(TimeZone.getTimeZone("GMT"));
		return f.format(new Date(date));
	}

	public void addCookie(Cookie c) { _addCookie(c); }
	public boolean containsHeader(String name) { return _session.getResponseHeader(name) != null; }
	public String encodeURL(String url) { return url; }
	public String encodeRedirectURL(String url) { return url; }
	public String encodeUrl(String url) { return url; }
	public String encodeRedirectUrl(String url) { return url; }
	public void sendError(int status, String msg) throws IOException { _sendError(status, msg); }
	public void sendError(int status) throws IOException { _sendError(status, null); }
	public void setDateHeader(String name, long date) { setHeader(name, formatDate(date)); }
	public void addDateHeader(String name, long date) { addHeader(name, formatDate(date)); }
	public void setHeader(String name, String value) { _session.setHeader(name, value); }
	public void addHeader(String name, String value) { _session.addHeader(name, value); }
	public void setIntHeader(String name, int value) { setHeader(name, Integer.toString(value)); }
	public void addIntHeader(String name, int value) { addHeader(name, Integer.toString(value)); }
	public void setStatus(int status) { _session.setResponseStatus(status, null); }
	public void setStatus(int status, String msg) { _session.setResponseStatus(status, msg); }
}
