/*
 * Data access for cubes that adds a license check when loading and removes dependent records when
 * deleting.
 */
package quararix.olap.meta;

import java.util.List;

import quararix.QuararixException;
import quararix.olap.OlapMetadataService;
import quararix.olap.util.OlapDataSourceType;
import quararix.repository.AbstractDAO;
import quararix.util.CommonErrorCode;

/**
 * 立方体的数据访问对象。
 * 
 * <p/>
 * 参见 <tt>quararix.repository.AbstractDAO</tt> 中的说明
 * 
 * 
 */
public class CubeDAO extends AbstractDAO<Cube, String> {
	/**
	 * Package-private, so only classes in this package can create it; it uses the metadata
	 * service's DAO module.
	 */
	CubeDAO() {
		super(OlapMetadataService.getInstance().getDaoModule());
	}

	public Cube load(String id) {
		Cube cube = super.load(id);
		// A cube on an SAP data source loads only if the user manager module's license list
		// contains "SAP-BW"; otherwise a license error is thrown. A null result is returned
		// unchanged.
		if(cube != null && cube.getDataSource().getType() == OlapDataSourceType.SAP)
		{
			List<String> licenses = OlapMetadataService.getInstance().getUserManagerModule().getLicenses();
			if (!licenses.contains("SAP-BW")) {
				throw new QuararixException(CommonErrorCode.LICENSE_ERROR);
			}
		
		}
		return cube;
	}

	/**
	 * Removes the cube's member settings, and its formatter if one exists, before deleting the
	 * cube record itself.
	 */
	public void deleteById(String id) {
		OlapDAOFactory.getMemberSettingDAO().deleteByCubeID(id);
		
		CubeFormatter targetFormater = OlapDAOFactory.getCubeFormatterDAO().getCubeFormatterByCubeId(id);
		if(targetFormater != null)
		{
			OlapDAOFactory.getCubeFormatterDAO().delete(targetFormater);
		}
		super.deleteById(id);
	}
}
