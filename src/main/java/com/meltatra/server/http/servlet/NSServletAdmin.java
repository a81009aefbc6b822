/*
 * Reads the settings file into three tables: contexts and servlets by name, each holding its own
 * settings, and aliases that map a URI, or a regular expression after '@', to a servlet name. read
 * must run before the lookups, which consult only those tables, and it always adds a 'global'
 * context; getServletContext falls back to it for a servlet with no known context.
 */
package com.meltatra.server.http.servlet;

import java.io.File;
import java.io.FileInputStream;
import java.io.IOException;
import java.io.InputStream;
import java.util.Enumeration;
import java.util.Hashtable;
import java.util.Properties;
import java.util.StringTokenizer;
import java.util.regex.Pattern;

/**
 * The servlet settings, servlets.properties in the config directory; see the README.
 */
public class NSServletAdmin {
	private String _file;

	private Hashtable _contexts = new Hashtable();

	private Hashtable _servlets = new Hashtable();

	private Hashtable _aliases = new Hashtable();

	public NSServletAdmin(String file) {
		_file = file != null ? file : new File(getConfigDir(), "servlets.properties").getPath();
	}

	/**
	 * Set by the server in the system property nes.config.dir.
	 */
	public static String getConfigDir() {
		return System.getProperty("nes.config.dir", "config");
	}

	public void read() throws IOException {
		Properties p = new Properties();
		InputStream in = new FileInputStream(_file);
		try {
			p.load(in);
		} finally {
			in.close();
		}
		// Keys split at the first and last dot: 'servlet.hello.code' sets 'code' of servlet
		// 'hello', and 'context.shop.docRoot' sets context 'shop'. Any first part but 'context'
		// makes a servlet, names may hold dots, and keys with fewer than two dots are ignored;
		// alias keys keep all after 'alias.'.
		for (Enumeration e = p.propertyNames(); e.hasMoreElements();) {
			String key = (String) e.nextElement();
			int first = key.indexOf('.'), last = key.lastIndexOf('.');
			if (key.startsWith("alias."))
				_aliases.put(key.substring(6), new AliasEntry(key.substring(6), p.getProperty(key)));
			else if (first > 0 && last > first)
				entry(key.startsWith("context.") ? _contexts : _servlets, key.substring(first + 1, last))._props.put(key.substring(last + 1), p.getProperty(key));
		}
		entry(_contexts, "global");
	}

	private Entry entry(Hashtable table, String name) {
		Entry e = (Entry) table.get(name);
		if (e == null) {
			e = table == _contexts ? (Entry) new ContextEntry() : new ServletEntry();
			e._name = name;
			table.put(name, e);
		}
		return e;
	}

	static Properties parseArgs(String args) {
		Properties p = new Properties();
		// Comma-separated name=value pairs, trimmed; a pair without '=' or starting with it is
		// skipped, so 'a=1,b,=2' gives only a=1, and null gives none.
		for (StringTokenizer t = new StringTokenizer(args == null ? "" : args, ","); t.hasMoreTokens();) {
			String arg = t.nextToken();
			int i = arg.indexOf('=');
			if (i > 0)
				p.put(arg.substring(0, i).trim(), arg.substring(i + 1).trim());
		}
		return p;
	}

	public Enumeration getAllContexts() {
		return _contexts.elements();
	}

	public Enumeration getAllAliases() {
		return _aliases.elements();
	}

	public Enumeration getAllServlets() {
		return _servlets.elements();
	}

	public ContextEntry getGlobalContext() {
		return (ContextEntry) _contexts.get("global");
	}

	public ServletEntry getServlet(String name) {
		return (ServletEntry) _servlets.get(name);
	}

	public ContextEntry getServletContext(String servletName) {
		ServletEntry se = getServlet(servletName);
		ContextEntry ce = se == null ? null : (ContextEntry) _contexts.get(se.getContext());
		return ce == null ? getGlobalContext() : ce;
	}

	public String getServletName(String uri, String host, String ip) {
		// An exact alias wins; otherwise each '@' alias is tried as a regular expression that must
		// match the whole uri, and the first match in table order wins, e.g. '@/app/.*\.jsp' takes
		// '/app/x.jsp'.
		AliasEntry ae = (AliasEntry) _aliases.get(uri);
		for (Enumeration e = _aliases.elements(); ae == null && e.hasMoreElements();) {
			AliasEntry re = (AliasEntry) e.nextElement();
			if (re._alias.charAt(0) == '@' && Pattern.matches(re._alias.substring(1), uri))
				ae = re;
		}
		return ae == null ? null : ae._servletName;
	}

	/**
	 * The reverse lookup returns the first plain alias of the servlet in table order; '@' aliases
	 * are never returned.
	 */
	public AliasEntry getAliasByName(String servletName) {
		for (Enumeration e = _aliases.elements(); e.hasMoreElements();) {
			AliasEntry ae = (AliasEntry) e.nextElement();
			if (ae._servletName.equals(servletName) && ae._alias.charAt(0) != '@')
				return ae;
		}
		return null;
	}

	static class Entry {
		String _name;

		Properties _props = new Properties();

		public String getName() {
			return _name;
		}
	}

	public static class ContextEntry extends Entry {
		public String getDocRoot() { return _props.getProperty("docRoot"); }
		public String getHost() { return _props.getProperty("host"); }
		public String getIPAddress() { return _props.getProperty("ip"); }
		public String getSessionManagerClassName() { return _props.getProperty("sessionManager"); }
		public Properties getSessionManagerArgs() { return parseArgs(_props.getProperty("sessionArgs")); }
		/**
		 * 0 when unset; a non-numeric value throws NumberFormatException.
		 */
		public int getReloadInterval() { return Integer.parseInt(_props.getProperty("reloadInterval", "0")); }
	}

	public static class ServletEntry extends Entry {
		public String getClassName() { return _props.getProperty("code"); }
		public String getClassPath() { return _props.getProperty("classpath"); }
		public Properties getInitArgs() { return parseArgs(_props.getProperty("initArgs")); }
		/**
		 * Only the exact string 'true' turns it on.
		 */
		public boolean getLoadOnStartup() { return "true".equals(_props.getProperty("startup")); }
		/**
		 * 'global' is the context read always creates.
		 */
		public String getContext() { return _props.getProperty("context", "global"); }
	}

	public static class AliasEntry {
		private String _alias;

		private String _servletName;

		AliasEntry(String alias, String servletName) {
			_alias = alias;
			_servletName = servletName;
		}

		public String getAlias() { return _alias; }
		public String getServletName() { return _servletName; }
	}
}
