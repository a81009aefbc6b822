/*
 * Routes servlet and JSP requests for the server and runs them. The constructor must run first: it
 * reads the configuration through NSServletAdmin, builds one NSServletContext per configured
 * context, marks alias URIs on the server and preloads load-on-startup servlets. Service finds or
 * loads an NSServletEntity, then marks its script name on the server so later calls can pass the
 * entity in directly. It then hands the servlet to invokeServletService, which runs it and sends
 * failures through serviceException and setExceptionStatus, with servicePostProcess closing the
 * streams. The servlet, context, session-manager and virtual-server tables are static, so every
 * runner instance shares them.
 */
package com.meltatra.server.http.servlet;

import com.meltatra.server.http.session.IWSHttpSessionManager;
import com.meltatra.server.http.util.LogUtil;
import com.meltatra.server.http.util.MonUtil;
import com.meltatra.server.http.util.ResUtil;

import java.io.File;
import java.io.IOException;
import java.util.Enumeration;
import java.util.Hashtable;
import java.util.Properties;
import java.util.Vector;

import javax.servlet.RequestDispatcher;
import javax.servlet.Servlet;
import javax.servlet.ServletException;
import javax.servlet.SingleThreadModel;
import javax.servlet.UnavailableException;
import javax.servlet.http.HttpServletResponse;

public class NSServletRunner
{

	/**
	 * Service compares these against the session's object type; jspObjectType is matched as a
	 * prefix, so jspObjectType092 also passes that check.
	 */
	public static final String servletObjectType = "magnus-internal/servlet";

	public static final String jspObjectType = "magnus-internal/jsp";

	public static final String jspObjectType092 = "magnus-internal/jsp092";

	public static final String contextSessionName = "NSContextSession1.0";

	public static int maxRequestDispatcherRecursionDepth = 10;

	/**
	 * Keyed by servlet name, or by script name for servlets that Service loads from a file path,
	 * because loadServlet stores entities under the name it is given.
	 */
	private static Hashtable _servletsByName = new Hashtable();

	/**
	 * Static and assigned by each construction, so a newer runner replaces the server for all
	 * instances.
	 */
	private static NSServletServer _server = null;

	/**
	 * The context named "global"; SSI and path-based servlets use it by default, and findContext
	 * falls back to it. Stays null if no context has that name.
	 */
	private NSServletContext _context = null;

	private static ResUtil _res = ResUtil.getDefaultResUtil();

	private static NSServletAdmin _admin;

	public static final String defaultSessionManagerClassname = "com.meltatra.server.http.session.IWSSessionManager";

	/**
	 * Result codes returned by Service, invokeServletService and the VS methods; 0 means proceed
	 * and every other code is negative.
	 */
	public static final int REQ_PROCEED = 0;

	public static final int REQ_ABORTED = -1;

	public static final int REQ_NOACTION = -2;

	public static final int REQ_EXIT = -3;

	public static final int REQ_RESTART = -4;

	public static final int REQ_TOOBUSY = -5;

	public static final String servletExts[] =
	{ "class", "jar", "zip", "war" };

	/**
	 * Name of the server option that Service reads to pick a configured servlet by name.
	 */
	public static final String servletOptionString = "servlet";

	private static Hashtable _contexts = new Hashtable();

	/**
	 * One session manager per class name, so contexts that name the same class share one instance;
	 * shutdown closes each of them.
	 */
	private static Hashtable _sessionMgrs = new Hashtable();

	public static CustomLogger _jspLogger;

	// Set when the servlet configuration can't be read; the default context is then disabled.
	private boolean disableDefaultContext = false;

	/**
	 * Keyed by Long virtual-server id; created on the first VSInit and set back to null by
	 * VSCloseAll.
	 */
	private static Hashtable vsTable;


