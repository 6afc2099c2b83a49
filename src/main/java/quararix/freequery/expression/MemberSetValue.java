package quararix.freequery.expression;

import java.util.List;

/**
 * A set of OLAP members by unique name; as text it is the MDX set {m1, m2, ...}.
 */
public class MemberSetValue extends ParamValue {
	private final List<String> value;

	public MemberSetValue(List<String> value) {
		this.value = value;
	}

	@Override
	public List<String> getValue() {
		return value;
	}

	@Override
	public String toString() {
		return "{" + (value == null ? "" : String.join(", ", value)) + "}";
	}
}
