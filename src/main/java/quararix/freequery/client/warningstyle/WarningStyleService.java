package quararix.freequery.client.warningstyle;

import java.util.List;

import quararix.freequery.repository.FreeQueryDAOFactory;
import quararix.freequery.repository.WarningStyle;
import quararix.oltp.FreeQueryModule;
import quararix.util.CatalogElementType;
import quararix.util.UUIDGenerator;

/**
 * Warning styles for the client.
 */
public class WarningStyleService {
	private static final WarningStyleService instance = new WarningStyleService();

	public static WarningStyleService getInstance() {
		return instance;
	}

	/**
	 * Every warning style, by number.
	 */
	public List<WarningStyle> getAllWarningStyle() {
		return FreeQueryDAOFactory.getWarningStyleDAO().getAll();
	}

	/**
	 * Stores the style with the next style number under the warning-style node; gives it back with
	 * its new id and number.
	 */
	public WarningStyle createWarningStyle(WarningStyle style) {
		style.setId(UUIDGenerator.generate());
		style.setNumber(FreeQueryDAOFactory.getWarningStyleDAO().getStyleNo());
		FreeQueryDAOFactory.getWarningStyleDAO().save(style);
		FreeQueryModule.getInstance().getCatalogTreeModule().createResourceNode(
				CatalogElementType.AP_WARNING_STYLE_SETTTING.name(), style, CatalogElementType.OLAP_WARNING_STYLE.name());
		return style;
	}
}
