package quararix.freequery.repository;

import java.util.List;

import quararix.oltp.FreeQueryModule;
import quararix.repository.AbstractDAO;

public class WarningStyleDAO extends AbstractDAO<WarningStyle, String> {
	WarningStyleDAO() {
		super(FreeQueryModule.getInstance().getDaoModule());
	}

	/**
	 * All styles, by number.
	 */
	public List<WarningStyle> getAll() {
		return findByNamedQuery("WarningStyle.getAll");
	}

	/**
	 * The number a new style gets: one more than the highest in use, 1 for the first.
	 */
	public int getStyleNo() {
		// Starting at 0 makes an empty table give 1. Gaps are never reused: numbers 1, 2 and 5
		// give 6.
		int max = 0;
		for (WarningStyle style : getAll())
			max = Math.max(max, style.getNumber());
		return max + 1;
	}
}
