/*
 * Collects the distinct members seen in grid header cells, giving each a dense index in first-seen
 * order, and records the hierarchy for each row and column position, looked up in the XMLA model.
 * toJsonString serialises a three-element array: the member list, the hierarchy list (row
 * hierarchies then column ones, each ordered by hierarchy index), and the number of row
 * hierarchies. A column member's hierarchy index in the member list is offset by that count so it
 * points into the combined list.
 */
package quararix.olap.query.client;

import com.tonbeller.jpivot.xmla.XMLA_Hierarchy;
import com.tonbeller.jpivot.xmla.XMLA_Model;

import java.util.LinkedHashMap;
import java.util.Map;
import java.util.TreeMap;

import quararix.net.sf.json.JSONArray;
import quararix.net.sf.json.JSONObject;
import quararix.olap.query.IMember;
import quararix.olap.query.IOlapQueryBO;
import quararix.olap.query.OlapQueryBO;

public class OlapTableMemberInfos {

	private class Info {

		private Integer index;
		private OlapTableCell cell;
	}

	private Map<String, Info> membersMap = new LinkedHashMap<String, Info>();
	private Map<Integer, XMLA_Hierarchy> hierOnRowMap = new TreeMap<Integer, XMLA_Hierarchy>();
	private Map<Integer, XMLA_Hierarchy> hierOnColMap = new TreeMap<Integer, XMLA_Hierarchy>();
	private XMLA_Model model;

	public OlapTableMemberInfos(IOlapQueryBO queryBo) {
		this.model = ((OlapQueryBO) queryBo).getOlapModel();
	}

	public XMLA_Model getModel() {
		return model;
	}

	/**
	 * A repeated unique name returns its stored index; a new name gets the current map size, so
	 * indexes run 0, 1, 2 in first-seen order, and only that first cell is kept. Each hierarchy
	 * position is looked up once per axis.
	 */
	public Integer getUniqueNameIndex(OlapTableCell cell) {
		String uniqueName = cell.getUniqueName();
		Info info = membersMap.get(uniqueName);
		if (info == null) {
			info = new Info();
			info.index = membersMap.size();
			info.cell = cell;
			membersMap.put(uniqueName, info);

			Integer key = cell.getHierIndex();
			if (cell.isInCol()) {
				if (!hierOnColMap.containsKey(key)) {
					XMLA_Hierarchy hier = model.lookupHierByUName(cell.getHierName());
					hierOnColMap.put(key, hier);
				}
			} else {
				if (!hierOnRowMap.containsKey(key)) {
					XMLA_Hierarchy hier = model.lookupHierByUName(cell.getHierName());
					hierOnRowMap.put(key, hier);
				}
			}
		}

		return info.index;
	}

	private JSONArray toMemberJsonArray() {
		JSONArray jarray = new JSONArray();
		for (Info info : membersMap.values()) {
			OlapTableCell cell = info.cell;
			JSONObject jobj = new JSONObject();
			jobj.put("un", cell.getUniqueName());
			jobj.put("ca", cell.getCaption());
			if (cell.isInCol()) {
				// column hierarchies are numbered after all row hierarchies
				jobj.put("hi", hierOnRowMap.size() + cell.getHierIndex());
			} else {
				jobj.put("hi", cell.getHierIndex());
			}

			IMember m = (IMember) cell.getData();
			// Bit flags: 1 has parent, 2 has children, 4 calculated, 8 collapsible; e.g. a
			// calculated member with children gives 6, and 0 leaves out the key.
			int attr = 0;
			if (m.isHasParent()) {
				attr |= 1;
			}
			if (m.getChildrenCardinality() != 0L) {
				attr |= 1 << 1;
			}
			if (m.isCalculated()) {
				attr |= 1 << 2;
			}
			if (cell.isCanCollapse()) {
				attr |= 1 << 3;
			}
			if (attr != 0) {
				jobj.put("at", attr);
			}

			jarray.put(jobj);
		}
		return jarray;
	}

	private JSONArray toHierarchyJsonArray() {
		JSONArray jarray = new JSONArray();
		for (XMLA_Hierarchy hier : hierOnRowMap.values()) {
			JSONObject jobj = new JSONObject();
			jarray.put(jobj);
			jobj.put("n", hier.getUniqueName());
			jobj.put("t", hier.getDimType());
		}
		for (XMLA_Hierarchy hier : hierOnColMap.values()) {
			JSONObject jobj = new JSONObject();
			jarray.put(jobj);
			jobj.put("n", hier.getUniqueName());
			jobj.put("t", hier.getDimType());
		}
		return jarray;
	}

	public String toJsonString() {
		JSONArray jobj = new JSONArray();
		jobj.put(toMemberJsonArray());
		jobj.put(toHierarchyJsonArray());
		jobj.put(hierOnRowMap.size());
		return jobj.toString();
	}
}