	public NSServletRunner(NSServletServer server)
	{
		_server = server;
		IWSJavaC.init();
		JSPCompiler.init(server.getClassCacheDir());

		_jspLogger = new CustomLogger();
		_admin = new NSServletAdmin(null);
		try
		{
			// If the configuration can't be read, the constructor returns here, so no contexts,
			// aliases or startup servlets are set up.
			_admin.read();
		}
		catch (Exception e)
		{
			LogUtil.logWarning(_res.getProp("servlet.NSServletRunner.msg_oldStyleContextDisabled"));
			disableDefaultContext = true;
			return;
		}
		// Each context gets its session manager through loadSessionManager; without a configured
		// docroot, the server's docroot for the context's host and IP is used.
		for (Enumeration e = _admin.getAllContexts(); e.hasMoreElements();)
		{
			NSServletAdmin.ContextEntry ce = (NSServletAdmin.ContextEntry) e.nextElement();
			String cname = ce.getName();
			IWSHttpSessionManager sessionMgr = loadSessionManager(ce.getSessionManagerClassName(), ce.getSessionManagerArgs());
			NSServletContext context = new NSServletContext(cname, this, sessionMgr, ce);
			String docroot = ce.getDocRoot();
			if (docroot != null)
			{
				context.setDocRoot(docroot);
			}
			else
			{
				String host = context.getContextProperties().getHost();
				String ip = context.getContextProperties().getIPAddress();
				context.setDocRoot(server.getDocRoot(host, ip));
			}
			if (cname.equals("global"))
			{
				_context = context;
			}
			_contexts.put(cname, context);
		}
		// An alias starting with '@' is marked as a regular expression, and any result other than
		// 1 is logged as a failure. Any other alias is marked for the host and IP of its servlet's
		// context, with no entity attached.
		for (Enumeration e = _admin.getAllAliases(); e.hasMoreElements();)
		{
			NSServletAdmin.AliasEntry ae = (NSServletAdmin.AliasEntry) e.nextElement();
			String alias = ae.getAlias();
			if (alias.charAt(0) == '@')
			{
				if (server.markRegexpURI(alias) != 1)
				{
					LogUtil.logFailure(_res.getProp("servlet.NSServletRunner.msg_regexpMarkError", alias.substring(1)));
				}
			}
			else
			{
				NSServletAdmin.ContextEntry ce = _admin.getServletContext(ae.getServletName());
				String ce_host = ce.getHost();
				String ce_ip = ce.getIPAddress();
					
				server.markServletURI(ae.getAlias(), ce_host, ce_ip, true, null);
				if (LogUtil.enableTrace)
				{
					LogUtil.TRACE(
						5,
						new StringBuffer("Init (): marking uri=").append(ae.getAlias()).append(" host=").append(
							ce_host == null ? "null" : ce_host).append(" ip=").append(
							ce_ip == null ? "null" : ce_ip).toString());
				}
			}
		}
		MonUtil.setInterval(_admin.getGlobalContext().getReloadInterval());
		for (Enumeration e = _admin.getAllServlets(); e.hasMoreElements();)
		{
			NSServletAdmin.ServletEntry se = (NSServletAdmin.ServletEntry) e.nextElement();
			// An exception from update() is ignored; the load counts as a success only if a
			// wrapper exists afterwards, and only then is the entity stored under its servlet
			// name.
			if (se.getLoadOnStartup())
			{
				String contextName = se.getContext();
				NSServletContext context = (NSServletContext) _contexts.get(contextName);
				NSServletEntity servlet = loadServlet(se.getName(), context, null, null, null, 0, 0, null);
				if (servlet == null)
				{
					LogUtil.logWarning(_res.getProp("servlet.NSServletRunner.msg_exceptionLoadServletFailed", se.getName()));
					continue;
				}
				try
				{
					servlet.update();
				}
				catch (Exception re)
				{
				}

				if (servlet.getServletWrapper() == null)
				{
					LogUtil.logWarning(_res.getProp("servlet.NSServletRunner.msg_exceptionLoadServletFailed", se.getName()));
					continue;
				}
				_servletsByName.put(servlet.getServletName(), servlet);
			}
		}
	}

