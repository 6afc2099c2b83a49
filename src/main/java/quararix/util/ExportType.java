package quararix.util;

/**
 * The formats a report can be exported to, with their content type and file extension.
 */
public enum ExportType {
	CSV("text/csv", "csv"), TXT("text/plain", "txt"), EXCEL("application/vnd.ms-excel", "xls"),
	PDF("application/pdf", "pdf"), WORD("application/msword", "doc"), HTML("text/html", "html"),
	/**
	 * Extensions carry no dot. EXCEL and WORD use the binary Office types, and MHT uses the MIME
	 * message type because an MHT file is a MIME message.
	 */
	MHT("message/rfc822", "mht"), PNG("image/png", "png"), JPEG("image/jpeg", "jpg");

	private final String contentType;

	private final String extension;

	private ExportType(String contentType, String extension) {
		this.contentType = contentType;
		this.extension = extension;
	}

	public String getContentType() {
		return contentType;
	}

	public String getExtension() {
		return extension;
	}
}
