package quararix.freequery.client.warningstyle;

import java.util.List;

import quararix.freequery.repository.FreeQueryDAOFactory;
import quararix.freequery.repository.WarningStyle;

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
}