	/**
	 * Resolution order when no cached entity is passed: a configured servlet matched by script
	 * name and Host header, then an SSI invocation, then a servlet or JSP file found from the
	 * request path.
	 */
	public int Service(String uri, String cgiScriptName, NSServletSession session, Object servlet, String servleturi)
	{
		if (disableDefaultContext) {
			LogUtil.logWarning(_res.getProp("servlet.NSServletRunner.msg_oldStyleContextDisabled"));
			return REQ_ABORTED;
		}

		NSServletEntity servletObj = (NSServletEntity) servlet;
		NSServletContext context;
		String scriptName;
		String servletName = null;
		boolean self_initialized = true;

		if (LogUtil.enableTrace)
		{
			LogUtil.TRACE(
				5,
				new StringBuffer("Service(): uri=").append(uri).append(" cgiScriptName=").append(cgiScriptName).append(" token=").append(
					servleturi == null ? "null" : servleturi).append(" cached=").append(servletObj == null ? "false" : "true").toString());
		}
		if (servletObj == null)
		{
			// The token URI, when given, takes precedence over the CGI script name for the
			// configuration lookup.
			scriptName = servleturi == null ? cgiScriptName : servleturi;
			servletName = _admin.getServletName(scriptName, session.getHeader("host"), null);
			if (servletName != null)
			{
				context = (NSServletContext) _contexts.get(_admin.getServletContext(servletName).getName());
				servletObj = loadServlet(servletName, context, null, null, null, 0, 0, null);
			}
			else if (session.isSSI())
			{
				// handle SSI servlet invocation
				servletName = session.getSSIServletName();
				String code = session.getSSIServletCode();
				String codebase = session.getSSIServletCodebase();
				Properties initProps = session.getSSIServletInitProperties();
				context = _context;
				// An unnamed SSI servlet is cached under the script name, with the code, codebase
				// and init properties from the SSI tag.
				if (servletName == null)
				{
					servletObj = loadServlet(cgiScriptName, context, code, codebase, null, 0, 0, initProps);
				}
				else
				{
					servletObj = loadServlet(servletName, context, code, codebase, null, 0, 0, initProps);
				}
			}
			else
			{
				String objtype = session.getObjectType();
				String servletClassName = null;
				// Only the exact servlet type or a type starting with the JSP prefix is served;
				// anything else is aborted.
				if (objtype == null || (!objtype.equals(servletObjectType) && !objtype.startsWith(jspObjectType)))
				{
					LogUtil.logFailure(_res.getProp("servlet.NSServletRunner.msg_wrongObjectType"));
					return REQ_ABORTED;
				}
				servletName = session.getServerOption(servletOptionString);
				if (servletName != null)
				{
					// the init option is specified
					context = (NSServletContext) _contexts.get(_admin.getServletContext(servletName).getName());
					servletObj = loadServlet(servletName, context, null, null, null, 0, 0, null);
				}
				else
				{
					// The class name lies between the last '/' and the last '.', and only when a
					// dot follows that slash. For "/servlet/Foo.class", lastSlash is 8 and lastDot is
					// 12, giving class "Foo" and extension "class". A dot only in a directory
					// name, as in "/a.b/c", yields no class name.
					int lastSlash = cgiScriptName.lastIndexOf('/');
					int lastDot = cgiScriptName.lastIndexOf('.');
					String path = session.getRequestPath();
					File scriptObj = null;
					String servletExt = null;
					// Needs both a request path and a dot after the last slash. A missing file
					// leaves scriptObj null, so the request variables are used instead.
					if (path != null && lastDot > lastSlash)
					{
						servletClassName = cgiScriptName.substring(
							lastSlash == -1 ? 0 : lastSlash + 1,
							lastDot);
						servletExt = cgiScriptName.substring(lastDot + 1);
						File fp = new File(path);
						if (!fp.exists())
						{
							scriptObj = null;
						}
						else
						{
							scriptObj = fp;
						}
					}
					String baseDir;
					if (scriptObj == null)
					{
						// no file on disk: take class and script name from the request variables
						servletClassName = session.getRequestVariable("sjava_className");
						String pathInfo = session.getRequestVariable("sjava_pathInfo");
						cgiScriptName = session.getRequestVariable("sjava_scriptName");
						baseDir = session.getRequestVariable("sjava_dir_base");
						// This fallback works only for the plain servlet type, so a JSP whose file
						// is missing always ends in a 404 here.
						if (!objtype.equals(servletObjectType) || baseDir == null || servletClassName == null || cgiScriptName == null)
						{
							try
							{
								// The 404 is sent to the client before the method returns
								// REQ_ABORTED.
								session.setResponseStatus(HttpServletResponse.SC_NOT_FOUND, null);
								session.setResponseError(true);
								session.startResponse();
								if (path == null)
								{
									LogUtil.logWarning(_res.getProp("servlet.NSServletRunner.msg_exceptionFindClassName", uri, cgiScriptName));
								}
								else
								{
									LogUtil.logWarning(_res.getProp("servlet.NSServletRunner.msg_fileNotFound", uri, path));
								}
							}
							catch (IOException ie)
							{
								LogUtil.logFailure(_res.getProp("servlet.NSServletRunner.msg_exceptionServiceFunc", uri, ie.toString()));
							}
							return REQ_ABORTED;
						}
						else
						{
							// The path info and script name from the request variables replace the
							// session's values, and cgiScriptName now holds the new name for
							// caching below.
							if (pathInfo != null)
							{
								session.setPathInfo(pathInfo);
							}
							session.setScriptName(cgiScriptName);
						}
					}
					else
					{
						baseDir = scriptObj.getParent();
						// For an archive the file itself is the base: with path "/docs/lib.jar"
						// and extension "jar", baseDir becomes "/docs/lib.jar" rather than
						// "/docs".
						if (servletExt != null && (servletExt.equalsIgnoreCase("jar") || servletExt.equalsIgnoreCase("zip")))
						{
							baseDir = path;
						}
					}
					// An empty class name comes from a name such as "/servlet/.class", where the
					// dot directly follows the slash.
					if (servletClassName.length() == 0 || baseDir == null)
					{
						LogUtil.logWarning(_res.getProp("servlet.NSServletRunner.msg_exceptionFindClassName", uri, cgiScriptName));
						return REQ_ABORTED;
					}
					// A "context" server option must name a configured context; an unknown name
					// aborts instead of falling back to the global context.
					String context_name = session.getServerOption("context");
					if (context_name != null)
					{
						context = (NSServletContext) _contexts.get(context_name);
						if (context == null)
						{
							LogUtil.logFailure(_res.getProp("servlet.NSServletRunner.msg_exceptionFindContext", context_name));
							return REQ_ABORTED;
						}
					}
					else
					{
						context = _context;
					}
					if (objtype.equals(servletObjectType))
					{
						servletObj = loadServlet(cgiScriptName, context, servletClassName, baseDir, scriptObj, 0, 0, null);
					}
					else if (objtype.equals(jspObjectType))
					{
						// For JSP types, loadServlet receives the base directory and the class
						// cache directory in its code and codebase positions, with preProcessor 1
						// and preProcBuflen 100. Any other type with the JSP prefix, such as
						// jsp092, gets 92.
						servletObj = loadServlet(
							cgiScriptName,
							context,
							baseDir,
							_server.getClassCacheDir(),
							scriptObj,
							1,
							100,
							null);
					}
					else
					{
						servletObj = loadServlet(
							cgiScriptName,
							context,
							baseDir,
							_server.getClassCacheDir(),
							scriptObj,
							1,
							92,
							null);
					}
				}
			}
			if (servletObj == null)
			{
				LogUtil.logWarning(_res.getProp("servlet.NSServletRunner.msg_exceptionLoadServletFailed", cgiScriptName));
				return REQ_ABORTED;
			}
			String contHost = context.getContextProperties().getHost();
			String contIP = context.getContextProperties().getIPAddress();
			
			// The check and the mark share one lock, so two threads holding the same entity don't
			// both mark it. The request URI is also marked when the script name is longer than it.
			synchronized (servletObj)
			{
				if (_server.findServletObj(cgiScriptName, contHost, contIP) == null)
				{
					_server.markServletURI(cgiScriptName, contHost, contIP, self_initialized, servletObj);
				}
				if (cgiScriptName.length() > uri.length() && _server.findServletObj(uri, contHost, contIP) == null)
				{
					_server.markServletURI(uri, contHost, contIP, self_initialized, servletObj);
				}
			}
		}
		NSServletContext servletContext = servletObj.getServletContext();
		boolean firstServiceRequest = true;
		// A request or response already held by the session means this is a nested dispatch. Then
		// dispatcher attributes are set and post-processing is left to the outer call.
		NSHttpServletRequest req = session.getHttpServletRequest();
		if (req == null)
		{
			req = new NSHttpServletRequest(servletContext, session);
		}
		else
		{
			firstServiceRequest = false;
			req.setRequestDispatcherAttrs();
		}
		NSHttpServletResponse resp = session.getHttpServletResponse();
		if (resp == null)
		{
			resp = new NSHttpServletResponse(servletContext, session);
		}
		else
		{
			firstServiceRequest = false;
		}
		// Checked before update(), because update can create the servlet. A servlet created by
		// this call is then stored under its servlet name.
		boolean firstLoad = servletObj.getServlet() == null;
		try
		{
			servletObj.update(req, resp);
		}
		catch (Exception ex)
		{
			// The failure is reported, but execution continues; a missing wrapper then aborts the
			// request below.
			serviceException(uri, servletObj.getServletName(), null, req, resp, session, ex, servletObj.getExceptionMsg(), servletContext, firstServiceRequest);
		}
		NSServletWrapper sw = servletObj.getServletWrapper();
		if (sw == null)
		{
			LogUtil.logWarning(_res.getProp("servlet.NSServletRunner.msg_exceptionGetServlet", uri, cgiScriptName));
			return REQ_ABORTED;
		}
		if (firstLoad)
		{
			_servletsByName.put(servletObj.getServletName(), servletObj);
		}
		return invokeServletService(uri, sw, req, resp, session, servletContext, firstServiceRequest);
	}

