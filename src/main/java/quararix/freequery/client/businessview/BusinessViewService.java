package quararix.freequery.client.businessview;

import java.util.ArrayList;
import java.util.List;

import quararix.QuararixException;
import quararix.freequery.FreeQueryErrorCode;
import quararix.freequery.catalogtree.FreeQueryCatalogTreeHelper;
import quararix.freequery.metadata.BusinessViewBO;
import quararix.freequery.metadata.JavaQuery;
import quararix.freequery.repository.BusinessView;
import quararix.freequery.repository.BusinessViewOutputField;
import quararix.freequery.repository.FreeQueryDAOFactory;
import quararix.freequery.repository.IField;
import quararix.oltp.FreeQueryModule;
import quararix.state.IStateModule;
import quararix.util.CatalogElementType;
import quararix.util.UUIDGenerator;

/**
 * Editing of business views for the client. An opened view is kept in the session under its
 * client id until closed.
 */
public class BusinessViewService {
	private static final BusinessViewService instance = new BusinessViewService();

	public static BusinessViewService getInstance() {
		return instance;
	}

	private static IStateModule state() {
		return FreeQueryModule.getInstance().getStateModule();
	}

	/**
	 * Nothing under the id, or anything other than a view, counts as not open.
	 */
	private static BusinessViewBO get(String clientId) {
		Object bo = state().getSessionAttribute(clientId);
		if (!(bo instanceof BusinessViewBO))
			throw new QuararixException(FreeQueryErrorCode.BUSINESSVIEW_NOT_EXIST).setDetail(clientId);
		return (BusinessViewBO) bo;
	}

	private static JavaQuery getJavaQuery(String clientId, String javaQueryId) {
		BusinessViewBO bo = get(clientId);
		// The id must be that of the view's current main query, so an id from a replaced query is
		// refused.
		if (!(bo.getMainQuery() instanceof JavaQuery) || !bo.getMainQuery().getId().equals(javaQueryId))
			throw new QuararixException(FreeQueryErrorCode.JAVAQUERY_DEFINE_NOT_EXIST).setDetail(javaQueryId);
		return (JavaQuery) bo.getMainQuery();
	}

	/**
	 * A new view to be saved under parentId; returns its client id and parentId.
	 */
	public Object[] createBusinessView(String parentId, boolean javaView) {
		// A fresh id, so a new view never takes the key of an open one.
		String clientId = UUIDGenerator.generate();
		state().setSessionAttribute(clientId, new BusinessViewBO(clientId, true, javaView));
		return new Object[] { clientId, parentId };
	}

	/**
	 * Opens the saved view; returns its client id (the view id) and the id of its catalog parent.
	 */
	public Object[] openBusinessView(String id) {
		// The saved view's id is its session key, so opening it twice uses one key.
		state().setSessionAttribute(id, new BusinessViewBO(id, false, true));
		return new Object[] { id, FreeQueryModule.getInstance().getCatalogTreeModule().getParentCatalogElement(id).getId() };
	}

	public void closeBusinessView(String clientId) {
		Object bo = state().getSessionAttribute(clientId);
		// A Java query's data is closed before the view leaves the session. An unknown id only
		// removes the attribute.
		if (bo instanceof BusinessViewBO && ((BusinessViewBO) bo).getMainQuery() instanceof JavaQuery)
			((JavaQuery) ((BusinessViewBO) bo).getMainQuery()).closeJavaQueryData();
		state().removeSessionAttribute(clientId);
	}

	/**
	 * Makes a query on the stored Java query define the view's main query.
	 */
	public JavaQuery createJavaQuery(String clientId, String defineId) {
		return get(clientId).createJavaQuery(defineId);
	}

	/**
	 * The Java query's parameter javaParamName takes the value of the report parameter paramId.
	 */
	public void bindParamToJavaParam(String clientId, String javaQueryId, String javaParamName, String paramId) {
		getJavaQuery(clientId, javaQueryId).getParamBindings().put(javaParamName, paramId);
	}

	public void updateJavaSelectFields(String clientId, String javaQueryId, List<String> fieldIds) {
		// Called only to check that javaQueryId is the current main query.
		getJavaQuery(clientId, javaQueryId);
		get(clientId).updateJavaSelectFields(fieldIds);
	}

	public List<IField> getOutputFieldList(String clientId) {
		// A new list, but the fields in it are the session's own objects.
		return new ArrayList<IField>(get(clientId).getOutputFields());
	}

	/**
	 * Sets the alias, dataType, name or desc of an output field.
	 */
	public void setOutputFieldInfo(String clientId, String fieldId, String key, String value) {
		// Every field with the id is changed. An unknown key or field id changes nothing.
		for (BusinessViewOutputField f : get(clientId).getOutputFields()) {
			if (!f.getId().equals(fieldId))
				continue;
			if ("alias".equals(key))
				f.setAlias(value);
			else if ("dataType".equals(key))
				f.setDataType(value);
			else if ("name".equals(key))
				f.setName(value);
			else if ("desc".equals(key))
				f.setDesc(value);
		}
	}

	/**
	 * Saves the view as a new Java business view under parentId; returns its id.
	 */
	public String saveAs(String clientId, String parentId, String name, String alias, String desc) {
		BusinessViewBO bo = get(clientId);
		BusinessView view = new BusinessView();
		// Always a new id, so saving twice gives two views.
		view.setId(UUIDGenerator.generate());
		view.setName(name);
		view.setAlias(alias);
		view.setDesc(desc);
		bo.writeTo(view);
		FreeQueryDAOFactory.getBusinessViewDAO().save(view);
		FreeQueryCatalogTreeHelper.getInstance().createBusinessView(parentId, view, CatalogElementType.JAVA_BUSINESS_VIEW, 0);
		return view.getId();
	}

	/**
	 * Saves the view over the saved view id; a non-null alias renames it.
	 */
	public void overwrite(String clientId, String id, String alias) {
		BusinessView view = FreeQueryDAOFactory.getBusinessViewDAO().load(id);
		// An unknown id fails before anything is written.
		if (view == null)
			throw new QuararixException(FreeQueryErrorCode.BUSINESSVIEW_NOT_EXIST).setDetail(id);
		get(clientId).writeTo(view);
		if (alias != null)
			view.setAlias(alias);
		FreeQueryDAOFactory.getBusinessViewDAO().update(view);
		// The catalog field nodes follow the saved fields.
		FreeQueryCatalogTreeHelper.getInstance().updateBusinessView(view);
	}
}
