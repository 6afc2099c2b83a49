/*
 * Looks up and deletes MemberSetting records by cube id, optionally narrowed by name, each method
 * passing its arguments in order to a named query run by AbstractDAO.
 */
package quararix.olap.meta;

import java.util.List;

import quararix.olap.OlapMetadataService;
import quararix.repository.AbstractDAO;

public class MemberSettingDAO extends AbstractDAO<MemberSetting, String> {

    /**
     * Package-private; OlapDAOFactory creates and holds the one instance that callers use.
     */
    MemberSettingDAO() {
        super(OlapMetadataService.getInstance().getDaoModule());
    }

    public MemberSetting getByCubeIdAndName(String cubeId, String name) {
        return findByNamedQueryUnique("MemberSetting.getByCubeIdAndName", cubeId, name);
    }

    public List<MemberSetting> getByCubeId(String cubeId) {
        return findByNamedQuery("MemberSetting.getByCubeId", cubeId);
    }

    public int deleteByCubeID(String cubeId) {
        return executeNamedQuery("MemberSetting.deleteByCubeId", cubeId);
    }

    /**
     * This overload narrows the delete to one name within the cube, and the int comes straight
     * from executeNamedQuery.
     */
    public int deleteByCubeID(String cubeId, String name) {
        return executeNamedQuery("MemberSetting.deleteByCubeIdAndName", cubeId, name);
    }
}
