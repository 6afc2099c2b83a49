/*
 * Gives the chart module its DAO for stored chart defines, with a lookup of every define saved for
 * one resource id. Only ChartService.activate builds one.
 */
package quararix.chart;

import java.util.List;

import quararix.chart.define.ChartDefine;
import quararix.repository.AbstractDAO;
import quararix.repository.IDAOModule;

/**
 * DAO of the saved charts t_chartdefine.
 */
public class ChartDefineDAO extends AbstractDAO<ChartDefine, String> {

	ChartDefineDAO(IDAOModule daoModule) {
		super(daoModule);
	}

	public List<ChartDefine> getByResId(String resId) {
		return findByNamedQuery("ChartDefine.getByResId", resId);
	}
}
