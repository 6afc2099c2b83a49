/*
 * Snapshots an output OLAP parameter's name, current value and current display value at
 * construction; it has no setters, so later changes to the parameter are not reflected.
 */
package quararix.olap.query;

import quararix.olap.meta.OutputOlapParameter;

public class TempParamValue {

	private String paramName;
	private String value;
	private String displayValue;
	public TempParamValue(OutputOlapParameter param){
		paramName = param.getName();
		displayValue = param.getCurrentDisplayValue();
		value = param.getCurrentValue();
			
		
	}
	public String getParamName() {
		return paramName;
	}
	public String getValue() {
		return value;
	}
	public String getDisplayValue() {
		return displayValue;
	}
	
	
}