	public int ServiceWebApp(String uri, String configFile, NSServletSession session, Object webApp, int requestFlags)
	{
		WebApplication wap = (WebApplication) webApp;
		// The virtual server can return a different web application for this URI, which then
		// serves the request; a null result is logged and aborted.
		if (wap != null && wap.getVS() != null && (wap = wap.getVS().checkWebApp(wap, uri)) != null)
		{
			return wap.service(uri, configFile, session, requestFlags);
		}
		LogUtil.logInfo("OOPS! ServiceWebApp: webApp == null uri = " + uri + " servletName = " + configFile);
		return REQ_ABORTED;
	}

	public int VSClose(long vsId)
	{
		// Always returns 0, whether or not the id was known.
		VirtualServer vs = (VirtualServer) vsTable.remove(new Long(vsId));
		if (vs != null)
		{
			vs.close();
		}
		return 0;
	}

	public void VSCloseAll()
	{
		if (vsTable == null)
		{
			return;
		}
		for (Enumeration e = vsTable.elements(); e.hasMoreElements();)
		{
			VirtualServer vs = (VirtualServer) e.nextElement();
			if (vs != null)
			{
				vs.close();
			}
		}
		vsTable.clear();
		vsTable = null;
	}

	public int VSInit(long vsId, String id, long app_data_ptr)
	{
		VirtualServer vs = VirtualServer.createVirtualServer(this, id, app_data_ptr);
		if (vs == null)
		{
			return REQ_ABORTED;
		}
		// The virtual server is initialized before it is stored, so lookups by id see only
		// initialized servers.
		vs.init();
		if (vsTable == null)
		{
			vsTable = new Hashtable();
		}
		vsTable.put(new Long(vsId), vs);
		return 0;
	}

