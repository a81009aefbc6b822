/*
 * Keeps sessions in a Hashtable by id, each with attributes and a timeout taken from timeOut when
 * the session is created. getSession marks a session as accessed. A daemon reaper thread started
 * by startReaper invalidates sessions that have been idle past their timeout. close stops the
 * reaper and drops every session.
 */
package com.meltatra.server.http.session;

import com.meltatra.server.http.servlet.WebApplication;

import java.security.SecureRandom;
import java.util.Enumeration;
import java.util.Hashtable;
import java.util.Properties;

import javax.servlet.ServletContext;
import javax.servlet.http.HttpSession;
import javax.servlet.http.HttpSessionContext;

/**
 * Sessions in memory. Arguments: timeOut, a new session's max inactive interval in seconds
 * (default 1800), and reapInterval, the seconds between two looks of the reaper (default 60).
 */
public class IWSSessionManager implements IWSHttpSessionManager {
	private Hashtable _sessions = new Hashtable();

	private int _timeOut;

	private Thread _reaper;

	private SecureRandom _random = new SecureRandom();

	public void init(Properties args) {
		// A value that is not a whole number throws NumberFormatException.
		_timeOut = Integer.parseInt(args.getProperty("timeOut", "1800"));
	}

	public void startReaper(Properties args) {
		final long interval = Long.parseLong(args.getProperty("reapInterval", "60")) * 1000;
		_reaper = new Thread("session reaper") {
			public void run() {
				try {
					while (!isInterrupted()) {
						sleep(interval);
						reap();
					}
				} catch (InterruptedException e) {
				}
			}
		};
		// As a daemon, the thread doesn't keep the JVM alive; an interrupt from close ends the
		// loop, usually by waking the sleep.
		_reaper.setDaemon(true);
		_reaper.start();
	}

	void reap() {
		long now = System.currentTimeMillis();
		for (Enumeration e = _sessions.elements(); e.hasMoreElements();) {
			Session s = (Session) e.nextElement();
			// A negative interval never expires. Example: with an interval of 3 s and the last
			// access 4000 ms ago, 4000 > 3000, so the session is invalidated.
			if (s._maxInactive >= 0 && now - s._accessed > s._maxInactive * 1000L)
				s.invalidate();
		}
	}

	public String generateSID() {
		// The mask clears the sign bit, so the random part is non-negative; both parts drop
		// leading zeros, so ids vary in length.
		return Long.toHexString(_random.nextLong() & Long.MAX_VALUE) + Long.toHexString(System.currentTimeMillis());
	}

	public HttpSession createSession(String sid, WebApplication webApp) {
		Session s = new Session(sid, webApp);
		// An existing session with the same id is replaced in the table.
		_sessions.put(sid, s);
		return s;
	}

	public HttpSession getSession(String sid) {
		Session s = (Session) _sessions.get(sid);
		if (s != null) {
			// Lookups count as access, so idle time runs from the last getSession, and a session
			// found again is no longer new.
			s._accessed = System.currentTimeMillis();
			s._new = false;
		}
		return s;
	}

	public void close() {
		if (_reaper != null)
			_reaper.interrupt();
		_sessions.clear();
	}

	class Session implements HttpSession {
		private Hashtable _attributes = new Hashtable();

		private String _id;

		private WebApplication _webApp;

		private long _created = System.currentTimeMillis();

		long _accessed = _created;

		/**
		 * Read from the manager when the session is made; a later setMaxInactiveInterval changes
		 * only this session.
		 */
		int _maxInactive = _timeOut;

		boolean _new = true;

		private boolean _valid = true;

		Session(String id, WebApplication webApp) {
			_id = id;
			_webApp = webApp;
		}

		public long getCreationTime() { return _created; }
		public String getId() { return _id; }
		public long getLastAccessedTime() { return _accessed; }
		public ServletContext getServletContext() { return _webApp; }
		public void setMaxInactiveInterval(int seconds) { _maxInactive = seconds; }
		public int getMaxInactiveInterval() { return _maxInactive; }
		public HttpSessionContext getSessionContext() { return null; }
		public Object getAttribute(String name) { return _attributes.get(name); }
		public Object getValue(String name) { return getAttribute(name); }
		public Enumeration getAttributeNames() { return _attributes.keys(); }
		public String[] getValueNames() { return (String[]) _attributes.keySet().toArray(new String[0]); }
		public void setAttribute(String name, Object value) { _attributes.put(name, value); }
		public void putValue(String name, Object value) { setAttribute(name, value); }
		public void removeAttribute(String name) { _attributes.remove(name); }
		public void removeValue(String name) { removeAttribute(name); }
		public boolean isNew() { return _new; }

		public void invalidate() {
			// A second invalidate throws IllegalStateException carrying the id.
			if (!_valid)
				throw new IllegalStateException(_id);
			_valid = false;
			_sessions.remove(_id);
		}
	}
}
