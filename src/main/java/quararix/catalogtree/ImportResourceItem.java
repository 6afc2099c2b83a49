package quararix.catalogtree;

import org.w3c.dom.Element;

import quararix.CommonConfiguration;
import quararix.util.StringUtil;

/**
 * One resource element of an export file, as handed to the importer that accepts it.
 */
public class ImportResourceItem {
	private final Element element;

	public ImportResourceItem(Element element) {
		this.element = element;
	}

	/**
	 * Replaces the ${key} placeholders of exported texts by the texts of the server's language.
	 */
	public static String changeLanguage(String text) {
		return StringUtil.replaceLanguage(text, CommonConfiguration.getInstance().getLocale());
	}

	public Element getElement() {
		return element;
	}

	public String getType() {
		// The element's tag name is the resource type.
		return element.getTagName();
	}

	public String getId() {
		// DOM getAttribute gives an empty string, not null, for a missing id or name.
		return element.getAttribute("id");
	}

	public String getName() {
		return element.getAttribute("name");
	}

	public String getAlias() {
		// Localized on every call. The element's own attribute is left as it is.
		return changeLanguage(element.getAttribute("alias"));
	}

	public String getCustomImage() {
		// Unlike the other getters, a missing customImage gives null.
		return element.hasAttribute("customImage") ? element.getAttribute("customImage") : null;
	}
}