	public int VSIsModified(long vsId)
	{
		VirtualServer vs = (VirtualServer) vsTable.get(new Long(vsId));
		// 0 when modified, REQ_NOACTION when unchanged, REQ_ABORTED for an unknown id.
		return (vs != null ? (vs.isModified() ? 0 : REQ_NOACTION) : REQ_ABORTED);
	}

	/**
	 * Instantiates the class through its no-argument constructor, then passes the same properties
	 * to init and startReaper. Any failure gives null, even if the instance was already created.
	 */
	public IWSHttpSessionManager createSessionManager(String className, Properties sessionmgr_init_args)
	{
		IWSHttpSessionManager sessionMgr = null;
		try
		{
			sessionMgr = (IWSHttpSessionManager) Class.forName(className).newInstance();
			sessionMgr.init(sessionmgr_init_args);
			sessionMgr.startReaper(sessionmgr_init_args);
		}
		catch (ClassNotFoundException ce)
		{
			LogUtil.logWarning(_res.getProp("servlet.NSServletRunner.msg_sessionMgrNotFound", className));
		}
		catch (Exception e)
		{
			LogUtil.logWarning(_res.getProp("servlet.NSServletRunner.msg_sessionMgrFailure", className, e.toString()));
			sessionMgr = null;
		}
		return sessionMgr;
	}

	/**
	 * Names that are unknown, or whose entity was never cached, are ignored.
	 */
	public void destroyServlet(String servletName)
	{
		if (servletName == null)
		{
			return;
		}
		NSServletEntity servletObj = (NSServletEntity) _servletsByName.get(servletName);
		if (servletObj != null)
		{
			servletObj.destroyServlet();
		}
	}

	/**
	 * Tries ever shorter prefixes of the URI: "/a/b/c", then "/a/b", then "/a". The loop stops
	 * before the bare "/", and the global context is returned when no prefix matches.
	 */
	public NSServletContext findContext(String uri)
	{
		if (disableDefaultContext) {
			return null;
		}

		String str = uri;
		while (str != null && str.length() > 0)
		{
			NSServletEntity servletObj = (NSServletEntity) _server.findServletObj(str, null, null);
			if (servletObj != null)
			{
				return servletObj.getServletContext();
			}
			int i = str.lastIndexOf('/');
			if (i <= 0)
			{
				break;
			}
			str = str.substring(0, i);
		}
		return _context;
	}

