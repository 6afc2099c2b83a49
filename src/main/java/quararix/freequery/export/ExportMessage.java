package quararix.freequery.export;

import quararix.util.MessageHelper;

/**
 * Messages an export shows while it runs; toString gives the localized text.
 */
public enum ExportMessage {
	DOWNLOAD_FILE;

	private static final MessageHelper helper = MessageHelper.getInstance(ExportMessage.class);

	public String toString() {
		return helper.getMessage(name());
	}
}
