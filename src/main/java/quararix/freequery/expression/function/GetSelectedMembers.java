/*
 * Turns one quoted hierarchy-name argument into an MDX Parameter reference carrying the
 * selected-members prefix. The query object handed in is only stored, and execute does nothing.
 */
package quararix.freequery.expression.function;

import quararix.olap.query.IFunctionOlapQueryBOAware;
import quararix.olap.query.OlapQueryBO;

public class GetSelectedMembers extends Function implements IFunctionOlapQueryBOAware{
	private OlapQueryBO queryBO;
	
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
		// Drops the first and last characters, taken to be quotes. For example, 'Time' becomes
		// Parameter("_QUARARIX_AutoParam_SelectedMembers_Time").
		name = name.substring(1, name.length()-1);
		//--计算之后的字段内容是“Parameter("参数表达式")”
		return "Parameter(\"" +"_QUARARIX_AutoParam_SelectedMembers_"+name+"\""+")";
	}

	@Override
	public void setOlapQueryBO(OlapQueryBO queryBO) {
		this.queryBO = queryBO;
	}

}
