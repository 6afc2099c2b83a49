package quararix.catalogtree;

import java.util.List;

/**
 * Tells which resources a resource relies on, so they can go along with it (exports).
 */
public interface IGetRelyResource {

	/**
	 * These take the id of a page resource and give resource ids, which can go along with the
	 * page.
	 */
	List<String> getAllInteractByPageId(String pageId);

	List<String> getAllResIdInPage(String pageId);

	String getBusinessViewId(String id);

	/**
	 * Ids of the resources the resource of the given type and id refers to.
	 */
	List<String> getReferencedIdsById(String type, String id);
}
