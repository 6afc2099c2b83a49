/*
 * Placeholder level of depth 0 for a named hierarchy, backed by a new BlankHierarchy; its caption
 * is left unset.
 */
package quararix.olap.query;

public class BlankLevel
        extends AbstractLevel
        implements ILevel
{
    public BlankLevel(String hierarchyName)
    {
        this.hierarchyName=hierarchyName;
        this.depth = 0;
        this.hierarchy = new BlankHierarchy(hierarchyName);
    }
}