	Enumeration getAllServletNames()
	{
		return _servletsByName.keys();
	}

	/**
	 * Returns a snapshot that leaves out entities whose servlet instance is null.
	 */
	Enumeration getAllServlets()
	{
		Vector v = new Vector();
		for (Enumeration e = _servletsByName.elements(); e.hasMoreElements();)
		{
			NSServletEntity servletObj = (NSServletEntity) e.nextElement();
			Servlet servlet = servletObj.getServlet();
			if (servlet != null)
			{
				v.addElement(servlet);
			}
		}
		return v.elements();
	}

	public static Enumeration getContexts()
	{
		return _contexts.elements();
	}

	public String getDefaultSessionManagerName()
	{
		LogUtil.logInfo(_res.getProp("servlet.NSServletRunner.msg_loadSessionMgr"));
		return defaultSessionManagerClassname;
	}

	public NSServletServer getNSServletServer()
	{
		return _server;
	}

	NSServletEntity getServletByName(String name)
	{
		return (NSServletEntity) _servletsByName.get(name);
	}

	public NSServletEntity getServletByScriptName(String cgiScriptName, String contHost, String contIP)
	{
		return (NSServletEntity) _server.findServletObj(cgiScriptName, contHost, contIP);
	}

	public NSServletConfig getServletConfig(String servletName)
	{
		NSServletEntity servletObj = (NSServletEntity) _servletsByName.get(servletName);
		if (servletObj != null)
		{
			return servletObj.getServletConfig();
		}
		return null;
	}

	public NSServletServer getServletServer()
	{
		return _server;
	}

	String getURIByName(String name)
	{
		NSServletAdmin.AliasEntry ae = _admin.getAliasByName(name);
		if (ae != null)
		{
			return ae.getAlias();
		}
		return null;
	}

	public int invokeServletService(
		String uri,
		NSServletWrapper servletWrapper,
		NSHttpServletRequest req,
		NSHttpServletResponse resp,
		NSServletSession session,
		WServletContext context,
		boolean firstServiceRequest)
	{
		int result = REQ_PROCEED;
		// The wrapper is acquired before the call and released in the finally block, so every
		// acquire is matched even when service throws.
		servletWrapper.acquire();
		Servlet servlet = servletWrapper.getServlet();
		req.setServletWrapper(servletWrapper);
		ClassLoader oldCL = Thread.currentThread().getContextClassLoader();
		try
		{
			if (servlet != null)
			{
				// The servlet runs with its own class loader as the thread's context loader, and
				// the previous loader is restored in the finally block.
				Thread.currentThread().setContextClassLoader(servlet.getClass().getClassLoader());
				if (servlet instanceof SingleThreadModel)
				{
					// A SingleThreadModel instance is locked for the call, so at most one thread
					// runs its service method at a time.
					synchronized (servlet)
					{
						servlet.service(req, resp);
					}
				}
				else
				{
					servlet.service(req, resp);
				}
			}
			else
			{
				throw new ServletException(_res.getProp("servlet.NSServletRunner.msg_exceptionClassNotFound"));
			}
		}
		catch (Exception re)
		{
			String exceptionStr = LogUtil.getStackTrace(re);
			String message;
			if (re instanceof ServletException)
			{
				// For a ServletException the message also carries the root cause's stack trace.
				Throwable t = ((ServletException) re).getRootCause();
				message =
					_res.getProp(
						"servlet.NSServletRunner.msg_servletExceptionInServiceFunc",
						uri,
						re.toString(),
						exceptionStr,
						LogUtil.getStackTrace(t));
			}
			else
			{
				message = _res.getProp("servlet.NSServletRunner.msg_exceptionServiceFunc", uri, re.toString(), exceptionStr);
			}
			LogUtil.logFailure(message);
			serviceException(
				uri,
				servletWrapper.getServletName(),
				servletWrapper,
				req,
				resp,
				session,
				re,
				message,
				context,
				firstServiceRequest);
			// A nested call returns REQ_ABORTED. A first request keeps REQ_PROCEED here, and
			// servicePostProcess may still turn it into an abort.
			if (!firstServiceRequest)
			{
				result = REQ_ABORTED;
			}
		}
		finally
		{
			Thread.currentThread().setContextClassLoader(oldCL);
			servletWrapper.release();
			if (firstServiceRequest)
			{
				result = servicePostProcess(req, resp, session, result);
			}
		}
		return result;
	}

