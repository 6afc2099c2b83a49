/*
 * Captures a servlet's body into a caller-supplied stream, so a page can be rendered inside the
 * server rather than sent to a client. Methods not overridden here go to the response from
 * Defaults.of, while content type and encoding are kept locally. The byte stream and the writer
 * share one ServletOutputStream over out. The writer flushes on every write, so bytes reach out in
 * the order written, whichever of the two the renderer uses.
 */
package quararix.fake;

import java.io.IOException;
import java.io.OutputStream;
import java.io.OutputStreamWriter;
import java.io.PrintWriter;
import java.io.UnsupportedEncodingException;

import javax.servlet.ServletOutputStream;
import javax.servlet.WriteListener;
import javax.servlet.http.HttpServletResponse;
import javax.servlet.http.HttpServletResponseWrapper;

/**
 * A response whose body is written into the given stream, for rendering a page inside the
 * server; status and headers are dropped.
 */
public class FakeHttpResponse extends HttpServletResponseWrapper {
	/**
	 * Destination of all body bytes; flushBuffer flushes it, and nothing here closes it.
	 */
	private final OutputStream out;
	private String characterEncoding = "ISO-8859-1";
	private String contentType;
	private ServletOutputStream outputStream;
	private PrintWriter writer;

	public FakeHttpResponse(OutputStream out) {
		super(Defaults.of(HttpServletResponse.class, null, null));
		this.out = out;
	}

	@Override
	public void setCharacterEncoding(String charset) {
		// Once the writer exists its encoding is fixed, so later changes are ignored rather than
		// letting getCharacterEncoding disagree with the bytes already written.
		if (writer == null) {
			characterEncoding = charset;
		}
	}

	@Override
	public String getCharacterEncoding() {
		return characterEncoding;
	}

	@Override
	public void setContentType(String type) {
		contentType = type;
		// For "text/html; charset=UTF-8" the match is at 11, and the text after the 8 characters
		// of "charset=" gives "UTF-8"; a null type only clears contentType.
		int index = type == null ? -1 : type.toLowerCase().indexOf("charset=");
		if (index >= 0) {
			setCharacterEncoding(type.substring(index + 8).trim());
		}
	}

	@Override
	public String getContentType() {
		return contentType;
	}

	@Override
	public synchronized ServletOutputStream getOutputStream() {
		if (outputStream == null) {
			outputStream = new ServletOutputStream() {
				@Override
				public void write(int b) throws IOException {
					out.write(b);
				}

				@Override
				public void write(byte[] b, int off, int len) throws IOException {
					out.write(b, off, len);
				}

				@Override
				public boolean isReady() {
					return true;
				}

				@Override
				public void setWriteListener(WriteListener listener) {
				}
			};
		}
		return outputStream;
	}

	@Override
	public synchronized PrintWriter getWriter() throws UnsupportedEncodingException {
		if (writer == null) {
			// Written through at once: a page renderer may never flush the writer it was given.
			writer = new PrintWriter(new OutputStreamWriter(getOutputStream(), characterEncoding)) {
				@Override
				public void write(char[] buf, int off, int len) {
					super.write(buf, off, len);
					flush();
				}

				@Override
				public void write(String s, int off, int len) {
					super.write(s, off, len);
					flush();
				}

				@Override
				public void write(int c) {
					super.write(c);
					flush();
				}
			};
		}
		return writer;
	}

	@Override
	public String encodeURL(String url) {
		return url;
	}

	@Override
	public String encodeRedirectURL(String url) {
		return url;
	}

	@Override
	public void flushBuffer() throws IOException {
		// The writer goes first so any characters it still holds reach out before out itself is
		// flushed.
		if (writer != null) {
			writer.flush();
		}
		out.flush();
	}
}
