/*
 * Reads CustomMember rows by passing each finder's arguments, in order, to one of the named
 * queries declared on the entity, so the argument order must match the placeholders in that query.
 */
package quararix.olap.meta;

import java.util.List;

import quararix.olap.OlapMetadataService;
import quararix.repository.AbstractDAO;

public class CustomMemberDAO extends AbstractDAO<CustomMember, String>
{
	/**
	 * Package-private, so instances are created inside this package; the DAO is bound to the DAO
	 * module held by the OlapMetadataService singleton.
	 */
	CustomMemberDAO()
	{
		super(OlapMetadataService.getInstance().getDaoModule());
	}

	public List<CustomMember> getByReportId(String reportId)
	{
		return (List<CustomMember>) findByNamedQuery("CustomMember.getByReportId", new Object[] { reportId });
	}

	public List<CustomMember> getByCubeId(String cubeId)
	{
		return (List<CustomMember>) findByNamedQuery("CustomMember.getByCubeId", new Object[] { cubeId });
	}
	
	/**
	 * The report-scoped finders join OlapQuery and do not filter on type, unlike the GLOBAL
	 * finders below.
	 */
	public List<CustomMember> getReportByCubeIdAndName(String cubeId,String name){
		return (List<CustomMember>) findByNamedQuery("CustomMember.getReportByCubeIdAndName", new Object[]{cubeId,name});
	}
	
	public List<CustomMember> getGlobalByCubeIdAndName(String cubeId,String name){
		return findByNamedQuery("CustomMember.getGlobalByCubeIdAndName", new Object[]{cubeId,name});
	}
	
	public List<CustomMember> getReportByCubeIdAndAlias(String cubeId,String alias){
		return (List<CustomMember>) findByNamedQuery("CustomMember.getReportByCubeIdAndAlias", new Object[]{cubeId,alias});
	}
	
	public List<CustomMember> getGlobalByCubeIdAndAlias(String cubeId,String alias){
		return findByNamedQuery("CustomMember.getGlobalByCubeIdAndAlias", new Object[]{cubeId,alias});
	}
}
