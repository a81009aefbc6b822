/*
 * Wraps a user name as a Principal for getUserPrincipal.
 */
package com.meltatra.server.http.servlet;

import java.security.Principal;

/**
 * A user who logged in.
 */
public class NSPrincipal implements Principal {
	private String _name;

	public NSPrincipal(String name) {
		_name = name;
	}

	public String getName() {
		return _name;
	}
}
