package quararix.olap.query.querydefine;

import java.util.ArrayList;
import java.util.List;

/**
 * The hierarchies on one axis, in their order on it.
 */
public class OlapQueryAxisDefine {
	private List<HierarchyDefine> hierarchys;

	public List<HierarchyDefine> getHierarchys() {
		return hierarchys;
	}

	public void setHierarchys(List<HierarchyDefine> hierarchys) {
		this.hierarchys = hierarchys;
	}

	/**
	 * A copy with its own list of the same hierarchy defines.
	 */
	@Override
	public Object clone() {
		OlapQueryAxisDefine copy = new OlapQueryAxisDefine();
		// Shallow copy. Adding to or removing from the copy's list leaves the original alone, but
		// changing a HierarchyDefine in either shows in both.
		copy.hierarchys = hierarchys == null ? null : new ArrayList<HierarchyDefine>(hierarchys);
		return copy;
	}

	@Override
	public boolean equals(Object obj) {
		if (!(obj instanceof OlapQueryAxisDefine)) {
			return false;
		}
		List<HierarchyDefine> other = ((OlapQueryAxisDefine) obj).hierarchys;
		// Order-sensitive, and a null list equals only a null list, never an empty one.
		return hierarchys == null ? other == null : hierarchys.equals(other);
	}

	@Override
	public int hashCode() {
		// Matches equals: equal lists give equal hashes.
		return hierarchys == null ? 0 : hierarchys.hashCode();
	}

	@Override
	public String toString() {
		return String.valueOf(hierarchys);
	}
}
