/*
 * Data access for Variable records keyed by String ids, built on the DAO module of the OLAP
 * metadata service.
 */
package quararix.olap.meta;

import java.util.List;

import quararix.olap.OlapMetadataService;
import quararix.repository.AbstractDAO;

public class VariableDAO extends AbstractDAO<Variable, String>
{
	protected VariableDAO()
	{
		super(OlapMetadataService.getInstance().getDaoModule());
	}
	/**
	 * Runs the named query "Variable.getByCubeId" with cubeId as its only positional parameter.
	 */
	public List<Variable> getVariableByCubeId(String cubeId)
	{
		return findByNamedQuery("Variable.getByCubeId", new Object[] { cubeId });
	}	
}
