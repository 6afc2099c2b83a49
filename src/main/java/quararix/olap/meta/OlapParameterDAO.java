/*
 * Provides persistence for OlapParameter records keyed by String through inherited AbstractDAO
 * operations.
 */
package quararix.olap.meta;

import quararix.olap.OlapMetadataService;
import quararix.repository.AbstractDAO;

public class OlapParameterDAO extends AbstractDAO<OlapParameter, String> {
    OlapParameterDAO() {
        super(OlapMetadataService.getInstance().getDaoModule());
    }

}
