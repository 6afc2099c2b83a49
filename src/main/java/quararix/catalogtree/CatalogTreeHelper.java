/*
 * Converts permission documents to and from ResourcePermission values: toXml builds a DOM tree and
 * serializes it, and parse reads the root attributes and Item children back.
 * createOwnerPermissionXml stamps a new node as inheriting and owned by the current user.
 * CatalogTreeModule stores these strings on nodes and parses them when resolving rights, and
 * Exporter writes the same shape into export files.
 */
package quararix.catalogtree;

import java.util.ArrayList;
import java.util.List;

import org.w3c.dom.Document;
import org.w3c.dom.Element;
import org.w3c.dom.NodeList;

import quararix.user.IUser;
import quararix.util.StringUtil;
import quararix.util.XmlUtility;

/**
 * Reads and writes the permission documents of resource nodes:
 * {@code <Permissions inherited="true|false" user="owner id"><Item type="USER|ROLE" id=".."
 * purview="REF|READ|WRITE"/></Permissions>}. A document marked inherited takes its rights from the
 * parent node; its items are ignored.
 */
public class CatalogTreeHelper {

	private CatalogTreeHelper() {
	}

	/**
	 * A document owned by the current user (none outside a call), inheriting its rights.
	 */
	public static String createOwnerPermissionXml() {
		IUser user = CatalogTreeModule.getInstance().getCurrentUser();
		// With no current user the owner attribute is left out, so a later parse reports a null
		// owner.
		return toXml(true, user == null ? null : user.getId(), new ArrayList<PermissionItem>());
	}

	static String toXml(boolean inherited, String owner, List<PermissionItem> items) {
		Document doc = XmlUtility.newDocument();
		Element root = doc.createElement("Permissions");
		doc.appendChild(root);
		root.setAttribute("inherited", String.valueOf(inherited));
		if (owner != null) {
			root.setAttribute("user", owner);
		}
		for (PermissionItem item : items) {
			Element e = doc.createElement("Item");
			e.setAttribute("type", item.getType());
			e.setAttribute("id", item.getId());
			e.setAttribute("purview", item.getPurview().name());
			root.appendChild(e);
		}
		return XmlUtility.save(root);
	}

	static ResourcePermission parse(String xml) {
		// Null or empty text reads as inherited with no owner and no items; effectivePermission
		// also uses this value when no node up the tree has rights of its own.
		if (StringUtil.isNullOrEmpty(xml)) {
			return new ResourcePermission(true, null, new ArrayList<PermissionItem>());
		}
		Element root = XmlUtility.parse(xml).getDocumentElement();
		List<PermissionItem> items = new ArrayList<PermissionItem>();
		NodeList list = root.getElementsByTagName("Item");
		for (int i = 0; i < list.getLength(); i++) {
			Element e = (Element) list.item(i);
			// PurviewType.valueOf throws IllegalArgumentException on an unknown purview name, so a
			// single bad item makes the whole parse fail.
			items.add(new PermissionItem(e.getAttribute("type"), e.getAttribute("id"),
					PurviewType.valueOf(e.getAttribute("purview"))));
		}
		String owner = root.hasAttribute("user") ? root.getAttribute("user") : null;
		// Only the exact text false turns inheritance off; a missing attribute or any other text,
		// such as FALSE, keeps it on.
		return new ResourcePermission(!"false".equals(root.getAttribute("inherited")), owner, items);
	}

	static class ResourcePermission implements IResourcePermission {
		private final boolean inherited;
		private final String owner;
		private final List<PermissionItem> items;

		ResourcePermission(boolean inherited, String owner, List<PermissionItem> items) {
			this.inherited = inherited;
			this.owner = owner;
			this.items = items;
		}

		public boolean isInherited() {
			return inherited;
		}

		public List<PermissionItem> getPermissionItems() {
			return items;
		}

		/**
		 * Package-private: CatalogTreeModule reads the owner for access checks and keeps it when
		 * rewriting items, and Exporter writes it out.
		 */
		String getOwner() {
			return owner;
		}
	}
}
