/*
 * Data access for display formats, built on the free-query DAO module.
 */
package quararix.freequery.repository;

import java.util.List;

import quararix.oltp.FreeQueryModule;
import quararix.repository.AbstractDAO;
import quararix.util.ValueType;

public class DataFormatDAO extends AbstractDAO<DataFormat, String> {
	DataFormatDAO() {
		super(FreeQueryModule.getInstance().getDaoModule());
	}

	/**
	 * Returns the formats of the given type, sorted by name; the type fills the named query's one
	 * positional parameter.
	 */
	public List<DataFormat> getByType(ValueType type) {
		return findByNamedQuery("DataFormat.getByType", type);
	}
}
