/*
 * Placeholder hierarchy that copies one name into its caption, dimension caption and unique name,
 * yet returns null as its display text.
 */
package quararix.olap.query;

public class BlankHierarchy extends AbstractHierarchy {
	public BlankHierarchy(String hierarchyName) {
	    this.hierarchyCaption=hierarchyName;
	    this.dimensionCaption=hierarchyName;
		this.hierarchyUniqueName = hierarchyName;
	}

	public String getText() {
		return null;
	}
}
