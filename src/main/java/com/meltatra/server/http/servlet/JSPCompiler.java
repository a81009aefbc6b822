/*
 * Turns a JSP page into a servlet class with Jasper's command-line compiler, using IWSJavaCompiler
 * for the Java step. init must run first: it stores the cache root that compile reads and installs
 * Jasper's JSP factory. compile is synchronized on the class, so two pages never compile at once.
 */
package com.meltatra.server.http.servlet;

import java.io.File;
import java.util.Properties;

import javax.servlet.jsp.JspFactory;

import org.apache.jasper.CommandLineContext;
import org.apache.jasper.Constants;
import org.apache.jasper.EmbededServletOptions;
import org.apache.jasper.compiler.CommandLineCompiler;
import org.apache.jasper.compiler.Compiler;
import org.apache.jasper.runtime.JspFactoryImpl;

/**
 * Compiles JSP pages into the class cache, a directory there for each directory of pages.
 */
public class JSPCompiler {
	private static String _classCacheDir;

	public static void init(String classCacheDir) {
		_classCacheDir = classCacheDir;
		JspFactory.setDefaultFactory(new JspFactoryImpl());
	}

	/**
	 * Compiles the page when it is newer than its class; returns the class file.
	 */
	static synchronized File compile(File page, WServletContext context) throws Exception {
		Constants.jasperLog = NSServletRunner._jspLogger;
		String dir = page.getAbsoluteFile().getParent();
		// Each page directory maps to one flat cache folder named by its absolute path with
		// separators and colons made underscores, e.g. /web/pages gives _web_pages.
		File outDir = new File(_classCacheDir, dir.replace(File.separatorChar, '_').replace(':', '_'));
		outDir.mkdirs();
		Properties options = new Properties();
		options.put("scratchdir", outDir.getAbsolutePath());
		EmbededServletOptions o = new EmbededServletOptions(new NSServletConfig(page.getName(), context, options), context);
		CommandLineContext ctxt = new CommandLineContext(dir, "/" + page.getName(), "/", dir, false, o);
		Compiler compiler = ctxt.createCompiler();
		compiler.setJavaCompiler(new IWSJavaCompiler());
		compiler.compile();
		return new File(((CommandLineCompiler) compiler).getClassFileName());
	}
}
