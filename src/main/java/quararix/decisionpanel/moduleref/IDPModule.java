package quararix.decisionpanel.moduleref;

import java.util.ArrayList;
import java.util.List;

import quararix.param.IParameter;
import quararix.param.IParameterPanel;

/**
 * What a module gives the decision panel about its reports.
 */
public interface IDPModule {

	/**
	 * The module's parameter with the id, as a page parameter.
	 */
	IParameter getPageParamObject(String paramId);

	/**
	 * The parameters of the module's report.
	 */
	List<IParameter> getParamsByReportId(String reportId);

	/**
	 * The parameter of the module's report, as a page parameter.
	 */
	IParameter getPageParamObject(String reportId, String paramId);

	/**
	 * The default value of a page parameter of the module's report, with the page's parameter panel.
	 */
	ArrayList<String> getParamDefaultValue(IParameter param, IParameterPanel panel);

	/**
	 * The values a page parameter of the module's report can take, with the page's parameter panel.
	 */
	ArrayList<ArrayList<String>> getParamStandbyValue(IParameter param, IParameterPanel panel);

	/**
	 * The ids of the report's parameters that depend on the page parameter, with the page's
	 * parameter panel.
	 */
	List<String> getRelatedOutputParameterIdList(IParameter param, IParameterPanel panel);
}
