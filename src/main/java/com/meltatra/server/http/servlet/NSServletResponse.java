/*
 * The first flush calls startResponse on the session and marks the response committed. The writer
 * sits on the same buffered stream, so flushBuffer and clearOutputStream flush it first to move
 * its pending characters into the buffer. The writer's encoding comes from a charset in
 * setContentType.
 */
package com.meltatra.server.http.servlet;

import java.io.ByteArrayOutputStream;
import java.io.IOException;
import java.io.OutputStreamWriter;
import java.io.PrintWriter;
import java.util.Locale;

import javax.servlet.ServletOutputStream;
import javax.servlet.ServletResponse;

/**
 * The ServletResponse side of a response: the body is buffered until the buffer fills or is
 * flushed, and then goes to the server's session.
 */
public abstract class NSServletResponse implements ServletResponse {
	NSServletSession _session;

	private ByteArrayOutputStream _buffer = new ByteArrayOutputStream();

	private int _bufferSize = 8192;

	private ServletOutputStream _out = null;

	private PrintWriter _writer = null;

	private String _encoding = "ISO-8859-1";

	private boolean _committed = false;

	NSServletResponse(NSServletSession session) {
		_session = session;
	}

	public ServletOutputStream getOutputStream() {
		if (_out == null)
			_out = new ServletOutputStream() {
				// Written byte by byte; with the default 8192 the 8192nd byte sends the whole
				// buffer.
				public void write(int b) throws IOException {
					_buffer.write(b);
					if (_buffer.size() >= _bufferSize)
						flushBuffer();
				}
			};
		return _out;
	}

	public PrintWriter getWriter() throws IOException {
		if (_writer == null)
			_writer = new PrintWriter(new OutputStreamWriter(getOutputStream(), _encoding));
		return _writer;
	}

	public void flushBuffer() throws IOException {
		if (_writer != null)
			_writer.flush();
		if (!_committed)
			_session.startResponse();
		_committed = true;
		_buffer.writeTo(_session.getOutputStream());
		_buffer.reset();
	}

	/**
	 * Drops what wasn't flushed.
	 */
	public void clearOutputStream() {
		// Flushed first so the writer's pending characters are dropped too instead of coming out
		// later.
		if (_writer != null)
			_writer.flush();
		_buffer.reset();
	}

	public void closeOutputStream() throws IOException {
		flushBuffer();
	}

	public void setContentType(String type) {
		int i = type.indexOf("charset=");
		// Everything after 'charset=' is taken, trimmed: 'text/html; charset=UTF-8' gives UTF-8.
		if (i >= 0)
			_encoding = type.substring(i + 8).trim();
		_session.setHeader("Content-Type", type);
	}

	public String getCharacterEncoding() { return _encoding; }
	public void setContentLength(int length) { }
	public void setBufferSize(int size) { _bufferSize = size; }
	public int getBufferSize() { return _bufferSize; }
	public void resetBuffer() { clearOutputStream(); }
	public boolean isCommitted() { return _committed; }
	public void reset() { clearOutputStream(); }
	public void setLocale(Locale locale) { }
	public Locale getLocale() { return Locale.getDefault(); }
}
