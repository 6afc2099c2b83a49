/*
 * Carries one member's display format as plain strings. It is not mapped to any table;
 * CubeFormatter holds a transient list of these beside its stored formatters text.
 */
package quararix.olap.meta;

/**
 * The display format of one member (usually a measure): its data type, format and solve order.
 */
public class MemberFormatter {
	private String memberName;

	private String dataType;

	private String formatType;

	/**
	 * Hierarchy the member belongs to, kept as text.
	 */
	private String hierarchy;

	/**
	 * Kept as a string; nothing here parses or checks that it is a number.
	 */
	private String solveOrder;

	public String getMemberName() {
		return memberName;
	}

	public void setMemberName(String memberName) {
		this.memberName = memberName;
	}

	public String getDataType() {
		return dataType;
	}

	public void setDataType(String dataType) {
		this.dataType = dataType;
	}

	public String getFormatType() {
		return formatType;
	}

	public void setFormatType(String formatType) {
		this.formatType = formatType;
	}

	public String getHierarchy() {
		return hierarchy;
	}

	public void setHierarchy(String hierarchy) {
		this.hierarchy = hierarchy;
	}

	public String getSolveOrder() {
		return solveOrder;
	}

	public void setSolveOrder(String solveOrder) {
		this.solveOrder = solveOrder;
	}
}
