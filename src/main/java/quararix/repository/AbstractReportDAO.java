package quararix.repository;

import java.io.Serializable;

/**
 * Base of the data access objects of report resources (analysis reports, datasets).
 */
public abstract class AbstractReportDAO<T, ID extends Serializable> extends AbstractDAO<T, ID> {
	/**
	 * Adds nothing. The entity type must still be the first type argument given to this class.
	 */
	protected AbstractReportDAO(IDAOModule daoModule) {
		super(daoModule);
	}
}
