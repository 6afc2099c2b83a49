/*
 * Keeps one Hierarchy per XMLA unique name in a static map that is never cleared. Every lookup for
 * a name returns the object built from the first JPivot hierarchy seen with that name. That object
 * holds the captions and unique name copied from the XMLA hierarchy and its dimension.
 */
package quararix.olap.query;

import com.tonbeller.jpivot.xmla.XMLA_Dimension;
import com.tonbeller.jpivot.xmla.XMLA_Hierarchy;

import java.util.HashMap;
import java.util.Map;

public class Hierarchy extends AbstractHierarchy {
    private XMLA_Hierarchy jpivotHierarchy;
    private static Map<String, Hierarchy> map = new HashMap<String, Hierarchy>();

    /**
     * The argument must be an XMLA_Hierarchy, or the cast throws ClassCastException; the object
     * cached for a name is never replaced.
     */
    public static synchronized Hierarchy getHierarchy(
            com.tonbeller.jpivot.olap.model.Hierarchy jpivotHierarchy) {
        String uniqueName = ((XMLA_Hierarchy) jpivotHierarchy).getUniqueName();

        Hierarchy hierarchy = map.get(uniqueName);
        // The check and put are guarded by the class lock.
        if (hierarchy == null) {
            hierarchy = new Hierarchy(jpivotHierarchy);
            map.put(uniqueName, hierarchy);
        }
        return hierarchy;
    }

    /**
     * Private, so instances come only from getHierarchy; the dimension of the hierarchy must be an
     * XMLA_Dimension, or the cast throws.
     */
    private Hierarchy(com.tonbeller.jpivot.olap.model.Hierarchy hierarchy) {
        jpivotHierarchy = (XMLA_Hierarchy) hierarchy;
        this.hierarchyCaption = jpivotHierarchy.getCaption();
        this.hierarchyUniqueName = jpivotHierarchy.getUniqueName();
        this.dimensionCaption = ((XMLA_Dimension) jpivotHierarchy
                .getDimension()).getCaption();
    }

    public XMLA_Hierarchy getHierachyObject() {
        return jpivotHierarchy;
    }

}
