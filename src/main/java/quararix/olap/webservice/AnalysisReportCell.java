/*
 * Holds one cell of an analysis report: the row and column members that locate it, plus a value
 * kept in one of three typed slots (double, long, string). Callers fill whichever slot applies,
 * and the numeric getters box the stored primitive, so an unset numeric slot reads as zero rather
 * than null.
 */
package quararix.olap.webservice;

import quararix.olap.query.IMember;

public class AnalysisReportCell {
	private IMember[] rowMembers = null;
	private IMember[] columnMembers = null;
	private double doubleValue;	
	private long longValue;	
	private String stringValue;
	public void ReportCell()
	{
	}
	
	
	public void setDoubleValue(double d)
	{
		this.doubleValue=d;
	}
	public Double getDoubleValue()
	{
		return this.doubleValue;
	}
	public void setLongValue(long d)
	{
		this.longValue=d;
	}
	public Long getLongValue()
	{
		return this.longValue;
	}
	public void setStringValue(String d) {
		this.stringValue = d;
	}
	public String getStringValue() {
		return this.stringValue;
	}
	/**
	 * Picks a type label from the value's runtime class; any other class, and also null (through
	 * getClass), ends in an exception.
	 */
	public String getValueType(Object value) {
		if (value instanceof Double)
			return "DOUBLE";
		else if (value instanceof Long)
			return "LONG";
		else if (value instanceof String)
			return "STRING";
		else {
			throw new RuntimeException("TODO:add errorcode:unknown type:" + value.getClass());
		}
	}
	public void setRowMembers(IMember[] rowMembers) {
		this.rowMembers = rowMembers;
	}
	public IMember[] getRowMembers() {
		return rowMembers;
	}
	public void setColumnMembers(IMember[] columnMembers) {
		this.columnMembers = columnMembers;
	}
	public IMember[] getColumnMembers() {
		return columnMembers;
	}

}
