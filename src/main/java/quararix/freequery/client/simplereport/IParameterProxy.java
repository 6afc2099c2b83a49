package quararix.freequery.client.simplereport;

import quararix.param.IParameter;

/**
 * Makes the parameter objects of another module (such as OLAP parameters) from their stored ids,
 * so a report can show them.
 */
public interface IParameterProxy {
	IParameter createParameter(String id);
}
