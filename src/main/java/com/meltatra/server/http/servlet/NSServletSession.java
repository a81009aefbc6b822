/*
 * Gives the engine one HTTP request and the response to it: the request line, headers, body and
 * client data; the settings the server holds for the URI, such as options, object type and
 * server-side include parameters; access checks; and the response status, headers and output. The
 * engine keeps its servlet request and response objects in the session. It also sets the script
 * name, path info and remote user as it maps and authenticates the request.
 */
package com.meltatra.server.http.servlet;

import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.util.Enumeration;
import java.util.Properties;

/**
 * The server's side of one request and its response.
 */
public interface NSServletSession {
	String getMethod();

	String getRequestURI();

	String getQueryString();

	String getProtocol();

	String getHeader(String name);

	Enumeration getHeaderNames();

	InputStream getInputStream();

	String getRemoteAddr();

	String getServerName();

	int getServerPort();

	String getScriptName();

	void setScriptName(String scriptName);

	String getPathInfo();

	void setPathInfo(String pathInfo);

	String getRemoteUser();

	void setRemoteUser(String user);

	/** The file the URI names under the document root, or null. */
	String getRequestPath();

	String getObjectType();

	String getServerOption(String name);

	String getRequestVariable(String name);

	boolean isSSI();

	String getSSIServletName();

	String getSSIServletCode();

	String getSSIServletCodebase();

	Properties getSSIServletInitProperties();

	boolean isAuthRequired(String uri, String method);

	boolean Authorize(String user, String uri, String method);

	/**
	 * Null until the first service of this request stores one; WebApplication.service tests this
	 * to tell a first request from a forward or include.
	 */
	NSHttpServletRequest getHttpServletRequest();

	void setHttpServletRequest(NSHttpServletRequest req);

	NSHttpServletResponse getHttpServletResponse();

	void setHttpServletResponse(NSHttpServletResponse resp);

	int getResponseStatus();

	void setResponseStatus(int status, String reason);

	void setResponseStatus(int status, String reason, String body);

	boolean getResponseError();

	void setResponseError(boolean error);

	String getResponseHeader(String name);

	void addHeader(String name, String value);

	void setHeader(String name, String value);

	/** Commits the status and headers. */
	void startResponse() throws IOException;

	OutputStream getOutputStream();

	boolean ostream_wasFlushed();

	void invalidate();
}
