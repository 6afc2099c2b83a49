package quararix.framework;

import java.util.Collections;
import java.util.Map;

import org.w3c.dom.Document;

/**
 * The framework's configuration file and the licence keys it holds.
 */
public class FrameworkConfiguration {

	private final Document document;

	public FrameworkConfiguration(Document document) {
		this.document = document;
	}

	public Document getDocument() {
		return document;
	}

	/**
	 * No licence key is installed with this server.
	 */
	public Map<String, String> getLicenseKeyMap() {
		return Collections.emptyMap();
	}
}
