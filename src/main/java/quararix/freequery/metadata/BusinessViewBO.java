package quararix.freequery.metadata;

import java.util.ArrayList;
import java.util.LinkedHashSet;
import java.util.List;
import java.util.Set;

import org.w3c.dom.Document;
import org.w3c.dom.Element;
import org.w3c.dom.Node;

import quararix.QuararixException;
import quararix.freequery.FreeQueryErrorCode;
import quararix.freequery.expression.Expression;
import quararix.freequery.repository.BusinessView;
import quararix.freequery.repository.BusinessViewOutputField;
import quararix.freequery.repository.FreeQueryDAOFactory;
import quararix.freequery.repository.JavaQueryDefineField;
import quararix.freequery.repository.Parameter;
import quararix.util.XmlUtility;

/**
 * A business view being edited or used: its main query (a Java query or an SQL text query), the
 * parameters it puts out and its output fields. Saved, its query goes to the BusinessView's
 * define XML and its fields to the BusinessView's fields.
 */
public class BusinessViewBO {
	private final String id;
	private final boolean javaView;
	private AbstractQuery mainQuery;
	private final List<OutputParameter> outputParameters = new ArrayList<OutputParameter>();
	private final List<BusinessViewOutputField> outputFields = new ArrayList<BusinessViewOutputField>();

	/**
	 * A new view when isNew; otherwise the saved view with this id, read from the repository.
	 */
	public BusinessViewBO(String id, boolean isNew, boolean javaView) {
		this.id = id;
		if (isNew) {
			this.javaView = javaView;
			return;
		}
		BusinessView view = FreeQueryDAOFactory.getBusinessViewDAO().load(id);
		if (view == null)
			throw new QuararixException(FreeQueryErrorCode.BUSINESSVIEW_NOT_EXIST).setDetail(id);
		Element root = XmlUtility.parse(view.getDefineXml()).getDocumentElement();
		this.javaView = Boolean.parseBoolean(root.getAttribute("javaView"));
		Element q = XmlUtility.getChildElementByTagName(root, "JavaQuery");
		if (q != null) {
			JavaQuery jq = createJavaQuery(q.getAttribute("defineId"));
			for (Node n = q.getFirstChild(); n != null; n = n.getNextSibling()) {
				if (!(n instanceof Element))
					continue;
				Element e = (Element) n;
				if ("Field".equals(e.getNodeName()))
					jq.getSelectFields().add(e.getAttribute("id"));
				else
					jq.getParamBindings().put(e.getAttribute("name"), e.getAttribute("paramId"));
			}
		} else {
			q = XmlUtility.getChildElementByTagName(root, "TextQuery");
			if (q != null)
				createTextQuery(XmlUtility.getTextContent(q));
		}
		for (BusinessViewOutputField f : view.getFields())
			outputFields.add(copyField(f.getId(), f.getName(), f.getAlias(), f.getDataType()));
	}

	public String getId() {
		return id;
	}

	public AbstractQuery getMainQuery() {
		return mainQuery;
	}

	public JavaQuery createJavaQuery(String defineId) {
		JavaQuery jq = new JavaQuery(defineId);
		mainQuery = jq;
		return jq;
	}

	/**
	 * Makes an SQL text query the main query; each parameter it uses (^P_id^) becomes an output
	 * parameter.
	 */
	public void createTextQuery(String sql) {
		mainQuery = new TextQuery(sql);
		Set<String> ids = new LinkedHashSet<String>();
		for (String[] token : Expression.tokenize(sql))
			if ("P".equals(token[0]))
				ids.add(token[1]);
		for (String paramId : ids) {
			Parameter p = FreeQueryDAOFactory.getParameterDAO().load(paramId);
			if (p == null)
				throw new QuararixException(FreeQueryErrorCode.PARAM_NOT_EXIST).setDetail(paramId);
			outputParameters.add(new OutputParameter(id, p));
		}
	}

	public List<OutputParameter> getOutputParameters() {
		return outputParameters;
	}

	public void clearOutputParameters() {
		outputParameters.clear();
	}

	public List<BusinessViewOutputField> getOutputFields() {
		return outputFields;
	}

	/**
	 * The output fields become the given fields of the Java query, in that order.
	 */
	public void updateJavaSelectFields(List<String> fieldIds) {
		JavaQuery jq = (JavaQuery) mainQuery;
		jq.getSelectFields().clear();
		jq.getSelectFields().addAll(fieldIds);
		outputFields.clear();
		List<JavaQueryDefineField> fields = jq.getDefine().getFields();
		for (String fieldId : fieldIds)
			for (JavaQueryDefineField f : fields)
				if (f.getId().equals(fieldId))
					outputFields.add(copyField(id + "." + outputFields.size(), f.getName(), f.getAlias(),
							f.getDataType() == null ? null : f.getDataType().name()));
	}

	private static BusinessViewOutputField copyField(String id, String name, String alias, String dataType) {
		BusinessViewOutputField field = new BusinessViewOutputField();
		field.setId(id);
		field.setName(name);
		field.setAlias(alias);
		field.setDataType(dataType);
		return field;
	}

	/**
	 * Writes the definition into the saved view: define XML and output fields, numbered so their
	 * ids keep their order.
	 */
	public void writeTo(BusinessView view) {
		Document doc = XmlUtility.newDocument();
		Element root = doc.createElement("BusinessView");
		root.setAttribute("javaView", String.valueOf(javaView));
		doc.appendChild(root);
		if (mainQuery instanceof JavaQuery) {
			JavaQuery jq = (JavaQuery) mainQuery;
			Element q = doc.createElement("JavaQuery");
			q.setAttribute("defineId", jq.getDefineId());
			root.appendChild(q);
			for (String fieldId : jq.getSelectFields()) {
				Element e = doc.createElement("Field");
				e.setAttribute("id", fieldId);
				q.appendChild(e);
			}
			for (java.util.Map.Entry<String, String> b : jq.getParamBindings().entrySet()) {
				Element e = doc.createElement("Param");
				e.setAttribute("name", b.getKey());
				e.setAttribute("paramId", b.getValue());
				q.appendChild(e);
			}
		} else if (mainQuery instanceof TextQuery) {
			Element q = doc.createElement("TextQuery");
			XmlUtility.setTextContent(q, ((TextQuery) mainQuery).getSql());
			root.appendChild(q);
		}
		view.setDefineXml(XmlUtility.save(root));
		List<BusinessViewOutputField> fields = view.getFields();
		if (fields == null) {
			fields = new ArrayList<BusinessViewOutputField>();
			view.setFields(fields);
		}
		for (int i = 0; i < outputFields.size(); i++) {
			BusinessViewOutputField f = outputFields.get(i);
			BusinessViewOutputField saved = i < fields.size() ? fields.get(i) : null;
			if (saved == null) {
				saved = new BusinessViewOutputField();
				saved.setId(view.getId() + String.format(".F%03d", i));
				saved.setView(view);
				fields.add(saved);
			}
			saved.setName(f.getName());
			saved.setAlias(f.getAlias());
			saved.setDataType(f.getDataType());
		}
		while (fields.size() > outputFields.size())
			fields.remove(fields.size() - 1);
	}
}
