package quararix.util;

import java.awt.Color;
import java.io.File;
import java.io.FileInputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.io.StringReader;
import java.nio.charset.StandardCharsets;
import java.util.List;

import javax.servlet.http.HttpServletRequest;
import javax.servlet.http.HttpServletResponse;
import javax.servlet.http.HttpSession;

import org.apache.commons.io.IOUtils;

import com.lowagie.text.Chunk;
import com.lowagie.text.Document;
import com.lowagie.text.DocumentException;
import com.lowagie.text.Element;
import com.lowagie.text.Font;
import com.lowagie.text.FontFactory;
import com.lowagie.text.Paragraph;
import com.lowagie.text.Phrase;
import com.lowagie.text.html.simpleparser.HTMLWorker;

import quararix.QuararixException;

/**
 * Helpers of the exports: the download of an exported file, and the text and sizes of PDF/RTF
 * documents.
 */
public class ExportUtil {
	private static final ExportUtil instance = new ExportUtil();

	private static final String DOWNLOAD_PREFIX = "FILE_DOWNLOAD_";

	public static ExportUtil getInstance() {
		return instance;
	}

	/**
	 * Sends the exported file kept in the session under the given key (FILE_DOWNLOAD_, the file
	 * name in hex, '_', a unique id) with its content type kept under key + "_ContentType", then
	 * deletes the file.
	 */
	public static void downloadFile(HttpServletRequest request, HttpServletResponse response, OutputStream out,
			String key) throws IOException {
		HttpSession session = request.getSession();
		File file = key == null ? null : (File) session.getAttribute(key);
		if (file == null || !file.exists()) {
			// A missing or already downloaded key fails here, since the first download removes the
			// attributes and deletes the file.
			throw new QuararixException(CommonErrorCode.UNKOWN_ERROR).setDetail("No exported file " + key);
		}
		String contentType = (String) session.getAttribute(key + "_ContentType");
		// Removed before sending, so a second request for the key finds nothing even when this
		// send fails.
		session.removeAttribute(key);
		session.removeAttribute(key + "_ContentType");
		// The hex name sits between the prefix and the last '_', so the unique id must hold no
		// '_'. Example: FILE_DOWNLOAD_612E637376_7 gives bytes 61 2E 63 73 76, the UTF-8 name
		// a.csv. A key of another shape throws.
		String hex = key.substring(DOWNLOAD_PREFIX.length(), key.lastIndexOf('_'));
		byte[] name = new byte[hex.length() / 2];
		for (int i = 0; i < name.length; i++) {
			name[i] = (byte) Integer.parseInt(hex.substring(2 * i, 2 * i + 2), 16);
		}
		if (contentType != null) {
			response.setContentType(contentType);
		}
		// An int length is right only for files under 2^31 bytes.
		response.setContentLength((int) file.length());
		HttpUtil.setContentDisposition(request, response, new String(name, StandardCharsets.UTF_8));
		InputStream in = new FileInputStream(file);
		try {
			IOUtils.copy(in, out);
			out.flush();
		} finally {
			in.close();
			// Deleted whether or not the copy succeeded, so a failed download cannot be fetched
			// again.
			file.delete();
		}
	}

	/**
	 * Adds the elements of an HTML fragment (a report's header or footer) to the document.
	 */
	@SuppressWarnings("rawtypes")
	public static void parseHtmlByHandler(Document doc, String html) throws IOException, DocumentException {
		if (StringUtil.isNullOrEmpty(html)) {
			return;
		}
		// Elements are added in the order the fragment gives them.
		List elements = HTMLWorker.parseToList(new StringReader(html), null);
		for (Object element : elements) {
			doc.add((Element) element);
		}
	}

	/**
	 * A width on screen, in pixels, as a width in the document, in points.
	 */
	public static float getRelativeWidth(float pixels) {
		// Same as getPointByPixel: 96 pixels give 72 points.
		return getPointByPixel(pixels);
	}

	/**
	 * Pixels (96 per inch) as points (72 per inch).
	 */
	public static float getPointByPixel(float pixels) {
		// Example: 400 pixels give 300 points.
		return pixels * 72f / 96f;
	}

	/**
	 * All document text is Helvetica; only size, style and colour vary.
	 */
	private static Font documentFont(float size, int style, Color color) {
		return FontFactory.getFont(FontFactory.HELVETICA, size, style, color);
	}

	/**
	 * Text in the documents' font.
	 */
	public class QuararixChunk extends Chunk {
		/**
		 * These are inner classes, so creating one needs an instance, as in
		 * ExportUtil.getInstance().new QuararixChunk(text).
		 */
		public QuararixChunk(String text) {
			super(text, documentFont(10, Font.NORMAL, Color.BLACK));
		}
	}

	/**
	 * Ten-point black text, like QuararixChunk.
	 */
	public class QuararixParagraph extends Paragraph {
		public QuararixParagraph(String text) {
			super(text, documentFont(10, Font.NORMAL, Color.BLACK));
		}
	}

	/**
	 * Text of the given size in points, style (Font.BOLD, Font.ITALIC, Font.BOLDITALIC or
	 * Font.NORMAL) and colour.
	 */
	public class QuararixPhrase extends Phrase {
		public QuararixPhrase(String text, float size, int style, Color color) {
			super(text, documentFont(size, style, color));
		}
	}
}
