package quararix.olap.query;

import com.tonbeller.jpivot.xmla.XMLA_Level;

import java.util.HashMap;
import java.util.Map;

/**
 * Wraps a JPivot XMLA level and keeps one shared instance per level unique name, so repeated
 * lookups return the same object.
 */
public class Level extends AbstractLevel implements ILevel {

	private static Map<String, Level> map = new HashMap<String, Level>();
	
	private XMLA_Level jpivotLevel;
	
	/**
	 * The argument must be an XMLA_Level or the cast throws. The cache is a static HashMap
	 * guarded by the class lock, with no eviction, and a cached entry is never rebuilt when the same name is
	 * looked up again.
	 */
	public static synchronized Level getLevel(com.tonbeller.jpivot.olap.model.Level jpivotLevel) {
		String uniqueName = ((XMLA_Level) jpivotLevel).getUniqueName();
		Level level = map.get(uniqueName);
		if (level == null) {
			level = new Level(jpivotLevel);
			map.put(uniqueName, level);
		}
		return level;
	}

	private Level(com.tonbeller.jpivot.olap.model.Level level) {
		jpivotLevel = (XMLA_Level) level;
		depth = jpivotLevel.getDepth();
		hierarchyName = jpivotLevel.getHierUniqueName();
		hierarchy = Hierarchy.getHierarchy(jpivotLevel.getHierarchy());
		uniqueName = jpivotLevel.getUniqueName();
		caption = jpivotLevel.getCaption();
	}
}
