/*
 * Loads and reloads one servlet, or one JSP page when preProcessor is 1. update makes the instance
 * on first use; once the MonUtil interval has passed since the last load, it compares the source
 * file's time with the one read at load and destroys and reloads the servlet when they differ. JSP
 * pages go through JSPCompiler first, and classes load through their own URLClassLoader on the
 * class path, or through this class's loader without one.
 */
package com.meltatra.server.http.servlet;

import com.meltatra.server.http.util.LogUtil;
import com.meltatra.server.http.util.MonUtil;
import com.meltatra.server.http.util.ResUtil;

import java.io.File;
import java.net.URL;
import java.net.URLClassLoader;
import java.util.Properties;

import javax.servlet.Servlet;
import javax.servlet.UnavailableException;

/**
 * A servlet or JSP page: where its class comes from, and the instance loaded from it.
 */
public class NSServletEntity {
	private String _name;

	private NSServletContext _context;

	private String _code;

	private String _codebase;

	private File _scriptObj;

	private int _preProcessor;

	private NSServletConfig _config;

	private Servlet _servlet = null;

	private NSServletWrapper _wrapper = null;

	private String _exceptionMsg = null;

	/** The file whose change reloads the servlet. */
	private File _source;

	private long _loaded;

	private long _lastCheck;

	private static ResUtil _res = ResUtil.getDefaultResUtil();

	public NSServletEntity(String name, NSServletContext context, String code, String codebase, File scriptObj, Properties initParams,
			int preProcessor, int preProcBuflen) {
		_name = name;
		_context = context;
		_code = code;
		_codebase = codebase;
		_scriptObj = scriptObj;
		_preProcessor = preProcessor;
		_config = new NSServletConfig(name, context, initParams);
		context.putServletConfig(name, _config);
		// For a directory codebase the source is the class file, e.g. 'lib' and 'a.B' give
		// 'lib/a/B.class'; otherwise the codebase itself. With neither, the servlet never reloads.
		if (preProcessor == 1)
			_source = scriptObj;
		else if (codebase != null)
			_source = new File(codebase).isDirectory() ? new File(codebase, code.replace('.', '/') + ".class") : new File(codebase);
	}

	public void update(NSHttpServletRequest req, NSHttpServletResponse resp) throws Exception {
		update();
	}

	public synchronized void update() throws Exception {
		UnavailableException ue = _config.getUnavailableException();
		if (ue != null)
			throw ue;
		long now = System.currentTimeMillis();
		if (_servlet != null) {
			// Kept while the interval is not over, when nothing is watched, or when the source
			// time still equals the one read at load.
			if (now - _lastCheck < MonUtil.getInterval() || _source == null || _source.lastModified() == _loaded)
				return;
			destroyServlet();
		}
		_lastCheck = now;
		try {
			String className = _code;
			String classPath = _codebase;
			if (_preProcessor == 1) {
				File classFile = JSPCompiler.compile(_scriptObj, _context);
				classPath = classFile.getParent();
				// The file name less '.class' is the class name, loaded from the file's directory.
				className = classFile.getName().substring(0, classFile.getName().length() - 6);
			}
			// Read before loading, so a change during loading shows as a difference at the next
			// check.
			_loaded = _source == null ? 0 : _source.lastModified();
			ClassLoader parent = getClass().getClassLoader();
			ClassLoader loader = classPath == null ? parent : new URLClassLoader(new URL[] { new File(classPath).toURI().toURL() }, parent);
			Servlet servlet = (Servlet) loader.loadClass(className).getDeclaredConstructor().newInstance();
			// init runs before the instance is kept, so if it throws none is kept; the old one was
			// already destroyed.
			servlet.init(_config);
			_servlet = servlet;
			_wrapper = new NSServletWrapper(servlet, _config);
			_exceptionMsg = null;
		} catch (Exception e) {
			_exceptionMsg = e.toString();
			LogUtil.logFailure(_res.getProp("servlet.NSServletEntity.msg_loadFailed", _name, _exceptionMsg));
			throw e;
		}
	}

	public synchronized void destroyServlet() {
		if (_wrapper != null)
			_wrapper.destroy();
		_wrapper = null;
		_servlet = null;
	}

	public Servlet getServlet() {
		return _servlet;
	}

	public NSServletWrapper getServletWrapper() {
		// Null while unavailable, even with an instance loaded.
		return _config.getUnavailableException() == null ? _wrapper : null;
	}

	public String getServletName() {
		return _name;
	}

	public NSServletContext getServletContext() {
		return _context;
	}

	public NSServletConfig getServletConfig() {
		return _config;
	}

	public String getExceptionMsg() {
		return _exceptionMsg;
	}
}
