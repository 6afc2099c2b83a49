/*
 * Holds a report's axis defines and its dice define. Two states compare by value: the axis lists
 * are compared element by element through their equals, then the dice.
 */
package quararix.olap.query.querydefine;

import java.util.List;

/**
 * What a report shows: the hierarchies and selections on each axis (0 columns, 1 rows) and on the
 * dice (slicer).
 */
public class OlapQueryDefine {
	private List<OlapQueryAxisDefine> axisList;
	private OlapQueryAxisDefine dice;

	public List<OlapQueryAxisDefine> getAxisList() {
		return axisList;
	}

	public void setAxisList(List<OlapQueryAxisDefine> axisList) {
		this.axisList = axisList;
	}

	public OlapQueryAxisDefine getDice() {
		return dice;
	}

	public void setDice(OlapQueryAxisDefine dice) {
		this.dice = dice;
	}

	@Override
	public boolean equals(Object obj) {
		if (!(obj instanceof OlapQueryDefine)) {
			return false;
		}
		OlapQueryDefine d = (OlapQueryDefine) obj;
		// Null-safe on both fields, so two defines with null axis lists and null dice are equal.
		return (axisList == null ? d.axisList == null : axisList.equals(d.axisList))
				&& (dice == null ? d.dice == null : dice.equals(d.dice));
	}

	@Override
	public int hashCode() {
		// Hashes only axisList; equal defines still hash alike, because equals requires equal axis
		// lists.
		return axisList == null ? 0 : axisList.hashCode();
	}

	@Override
	public String toString() {
		return "axes=" + axisList + "\ndice=" + dice + "\n";
	}
}
