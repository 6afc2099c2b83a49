/*
 * Provides persistence for OlapDataSource records keyed by String, using only inherited
 * AbstractDAO operations.
 */
package quararix.olap.meta;

import quararix.olap.OlapMetadataService;
import quararix.repository.AbstractDAO;

public class OlapDataSourceDAO extends AbstractDAO<OlapDataSource, String> {
    OlapDataSourceDAO() {
        super(OlapMetadataService.getInstance().getDaoModule());
    }

}
