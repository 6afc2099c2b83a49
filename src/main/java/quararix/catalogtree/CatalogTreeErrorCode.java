package quararix.catalogtree;

import quararix.util.MessageHelper;

/**
 * Errors of the catalog tree; toString gives the localized message.
 */
public enum CatalogTreeErrorCode {

	CATALOG_DUPLICATE_FOLDER, CATALOG_ELEMENT_NOT_EXIST, CATALOG_NO_PURVIEW, CATALOG_NO_DUPLICATOR;

	private static final MessageHelper helper = MessageHelper.getInstance(CatalogTreeErrorCode.class);

	public String toString() {
		// Looked up by constant name, so renaming a constant needs a matching message key.
		return helper.getMessage(name());
	}
}
