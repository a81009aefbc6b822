package com.meltatra.server.http.servlet;

import com.meltatra.server.http.util.IOStreamReader;
import com.meltatra.server.http.util.LogUtil;
import com.meltatra.server.http.util.ResUtil;

import java.io.File;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;

import sun.tools.javac.Main;

/**
 * This class interfaces to the java compiler. It uses sun.tools.javac.Main
 * unless forking is enabled through the "nes.jsp.forkjavac" system property,
 * in which case it forks the external "javac" process.
 * 
 * All messages from the compiler are returned in the OutputStream stream of the
 * compile() API.
 * 
 * @see #compile
 */
public final class IWSJavaC {

	// should we be forking java?
	private static boolean fork_java_c = false;

	// should get be compiled in debug mode ?
	private static boolean enable_debug = false;

	// location of javac
	private static String javac_location = null;

	// have the parameters been extracted?
	private static boolean parameters_extracted = false;

	/**
	 * init() must run before compile can build its error messages.
	 */
	private static ResUtil _res = null;

	/**
	 * Compile method used to compile java code.
	 * 
	 * @param args
	 * @param msgoutstream
	 */
	public static boolean compile(String args[], OutputStream msgoutstream) throws Exception {
		// Properties are read once. The flag is checked again inside the synchronized method.
		if (!parameters_extracted)
			extractProperties();
		// make sure the javac_location is known if we are forking
		if (fork_java_c && javac_location == null) {
			throw new Exception(_res.getProp("msg_javacNotThere"));
		}
		// put the javac_location in the array args if forking OR
		// use -g in case of debugging
		// using -g increases the class file size but facilitates debugging
		// exceptions due to the addition of line number and local variable
		// information to the class files.
		if (enable_debug || fork_java_c) {
			// Example: with fork and debug on, {"-d","out","A.java"} becomes
			// {javac_location,"-g","-d","out","A.java"}, size 5.
			int j = 0, i = 0;
			int size = args.length + ((enable_debug) ? 1 : 0) + ((fork_java_c) ? 1 : 0);
			String new_args[] = new String[size];
			if (fork_java_c)
				new_args[i++] = javac_location;
			if (enable_debug)
				new_args[i++] = "-g";
			for (j = 0; j < args.length; j++)
				new_args[i + j] = args[j];
			args = new_args;
		}
		boolean rc = false;
		if (fork_java_c) {
			int exitVal = -1;
			Thread errReader = null;
			Thread outReader = null;
			if (LogUtil.enableTrace)
				LogUtil.TRACE(6, new StringBuffer("IWSJavaC.compile(): forking external compiler, java=").append(args[0])
						.toString());
			try {
				// When forking, the first element is the executable path.
				Process proc = Runtime.getRuntime().exec(args);
				InputStream err_strm = proc.getErrorStream();
				InputStream out_strm = proc.getInputStream();
				// Each output pipe gets its own reader thread. stderr is passed msgoutstream,
				// stdout null.
				if (err_strm != null) {
					errReader = new IOStreamReader(err_strm, msgoutstream);
					errReader.start();
				}
				if (out_strm != null) {
					outReader = new IOStreamReader(out_strm, null);
					outReader.start();
				}
				// Closing stdin gives the child end of input at once.
				proc.getOutputStream().close();
				int i = 1;
				// An interrupt only repeats waitFor, so this loop ends only when the process
				// exits.
				while (i != 0) {
					i = 0;
					try {
						exitVal = proc.waitFor();
					} catch (InterruptedException e) {
						i = 1;
					}
				}
			} catch (IOException e) {
				exitVal = -1;
			} catch (SecurityException sec) {
				exitVal = -1;
			} finally {
				// Joining the readers ensures all compiler output is in msgoutstream before it
				// goes into the error message.
				try {
					if (errReader != null) {
						errReader.join();
					}
				} catch (InterruptedException ie) {
				}
				try {
					if (outReader != null) {
						outReader.join();
					}
				} catch (InterruptedException ie) {
				}
			}
			if (exitVal == 0)
				rc = true;
		} else {
			Main c = new Main(msgoutstream, "jsp->javac");
			rc = c.compile(args);
		}
		if (LogUtil.enableTrace)
			LogUtil.TRACE(6, new StringBuffer("IWSJavaC.compile (): Java compiler success=").append(rc).toString());
		// Failure throws instead of returning false, so a normal return is always true.
		if (!rc)
			throw new Exception(_res.getProp("msg_compileError", msgoutstream.toString()));
		return rc;
	}

	// Extract properties from the System.properties class
	private static synchronized void extractProperties() {
		if (parameters_extracted)
			return;
		fork_java_c = extractProperty("nes.jsp.forkjavac");
		enable_debug = extractProperty("nes.jsp.enabledebug");
		if (javac_location == null) {
			// Used only when setCompilerPath has not set a path. For example, "/opt/jdk" gives
			// "/opt/jdk/bin/javac" on Unix.
			String jdkHome = System.getProperty("nes.jvm.NSES_JDK");
			if (jdkHome != null)
				javac_location = new StringBuffer(jdkHome).append(File.separatorChar).append("bin")
						.append(File.separatorChar).append("javac").toString();
		}
		parameters_extracted = true;
		if (LogUtil.enableTrace)
			LogUtil.TRACE(6, new StringBuffer("For JSP Compilation : javac Location=").append((javac_location != null) ? javac_location : "null").append(",fork_java_c=")
					.append((fork_java_c) ? "yes" : "no").append(",enable_debug=").append((enable_debug) ? "yes" : "no").toString());
	}

	// Checks whether a system property is set to a value not starting with '0'
	private static boolean extractProperty(String prop_name) {
		if (prop_name == null)
			return false;
		String value = System.getProperty(prop_name);
		// Unset, "" or anything starting with '0' gives false. "1", "yes" and even "false" give
		// true.
		if (value == null || value.length() <= 0 || value.charAt(0) == '0')
			return false;
		else
			return true;
	}

	/**
	 * Initializes resource utils
	 */
	public static void init() {
		_res = new ResUtil(new IWSJavaC());
	}

	/**
	 * Sets the compiler path
	 */
	public static void setCompilerPath(String path) {
		javac_location = path;
	}

}
