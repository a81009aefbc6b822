package com.meltatra.server.http.util;

import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;

/**
 * Copies an input stream to an output stream until its end, or drops it when the output is null.
 */
public class IOStreamReader extends Thread {
	private InputStream _in;

	private OutputStream _out;

	public IOStreamReader(InputStream in, OutputStream out) {
		_in = in;
		_out = out;
		setDaemon(true);
	}

	public void run() {
		byte buf[] = new byte[4096];
		try {
			for (int n; (n = _in.read(buf)) > 0;)
				if (_out != null)
					_out.write(buf, 0, n);
		} catch (IOException e) {
		}
	}
}
