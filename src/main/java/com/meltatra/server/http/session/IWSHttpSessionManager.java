/*
 * Creates, looks up and ends HTTP sessions by id for web applications; init takes the settings and
 * startReaper starts expiry.
 */
package com.meltatra.server.http.session;

import com.meltatra.server.http.servlet.WebApplication;

import java.util.Properties;

import javax.servlet.http.HttpSession;

public interface IWSHttpSessionManager {
	void init(Properties args) throws Exception;

	void startReaper(Properties args);

	String generateSID();

	HttpSession createSession(String sid, WebApplication webApp);

	/**
	 * The live session with this id, or null.
	 */
	HttpSession getSession(String sid);

	void close();
}
