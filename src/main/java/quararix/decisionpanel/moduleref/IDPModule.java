package quararix.decisionpanel.moduleref;

import quararix.param.IParameter;

/**
 * What a module gives the decision panel about its reports.
 */
public interface IDPModule {

	/**
	 * The module's parameter with the id, as a page parameter.
	 */
	IParameter getPageParamObject(String paramId);
}
