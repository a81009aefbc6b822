package com.meltatra.server.http.servlet;

/**
 * The web server that loads the engine, as the engine sees it.
 */
public interface NSServletServer {
	String getClassCacheDir();

	String getDocRoot(String host, String ip);

	void markServletURI(String uri, String host, String ip, boolean selfInitialized, Object servletObj);

	/** 1 on success. */
	int markRegexpURI(String regexp);

	Object findServletObj(String uri, String host, String ip);

	boolean checkPassword(String user, String password, String authDB);
}
