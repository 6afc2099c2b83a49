package quararix.catalogtree;

import java.beans.BeanInfo;
import java.beans.Introspector;
import java.beans.PropertyDescriptor;
import java.util.ArrayList;
import java.util.Collection;
import java.util.HashMap;
import java.util.HashSet;
import java.util.List;
import java.util.Map;
import java.util.Set;

import quararix.QuararixException;
import quararix.repository.AbstractDAO;
import quararix.repository.IEditableResource;
import quararix.util.CommonErrorCode;

/**
 * Copies the resources of the types it accepts; registered with the catalog tree module.
 */
public abstract class Duplicator {
	protected ICatalogTreeModule catalogTreeModule;

	protected Duplicator(ICatalogTreeModule catalogTreeModule) {
		this.catalogTreeModule = catalogTreeModule;
	}

	public abstract boolean accept(ICatalogElement srcElement);

	/**
	 * Copies srcElement under toElement; returns the id of the copy.
	 */
	public abstract String duplicate(ICatalogElement toElement, ICatalogElement srcElement, String name, String alias,
			String desc);

	/**
	 * A new object of the class of src with its readable and writable properties (collections
	 * copied, not shared), then the given id, name, alias and description.
	 */
	protected Object cloneProperties(Object src, String id, String name, String alias, String desc) {
		try {
			// Needs a no-argument constructor that can be reached; otherwise the failure becomes
			// the wrapped error below.
			Object copy = src.getClass().getDeclaredConstructor().newInstance();
			// Object as the stop class leaves out getClass.
			BeanInfo info = Introspector.getBeanInfo(src.getClass(), Object.class);
			for (PropertyDescriptor p : info.getPropertyDescriptors()) {
				// Read-only and write-only properties are skipped, so they keep whatever the
				// constructor sets.
				if (p.getReadMethod() == null || p.getWriteMethod() == null) {
					continue;
				}
				Object value = p.getReadMethod().invoke(src);
				// Shallow copy: the collection is new but its elements are shared. Sets always
				// become HashSet and maps HashMap, so any sort or insertion order is lost.
				if (value instanceof List) {
					value = new ArrayList<Object>((Collection<?>) value);
				} else if (value instanceof Set) {
					value = new HashSet<Object>((Collection<?>) value);
				} else if (value instanceof Map) {
					value = new HashMap<Object, Object>((Map<?, ?>) value);
				}
				p.getWriteMethod().invoke(copy, value);
			}
			IEditableResource res = (IEditableResource) copy;
			// Set after the property copy so that they override the copied identity.
			res.setId(id);
			res.setName(name);
			res.setAlias(alias);
			res.setDesc(desc);
			return copy;
		} catch (Exception e) {
			// Every failure, including a class that is not an IEditableResource, becomes
			// UNKOWN_ERROR with the class name as detail.
			throw new QuararixException(CommonErrorCode.UNKOWN_ERROR, e).setDetail(src.getClass().getName());
		}
	}

	/**
	 * Copies the object behind srcElement through the DAO registered for its type and hangs the
	 * copy under toElement; returns the new id. An object with that id already is refused.
	 */
	@SuppressWarnings({ "unchecked", "rawtypes" })
	protected String duplicateSimpleResource(ICatalogElement toElement, ICatalogElement srcElement, String id,
			String name, String alias, String desc) {
		// A DAO must be registered for the source type, or the load below throws.
		AbstractDAO dao = CatalogTreeModule.getInstance().getDAO(srcElement.getType());
		Object src = dao.load(srcElement.getId());
		if (src == null) {
			throw new QuararixException(CatalogTreeErrorCode.CATALOG_ELEMENT_NOT_EXIST).setDetail(srcElement.getId());
		}
		// Checks the new id against the DAO, not the tree, and reports it with the
		// duplicate-folder error.
		if (dao.load(id) != null) {
			throw new QuararixException(CatalogTreeErrorCode.CATALOG_DUPLICATE_FOLDER)
					.setDetail(catalogTreeModule.getCatalogElementFullPath(id));
		}
		IEditableResource copy = (IEditableResource) cloneProperties(src, id, name, alias, desc);
		// The object is saved before its tree node; the node takes the copy's id, name, alias and
		// description.
		dao.save(copy);
		return catalogTreeModule.createResourceNode(toElement.getId(), copy, srcElement.getType()).getId();
	}
}
