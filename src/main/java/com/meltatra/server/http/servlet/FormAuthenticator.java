/*
 * Checks each request to a web application under form-based login. Authenticate lets the login and
 * error pages through, and sends any URI ending in /j_security_check to the credential check.
 * Every other request is tested for a principal kept in a separate login session, found through
 * its own cookie. A GET that needs a login is saved in that session before the browser is sent to
 * the login page. After a good login the old login session is invalidated, and a fresh one holding
 * an NSPrincipal is created. The browser is then sent to the saved URI, or to the context root if
 * none was saved.
 */
package com.meltatra.server.http.servlet;

import com.meltatra.server.http.session.IWSHttpSessionManager;
import com.meltatra.server.http.util.LogUtil;
import com.meltatra.server.http.util.ResUtil;

import java.io.IOException;

import javax.servlet.http.Cookie;
import javax.servlet.http.HttpServletResponse;
import javax.servlet.http.HttpSession;

public class FormAuthenticator {
	/**
	 * Holds a path relative to the context and, once set through setFormLoginPage, always starts
	 * with "/"; _contextPath is put in front of it both for matching and for redirects.
	 */
	String _formLoginPage;

	String _formErrorPage;

	private VirtualServer _vs;

	private WebApplication _webapp;

	private String _contextPath;

	/**
	 * Login sessions live in this manager and are found only through the _cookieName cookie, not
	 * through the application's own session.
	 */
	private IWSHttpSessionManager _smgr;

	private String _cookieName;

	/**
	 * Seconds of inactivity before a login session expires; the default of 600 is ten minutes.
	 */
	private int _sessionTimeout;

	private static ResUtil _res = ResUtil.getDefaultResUtil();

	public static final String FORMLOGIN_SERVLET_NAME = "/j_security_check";

	public static final String FORMLOGIN_USERNAME_FIELD = "j_username";

	public static final String FORMLOGIN_PASSWORD_FIELD = "j_password";

	public static final String FORMLOGIN_PRINCIPAL_KEY = "com.meltatra.server.http.servlet.LOGIN";

	public static final String FORMLOGIN_SAVEDREQUEST_KEY = "com.meltatra.server.http.servlet.SAVED_REQ";

	public static final String FORMLOGIN_COOKIE_NAME = "iwsformloginid";

	public static final int FORMLOGIN_SESSION_TIMEOUT = 600;

	public FormAuthenticator(WebApplication webapp) {
		_webapp = webapp;
		_vs = webapp.getVS();
		_contextPath = webapp.getContextPath();
		_smgr = _vs.getFormLoginSessionManager();
		_cookieName = _vs.getConfig().getString("/vs/form-login-session/cookie-name", FORMLOGIN_COOKIE_NAME);
		_sessionTimeout = _vs.getConfig().getInt("/vs/form-login-session/timeOut", FORMLOGIN_SESSION_TIMEOUT);
	}

	// Returns:
	// REQ_ABORTED: Authentication Failed
	// REQ_NOACTION: Notification to continue the processing of the filter chain

