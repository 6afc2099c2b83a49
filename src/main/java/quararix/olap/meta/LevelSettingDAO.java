/*
 * Reads LevelSetting rows by cube, or by cube and name, and bulk-deletes them with the same two
 * keys through named statements.
 */
package quararix.olap.meta;

import java.util.List;

import quararix.olap.OlapMetadataService;
import quararix.repository.AbstractDAO;

public class LevelSettingDAO extends AbstractDAO<LevelSetting,String>{

	LevelSettingDAO()
	{
		super(OlapMetadataService.getInstance().getDaoModule());
	}
	
	/**
	 * Unique-result lookup, so a name should be set only once per cube.
	 */
	public LevelSetting getByCubeIdAndName(String cubeId, String name){
		return (LevelSetting) findByNamedQueryUnique("LevelSetting.getByCubeIdAndName", new Object[] {cubeId,name});
	}
	
	public List<LevelSetting> getByCubeId(String cubeId) {
        return (List<LevelSetting>) findByNamedQuery("LevelSetting.getByCubeId", new Object[] { cubeId });
    }
	
	public int deleteByCubeID(String cubeId){
	    return executeNamedQuery("LevelSetting.deleteByCubeId", new Object[] { cubeId });
	}
	
	/**
	 * Overload that deletes only the setting with this name in the cube, not all of the cube's
	 * settings.
	 */
	public int deleteByCubeID(String cubeId,String name){
	    return executeNamedQuery("LevelSetting.deleteByCubeIdAndName", new Object[] { cubeId,name });
	}
}
