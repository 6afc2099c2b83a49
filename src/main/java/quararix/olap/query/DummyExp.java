package quararix.olap.query;

import com.tonbeller.jpivot.olap.mdxparse.Exp;

/**
 * Expression of a newly added axis until members are placed on it: the empty set.
 */
public class DummyExp implements Exp {

	public String toMdx() {
		return "{}";
	}

	/**
	 * Holds no state, so a fresh instance is a full copy.
	 */
	public Object clone() {
		return new DummyExp();
	}
}