	int Authenticate(NSHttpServletRequest req, NSHttpServletResponse resp, NSServletSession servletSession) {

		String requestURI = req._getRequestURI();
		// Any URI ending in /j_security_check is treated as the login form submission, whatever
		// prefix it has. The result is REQ_PROCEED after a redirect and REQ_ABORTED on failure.
		if (requestURI.endsWith(FORMLOGIN_SERVLET_NAME))
			return jSecurityCheck(req, resp, servletSession);

		// Requires an exact match, so with context "/shop" and login page "/login.jsp" only
		// "/shop/login.jsp" passes; both pages must be reachable without a principal, or the
		// redirect to them would be checked again.
		if (requestURI.equals(new StringBuffer(String.valueOf(_contextPath)).append(_formLoginPage).toString())
				|| requestURI.equals(new StringBuffer(String.valueOf(_contextPath)).append(_formErrorPage).toString()))
			return NSServletRunner.REQ_NOACTION;
		NSPrincipal prncp = getUserPrincipal(req);
		// With no principal and no login required, Authorize checks the rules for "anyone".
		String user = "anyone";
		String method = req.getMethod();
		if (prncp == null) {
			if (LogUtil.enableTrace)
				LogUtil.TRACE(5, "Principal not found");
			if (servletSession.isAuthRequired(requestURI, method)) {
				if (LogUtil.enableTrace)
					LogUtil.TRACE(5, new StringBuffer("Authorization required for ").append(requestURI).append(", redirecting to login page").toString());
				// This redirects to the login page and returns REQ_PROCEED, or REQ_ABORTED if the redirect fails.
				return saveRequestAndLogin(req, resp);
			}
			if (LogUtil.enableTrace)
				LogUtil.TRACE(5, new StringBuffer("Authorization not required for ").append(requestURI).toString());
		} else {
			user = prncp.getName();
		}
		boolean authorized = servletSession.Authorize(user, requestURI, method);
		if (!authorized) {
			if (LogUtil.enableTrace)
				LogUtil.TRACE(5, new StringBuffer("User authorization failed for ").append(requestURI).toString());
			// A failure to send the 403 is ignored; REQ_ABORTED is returned either way.
			try {
				resp._sendError(HttpServletResponse.SC_FORBIDDEN, null);
			} catch (IOException ioexc) {
			}
			return NSServletRunner.REQ_ABORTED;
		}
		if (LogUtil.enableTrace)
			LogUtil.TRACE(5, new StringBuffer("User authorization succeeded for ").append(requestURI).toString());
		return NSServletRunner.REQ_NOACTION;
	}

	HttpSession createSession(NSHttpServletRequest req, NSHttpServletResponse res) {
		// Makes a new SID on each call; the cookie path "/" sends it with requests to every path
		// on the host.
		String sid = _smgr.generateSID();
		HttpSession s = _smgr.createSession(sid, _webapp);
		if (s != null) {
			s.setMaxInactiveInterval(_sessionTimeout);
			Cookie c = new Cookie(_cookieName, sid);
			c.setPath("/");
			res._addCookie(c);
		} else {
			// The null result is handled by each caller.
			LogUtil.logFailure(_res.getProp("servlet.FormAuthenticator.msg_couldnotCreateLoginSession"));
		}
		return s;
	}

	HttpSession getSession(NSHttpServletRequest req) {
		return req.getSessionViaCookie(_cookieName, _smgr);
	}

	private NSPrincipal getUserPrincipal(NSHttpServletRequest req) {
		HttpSession s = getSession(req);
		if (s != null)
			return (NSPrincipal) s.getAttribute(FORMLOGIN_PRINCIPAL_KEY);
		else
			return null;
	}

	private int jSecurityCheck(NSHttpServletRequest req, NSHttpServletResponse res, NSServletSession servletSession) {

		if (LogUtil.enableTrace)
			LogUtil.TRACE(5, "In j_security_check servlet");
		// If the user is already logged in, the credentials are not checked again and the browser
		// goes to the context root.
		if (getUserPrincipal(req) != null) {
			if (LogUtil.enableTrace)
				LogUtil.TRACE(5, "User principal already exists in session");
			return redirectToURI(_contextPath, req, res);
		}
		String user = req.getParameter(FORMLOGIN_USERNAME_FIELD);
		String password = req.getParameter(FORMLOGIN_PASSWORD_FIELD);
		// Only the user name is tested for null or empty; the password goes to _vs.Authenticate as
		// it is, even if it is null.
		if (user == null || user.length() == 0) {
			LogUtil.logWarning(_res.getProp("servlet.FormAuthenticator.msg_userFieldEmpty"));
			return sendErrorPage(req, res);
		}
		if (!_vs.Authenticate(user, password, _webapp.getAuthDB())) {
			LogUtil.logInfo(new StringBuffer()
					.append(user)
					.append(_res.getProp("servlet.FormAuthenticator.msg_authenticationFailed"))
					.toString());
			return sendErrorPage(req, res);
		}
		if (LogUtil.enableTrace)
			LogUtil.TRACE(5, new StringBuffer()
					.append(user)
					.append(" successfully authenticated")
					.toString());
		// The browser goes to the context root unless a GET was saved before the login.
		String savedURI = _contextPath;
		HttpSession session = getSession(req);
		if (session != null) {
			String savedRequest = (String) session.getAttribute(FORMLOGIN_SAVEDREQUEST_KEY);
			if (savedRequest != null) {
				session.removeAttribute(FORMLOGIN_SAVEDREQUEST_KEY);
				savedURI = savedRequest;
			}
			// The login session used before the login is dropped, so the principal is kept only
			// under a new SID and cookie; if that session was already invalid, the exception is
			// ignored.
			try {
				session.invalidate();
			} catch (IllegalStateException e) {
			}
		}
		if (!setUserPrincipal(user, req, res)) {
			if (LogUtil.enableTrace)
				LogUtil.TRACE(5, "Unable to set principal in the session");
			// No response is sent on this path.
			return NSServletRunner.REQ_ABORTED;
		}
		// Sets the remote user for the current request too, not only in the session.
		servletSession.setRemoteUser(user);
		return redirectToURI(savedURI, req, res);
	}