	/**
	 * Synchronized on the runner, so the check and the insert happen as one step. An entity is
	 * cached only if its servlet was instantiated, so a failed load is retried on the next call
	 * even though the entity is still returned.
	 */
	private synchronized NSServletEntity loadServlet(
		String name,
		NSServletContext context,
		String code,
		String codebase,
		File scriptObj,
		int preProcessor,
		int preProcBuflen,
		Properties initProps)
	{
		NSServletEntity sObj = (NSServletEntity) _servletsByName.get(name);
		if (sObj == null)
		{
			Properties initParams = initProps;
			// With no code given, the configured entry supplies the class, class path and init
			// arguments, replacing initProps. A name missing from the configuration yields null.
			if (code == null)
			{
				NSServletAdmin.ServletEntry se = _admin.getServlet(name);
				if (se == null)
				{
					return null;
				}
				code = se.getClassName();
				codebase = se.getClassPath();
				initParams = se.getInitArgs();
			}
			LogUtil.logInfo(_res.getProp("servlet.NSServletRunner.msg_infoLoadServet", name));
			sObj = new NSServletEntity(name, context, code, codebase, scriptObj, initParams, preProcessor, preProcBuflen);
			if (sObj != null && sObj.getServlet() != null)
			{
				_servletsByName.put(name, sObj);
			}
		}
		return sObj;
	}

	private IWSHttpSessionManager loadSessionManager(String className, Properties sessionmgr_init_args)
	{
		// A missing class name means the default manager. If the requested class can't be created,
		// the default class is tried, and the result is cached under the class actually used. For
		// example, a missing "x.Missing" class leaves the default manager cached under the default
		// name, so the next request for "x.Missing" tries to create it again.
		if (sessionmgr_init_args == null)
		{
			sessionmgr_init_args = new Properties();
		}
		if (className == null)
		{
			className = getDefaultSessionManagerName();
		}
		IWSHttpSessionManager sessionMgr = (IWSHttpSessionManager) _sessionMgrs.get(className);
		if (sessionMgr == null)
		{
			sessionMgr = createSessionManager(className, sessionmgr_init_args);
		}
		if (sessionMgr == null)
		{
			className = defaultSessionManagerClassname;
			sessionMgr = (IWSHttpSessionManager) _sessionMgrs.get(className);
			if (sessionMgr == null)
			{
				sessionMgr = createSessionManager(className, sessionmgr_init_args);
			}
		}
		if (sessionMgr != null)
		{
			_sessionMgrs.put(className, sessionMgr);
		}
		return sessionMgr;
	}

	public void serviceException(
		String uri,
		String servName,
		NSServletWrapper servlet,
		NSHttpServletRequest req,
		NSHttpServletResponse resp,
		NSServletSession session,
		Exception e,
		String exceptionStr,
		WServletContext context,
		boolean firstServiceRequest)
	{
		String eurl = null;
		// The error URI is looked up by exception class, and only when a wrapper is given;
		// failures from update() pass none.
		if (servlet != null)
		{
			eurl = servlet.getErrorURI(e.getClass().getName());
		}
		if (!firstServiceRequest)
		{
			// In a nested call the exception is stored on the request for the outer caller. Other
			// checked exceptions are wrapped in ServletException first.
			if (e instanceof ServletException || e instanceof IOException || e instanceof RuntimeException)
			{
				req.setStoredException(e);
			}
			else
			{
				req.setStoredException(new ServletException(e));
			}
		}
		else
		{
			boolean errorURIServiced = false;
			if (eurl != null)
			{
				// The standard javax.servlet.error attributes are set before forwarding, so the
				// error page can read the status, exception and URI.
				req.setAttribute("javax.servlet.error.status_code", new Integer(session.getResponseStatus()));
				req.setAttribute("javax.servlet.error.exception", e);
				req.setAttribute("javax.servlet.error.exception_type", e.getClass());
				req.setAttribute("javax.servlet.error.message", exceptionStr);
				req.setAttribute("javax.servlet.error.request_uri", uri);
				RequestDispatcher rDispatcher = context.getRequestDispatcher(eurl);
				try
				{
					rDispatcher.forward(req, resp);
					errorURIServiced = true;
				}
				catch (Exception re)
				{
					// If the forward itself fails, its exception replaces the original one when
					// the status is chosen below.
					e = re;
				}
			}
			if (!errorURIServiced)
			{
				// Partial output is cleared before the error status is set, so the error response
				// doesn't follow output the servlet already wrote.
				resp.clearOutputStream();
				setExceptionStatus(session, exceptionStr, servName, context, e);
				session.setResponseError(true);
			}
		}
		// The context's exception count is increased on every path, nested or not.
		context.incrementExceptionCount();
	}

