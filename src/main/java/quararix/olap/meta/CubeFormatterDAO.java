/*
 * Stores a cube's per-member format settings as one XML string on the formatter record. Saving
 * serializes the member formatter list into that XML before persisting, and loading by cube id
 * parses the XML back into member formatters. The XML string, not the list, is what gets
 * persisted.
 */
package quararix.olap.meta;

import org.w3c.dom.Document;
import org.w3c.dom.Element;
import org.w3c.dom.Node;
import org.w3c.dom.NodeList;

import quararix.olap.OlapMetadataService;
import quararix.repository.AbstractDAO;
import quararix.util.XmlUtility;

/**
 * 
 * 立方体格式数据访问对象。
 * 
 */

public class CubeFormatterDAO extends AbstractDAO<CubeFormatter, String> {
	CubeFormatterDAO() {
		super(OlapMetadataService.getInstance().getDaoModule());
	}
	
	/**
	 * Builds a members root with one member element per formatter, each carrying name, data type,
	 * format type, hierarchy and solve order as attributes, then overwrites the formatter string
	 * and saves.
	 */
	public String createXmlAndSave(CubeFormatter object)
	{
		Document doc = XmlUtility.newDocument();
		//首先创建根节点
		Node root = doc.createElement("members");
		doc.appendChild(root);
		//最后处理属性节点
		for (int i = 0; i < object.getMemberFormatters().size(); i++) 
		{
			Element ele = doc.createElement("member");
			root.appendChild(ele);
			//见属性加到一级节点
			ele.setAttribute("memberName", object.getMemberFormatters().get(i).getMemberName());//成员名称
			ele.setAttribute("dataType", object.getMemberFormatters().get(i).getDataType());//数据类型
			ele.setAttribute("formatType", object.getMemberFormatters().get(i).getFormatType());//格式类型
			ele.setAttribute("hierarchy", object.getMemberFormatters().get(i).getHierarchy());//层次结构
			ele.setAttribute("solveOrder", object.getMemberFormatters().get(i).getSolveOrder());//求解顺序
		}
		
		// 成员及格式
		object.setFormatters(XmlUtility.save(doc));
		
		return super.save(object);
	}

	public CubeFormatter getCubeFormatterByCubeId(String cubeId) {

		// Expects at most one formatter per cube and returns null when the cube has none.
		CubeFormatter object = findByNamedQueryUnique("CubeFormatter.getByCubeId", new Object[] { cubeId });
		if (object == null) {
			return null;
		}
		Document doc = XmlUtility.parse(object.getFormatters());
		Element root = doc.getDocumentElement();
		NodeList nodeList = root.getElementsByTagName("member");
		if (nodeList != null && nodeList.getLength() > 0) {
			for (int i = 0; i < nodeList.getLength(); i++) {
				MemberFormatter mf = new MemberFormatter();
				Element ele = (Element) nodeList.item(i);
				// Under DOM rules a missing attribute reads as an empty string; hierarchy is the
				// exception and falls back to the formatter-level hierarchy below.
				mf.setMemberName(ele.getAttribute("memberName"));
				mf.setDataType(ele.getAttribute("dataType"));
				mf.setFormatType(ele.getAttribute("formatType"));
				if(ele.hasAttribute("hierarchy"))
				{
					mf.setHierarchy(ele.getAttribute("hierarchy"));
				}
				else
				{
					mf.setHierarchy(object.getHierarchy());
				}
				mf.setSolveOrder(ele.getAttribute("solveOrder"));
				// Entries are appended to the list already on the loaded object.
				object.getMemberFormatters().add(mf);
			}
		}
		
		return object;
	}
}
