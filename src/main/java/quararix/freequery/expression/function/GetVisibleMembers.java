/*
 * Turns one quoted hierarchy-name argument into an MDX Parameter reference carrying the
 * visible-members prefix. Unlike its sibling functions, it discards the query object given to it.
 */
package quararix.freequery.expression.function;

import quararix.olap.query.IFunctionOlapQueryBOAware;
import quararix.olap.query.OlapQueryBO;

public class GetVisibleMembers extends Function implements IFunctionOlapQueryBOAware{
	public boolean checkParams() {
		if(apParams.length == 1)
			return true;
		return false;
	}

	public void execute() {
		
	}

	@Override
	public String getMDXValue() {
		String name = apParams[0].trim();
		name = name.substring(1, name.length()-1);
		//--计算之后的字段内容是“Parameter("参数表达式")”
		return "Parameter("+"\""+"_QUARARIX_AutoParam_VisibleMembers_"+name+"\""+")";
		
	}

	@Override
	public void setOlapQueryBO(OlapQueryBO queryBO) {
		
	}	
}
