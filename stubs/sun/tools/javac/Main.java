/*
 * Stand-in for the old in-process Java compiler: hands the arguments to the JDK's compiler and
 * writes its messages to the given stream.
 */
package sun.tools.javac;

import java.io.OutputStream;

import javax.tools.ToolProvider;

public class Main {
	private OutputStream _out;

	public Main(OutputStream out, String program) {
		_out = out;
	}

	public boolean compile(String args[]) {
		return ToolProvider.getSystemJavaCompiler().run(null, _out, _out, args) == 0;
	}
}