	/**
	 * Returns REQ_PROCEED once the redirect is sent, REQ_ABORTED on IOException.
	 */
	private int redirectToURI(String URI, NSHttpServletRequest req, NSHttpServletResponse resp) {
		try {
			// encodeRedirectURL may add the session id to the URL.
			resp.sendRedirect(resp.encodeRedirectURL(URI));
		} catch (IOException e) {
			LogUtil.logWarning(_res.getProp("servlet.FormAuthenticator.msg_redirectUriFailed", URI));
			return NSServletRunner.REQ_ABORTED;
		}
		return NSServletRunner.REQ_PROCEED;
	}

	private int saveRequestAndLogin(NSHttpServletRequest req, NSHttpServletResponse res) {
		// Only GET requests are saved, because a request body would be lost; any other method
		// reaches the context root after login.
		if (req.getMethod().equalsIgnoreCase("GET")) {
			String requestURI = req._getRequestURI();
			String requestQS = req._getQueryString();
			if (requestQS != null)
				requestURI = new StringBuffer(requestURI).append("?").append(requestQS).toString();
			HttpSession session = getSession(req);
			// Uses the existing login session if there is one; otherwise it creates one, which
			// also sets the cookie.
			if (session == null)
				session = createSession(req, res);
			if (session != null)
				session.setAttribute(FORMLOGIN_SAVEDREQUEST_KEY, requestURI);
			else
				LogUtil.logInfo(_res.getProp("servlet.FormAuthenticator.msg_couldnotSaveRequest"));
		}
		return redirectToURI(new StringBuffer(String.valueOf(_contextPath)).append(_formLoginPage).toString(), req, res);
	}

	private int sendErrorPage(NSHttpServletRequest req, NSHttpServletResponse res) {
		return redirectToURI(new StringBuffer(String.valueOf(_contextPath)).append(_formErrorPage).toString(), req, res);
	}

	void setFormErrorPage(String formErrorPage) {
		// Adds a leading slash if needed, so "error.html" becomes "/error.html".
		if (formErrorPage.startsWith("/"))
			_formErrorPage = formErrorPage;
		else
			_formErrorPage = (new StringBuffer("/")).append(formErrorPage).toString();
		if (LogUtil.enableTrace)
			LogUtil.TRACE(7, new StringBuffer("Form error page : ").append(_formErrorPage).toString());
	}

	void setFormLoginPage(String formLoginPage) {
		if (formLoginPage.startsWith("/"))
			_formLoginPage = formLoginPage;
		else
			_formLoginPage = (new StringBuffer("/")).append(formLoginPage).toString();
		if (LogUtil.enableTrace)
			LogUtil.TRACE(7, new StringBuffer("Form login page : ").append(_formLoginPage).toString());
	}

	/**
	 * Always creates a new session rather than using an existing one; getUserPrincipal reads the
	 * principal back under FORMLOGIN_PRINCIPAL_KEY.
	 */
	private boolean setUserPrincipal(String user, NSHttpServletRequest req, NSHttpServletResponse res) {
		HttpSession session = createSession(req, res);
		if (session == null) {
			LogUtil.logInfo(_res.getProp("servlet.FormAuthenticator.msg_couldnotSetUserPrinicipal"));
			return false;
		} else {
			session.setAttribute(FORMLOGIN_PRINCIPAL_KEY, new NSPrincipal(user));
			return true;
		}
	}
}
