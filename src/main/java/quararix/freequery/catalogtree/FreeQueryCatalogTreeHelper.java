package quararix.freequery.catalogtree;

import java.util.HashSet;
import java.util.Set;

import quararix.catalogtree.ICatalogElement;
import quararix.catalogtree.ICatalogTreeModule;
import quararix.freequery.repository.BusinessView;
import quararix.freequery.repository.BusinessViewOutputField;
import quararix.oltp.FreeQueryModule;
import quararix.util.CatalogElementType;

/**
 * Keeps the catalog tree nodes of business views and their output fields in step with the saved
 * views.
 */
public class FreeQueryCatalogTreeHelper {
	private static final FreeQueryCatalogTreeHelper instance = new FreeQueryCatalogTreeHelper();

	public static FreeQueryCatalogTreeHelper getInstance() {
		return instance;
	}

	/**
	 * Puts the view under parentId, with a node for each of its output fields.
	 */
	public void createBusinessView(String parentId, BusinessView view, CatalogElementType type, int order) {
		FreeQueryModule.getInstance().getCatalogTreeModule().createResourceNode(parentId, view, type.name(), order);
		// The view node must exist before field nodes are created under it.
		updateBusinessView(view);
	}

	/**
	 * Field nodes under the view: created for new fields, updated for kept ones, deleted for
	 * fields the view no longer has.
	 */
	public void updateBusinessView(BusinessView view) {
		ICatalogTreeModule tree = FreeQueryModule.getInstance().getCatalogTreeModule();
		Set<String> ids = new HashSet<String>();
		// Order counts from 0 in the view's field order. Only new nodes take it, and kept nodes
		// keep their place.
		int order = 0;
		for (BusinessViewOutputField f : view.getFields()) {
			ids.add(f.getId());
			if (tree.getCatalogElementById(f.getId()) == null)
				tree.createCatalogElement(view.getId(), f.getId(), f.getName(), f.getAlias(), f.getDesc(), order,
						CatalogElementType.BUSINESS_VIEW_FIELD.name());
			else
				tree.updateCatalogElement(f.getId(), f.getAlias(), f.getDesc());
			order++;
		}
		// Only field nodes are pruned. Other children of the view stay.
		for (ICatalogElement e : tree.getChildElements(view.getId()))
			if (CatalogElementType.BUSINESS_VIEW_FIELD.name().equals(e.getType()) && !ids.contains(e.getId()))
				tree.deleteCatalogElement(e.getId());
	}
}
