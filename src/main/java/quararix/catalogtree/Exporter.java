/*
 * Base for type-specific exporters plus the shared writing helpers: attributesOf builds a resource
 * element's attributes from its node and its path, and writePermission writes the node's own
 * rights as a Permissions child. Subclasses choose what they take in accept and write it in
 * export, reaching the helpers through buildAttributes and exportPermission. CatalogTreeModule
 * calls both static helpers directly for plain folders, so folder and subclass output share the
 * same attributes and rights layout. Both helpers load the node again by id to reach fields the
 * element does not expose.
 */
package quararix.catalogtree;

import java.util.List;

import javax.xml.transform.sax.TransformerHandler;

import org.xml.sax.SAXException;
import org.xml.sax.helpers.AttributesImpl;

import quararix.usermanager.IUserManagerModule;
import quararix.util.XmlUtility;

/**
 * Writes the resources of the types it accepts into an export document; registered with the
 * catalog tree module together with its Importer.
 */
public abstract class Exporter {
	protected IUserManagerModule userManagerModule;
	protected ICatalogTreeModule catalogTreeModule;

	protected Exporter(IUserManagerModule userManagerModule, ICatalogTreeModule catalogTreeModule) {
		this.userManagerModule = userManagerModule;
		this.catalogTreeModule = catalogTreeModule;
	}

	public abstract boolean accept(ICatalogElement element);

	public abstract void export(ICatalogElement element, TransformerHandler handler) throws SAXException;

	protected AttributesImpl buildAttributes(ICatalogElement element) {
		return attributesOf(element);
	}

	protected void exportPermission(ICatalogElement element, TransformerHandler handler) throws SAXException {
		writePermission(element, handler);
	}

	/**
	 * id, name, alias, type (the catalog type), desc, order, hiddenInBrowse, customImage (when set) and path / path2: the
	 * names / aliases of the nodes above the element, each followed by "/".
	 */
	static AttributesImpl attributesOf(ICatalogElement element) {
		// Loaded for order and image, which ICatalogElement does not expose; a missing node gives
		// order 0 and no customImage.
		ResourceTreeNode node = ResourceTreeNodeDAO.getInstance().load(element.getId());
		AttributesImpl attrs = new AttributesImpl();
		XmlUtility.addAttribute(attrs, "id", element.getId());
		XmlUtility.addAttribute(attrs, "name", element.getName());
		XmlUtility.addAttribute(attrs, "alias", element.getAlias());
		XmlUtility.addAttribute(attrs, "type", element.getType());
		// A null description is written as an empty string.
		XmlUtility.addAttribute(attrs, "desc", element.getDesc() == null ? "" : element.getDesc());
		XmlUtility.addAttribute(attrs, "order", node == null || node.getOrder() == null ? "0" : node.getOrder().toString());
		XmlUtility.addAttribute(attrs, "hiddenInBrowse", String.valueOf(element.isHiddenInBrowse()));
		if (node != null && node.getImage() != null) {
			XmlUtility.addAttribute(attrs, "customImage", node.getImage());
		}
		StringBuilder path = new StringBuilder();
		StringBuilder path2 = new StringBuilder();
		List<? extends ICatalogElement> nodes = CatalogTreeModule.getInstance().getCatalogElementPath(element.getId());
		// Stops before the last entry, the element itself, so only ancestors appear: exporting C
		// in A, B, C gives path A/B/ from names and path2 from aliases; a tree top gives empty
		// strings.
		for (int i = 0; i < nodes.size() - 1; i++) {
			path.append(nodes.get(i).getName()).append('/');
			path2.append(nodes.get(i).getAlias()).append('/');
		}
		XmlUtility.addAttribute(attrs, "path", path.toString());
		XmlUtility.addAttribute(attrs, "path2", path2.toString());
		return attrs;
	}

	/**
	 * The element's own rights as a Permissions element.
	 */
	static void writePermission(ICatalogElement element, TransformerHandler handler) throws SAXException {
		ResourceTreeNode node = ResourceTreeNodeDAO.getInstance().load(element.getId());
		// Reads the node's own stored document, not the rights in effect, so an inheriting node
		// exports inherited=true even when an ancestor restricts it; a missing node exports as
		// inherited with no items.
		CatalogTreeHelper.ResourcePermission perm = CatalogTreeHelper.parse(node == null ? null : node.getPermission());
		AttributesImpl attrs = new AttributesImpl();
		XmlUtility.addAttribute(attrs, "inherited", String.valueOf(perm.isInherited()));
		if (perm.getOwner() != null) {
			XmlUtility.addAttribute(attrs, "user", perm.getOwner());
		}
		// Each Item is written as an empty element, the shape CatalogTreeHelper.parse reads back
		// after import.
		handler.startElement("", "", "Permissions", attrs);
		for (PermissionItem item : perm.getPermissionItems()) {
			AttributesImpl a = new AttributesImpl();
			XmlUtility.addAttribute(a, "type", item.getType());
			XmlUtility.addAttribute(a, "id", item.getId());
			XmlUtility.addAttribute(a, "purview", item.getPurview().name());
			handler.startElement("", "", "Item", a);
			handler.endElement("", "", "Item");
		}
		handler.endElement("", "", "Permissions");
	}
}
