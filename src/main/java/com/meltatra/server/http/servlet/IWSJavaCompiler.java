/*
 * Connects Jasper's JavaCompiler interface to IWSJavaC. The setters store options on the instance,
 * and compile builds a javac argument list and hands it to IWSJavaC.compile.
 */
package com.meltatra.server.http.servlet;

import java.io.OutputStream;

import org.apache.jasper.compiler.JavaCompiler;

public class IWSJavaCompiler implements JavaCompiler {

	String classpath;
	String encoding;
	String outdir;
	OutputStream msgout;
	boolean classDebugInfo;

	public void setEncoding(String encoding) {
		this.encoding = encoding;
	}

	public void setOutputDir(String outdir) {
		this.outdir = outdir;
	}

	public void setMsgOutput(OutputStream msgout) {
		this.msgout = msgout;
	}

	/**
	 * The path is stored in a static field of IWSJavaC, so it affects every instance.
	 */
	public void setCompilerPath(String path) {
		IWSJavaC.setCompilerPath(path);
	}

	public void setClassDebugInfo(boolean classDebugInfo) {
		this.classDebugInfo = classDebugInfo;
	}

	public void setClasspath(String classpath) {
		this.classpath = classpath;
	}

	public boolean compile(String src) {
		boolean success = false;
		// Seven arguments are needed, or eight when "-g" is added after the source file.
		String args[] = new String[classDebugInfo ? 8 : 7];
		args[0] = "-encoding";
		args[1] = encoding;
		args[2] = "-classpath";
		args[3] = classpath;
		args[4] = "-d";
		args[5] = outdir;
		args[6] = src;
		if (classDebugInfo)
			args[7] = "-g";
		try {
			success = IWSJavaC.compile(args, msgout);
		} catch (Exception e) {
			success = false;
		}
		return success;
	}
}