	public int servicePostProcess(NSHttpServletRequest req, NSHttpServletResponse resp, NSServletSession session, int result)
	{
		// An error response whose output hasn't been flushed turns the result into REQ_ABORTED,
		// whatever the servlet returned.
		if (session.getResponseError() && !session.ostream_wasFlushed())
		{ // must return this error
			result = REQ_ABORTED;
		}
		// Failures while closing either stream are ignored, so the session is always invalidated.
		try
		{
			req.closeInputStream();
		}
		catch (Exception we)
		{
		}
		try
		{
			resp.closeOutputStream();
		}
		catch (Exception we)
		{
		}
		session.invalidate();
		return result;
	}

	private static void setExceptionStatus(
		NSServletSession session,
		String exceptionStr,
		String servName,
		WServletContext context,
		Exception e)
	{
		int responseStatus = HttpServletResponse.SC_INTERNAL_SERVER_ERROR;
		// An UnavailableException gives 503 and any other exception gives 500.
		if (e instanceof UnavailableException)
		{
			UnavailableException ue = (UnavailableException) e;
			NSServletConfig config = context.getServletConfig(servName);
			responseStatus = HttpServletResponse.SC_SERVICE_UNAVAILABLE;
			if (!ue.isPermanent())
			{
				int secs = ue.getUnavailableSeconds();
				if (LogUtil.enableTrace)
				{
					LogUtil.TRACE(
						5,
						new StringBuffer("servlet ").append(servName).append(" temporarily unavailable till ").append(secs).toString());
				}
				// A temporary outage is recorded only if secs is positive: 30 seconds sets the
				// servlet unavailable for 30000 ms and sends "Retry-After: 30".
				if (secs > 0)
				{
					config.setUnAvailable(((long) ue.getUnavailableSeconds()) * 1000);
					session.addHeader("Retry-After", Integer.toString(secs));
				}
			}
			else
			{
				if (LogUtil.enableTrace)
				{
					LogUtil.TRACE(
						5,
						new StringBuffer("servlet ").append(servName).append(" permanently unavailable; servlet will be destroyed.").toString());
				}
				// A permanent outage marks the config and destroys the servlet through the
				// context.
				config.setPermanentlyUnavailable();
				context.destroyServlet(servName);
			}
		}
		if (LogUtil.logExceptionToBrowser())
		{
			// The ampersand is escaped first so the entities added after it aren't escaped again:
			// "a<b&c" becomes "a&lt;b&amp;c".
			session.setResponseStatus(
				responseStatus,
				_res.getProp("servlet.NSServletRunner.msg_servletServiceException"),
				new StringBuffer("<pre>").append(String.valueOf(exceptionStr).replace("&", "&amp;").replace("<", "&lt;").replace(">", "&gt;")).append("</pre>").toString());
		}
		else
		{
			session.setResponseStatus(responseStatus, null);
		}
	}

	// runs the destroy methods on all active servlets
	public void shutdown()
	{
		if (LogUtil.enableTrace)
		{
			LogUtil.TRACE(5, "Shutdown (): running destroy methods on all active servlets ...");
		}
		for (Enumeration e = _servletsByName.elements(); e.hasMoreElements();)
		{
			NSServletEntity servletObj = (NSServletEntity) e.nextElement();
			if (servletObj != null)
			{
				NSServletWrapper sw = servletObj.getServletWrapper();
				if (sw != null)
				{
					sw.destroy();
				}
			}
		}
		// Session managers are closed after every servlet wrapper has been destroyed, and the
		// virtual servers are closed last.
		for (Enumeration e = _sessionMgrs.elements(); e.hasMoreElements();)
		{
			IWSHttpSessionManager sm = (IWSHttpSessionManager) e.nextElement();
			sm.close();
		}
		VSCloseAll();
	}

}
