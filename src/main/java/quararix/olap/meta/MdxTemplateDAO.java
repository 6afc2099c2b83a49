/*
 * Offers only the inherited AbstractDAO operations for MdxTemplate, bound to the
 * OlapMetadataService DAO module.
 */
package quararix.olap.meta;

import quararix.olap.OlapMetadataService;
import quararix.repository.AbstractDAO;

public class MdxTemplateDAO extends AbstractDAO<MdxTemplate, String> {

	MdxTemplateDAO() {
		super(OlapMetadataService.getInstance().getDaoModule());
	}
}
