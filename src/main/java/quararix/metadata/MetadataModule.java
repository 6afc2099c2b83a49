package quararix.metadata;

import java.util.List;
import java.util.concurrent.CopyOnWriteArrayList;

import quararix.catalogtree.ICatalogElement;
import quararix.catalogtree.ICatalogTreeModule;
import quararix.framework.IModule;
import quararix.metadata.assist.RefResource;

/**
 * Asks the registered references what a resource refers to.
 */
public class MetadataModule implements IMetadataModule, IModule {
	private static final MetadataModule instance = new MetadataModule();

	private ICatalogTreeModule catalogTreeModule;
	/**
	 * Copy-on-write, so a reference can be registered while another thread iterates in
	 * getRefResource.
	 */
	private final List<IReference> references = new CopyOnWriteArrayList<IReference>();

	public static MetadataModule getInstance() {
		return instance;
	}

	public void setCatalogTreeModule(ICatalogTreeModule catalogTreeModule) {
		this.catalogTreeModule = catalogTreeModule;
	}

	public void activate() {
	}

	/**
	 * Duplicates are not checked, so registering the same reference twice adds it twice.
	 */
	public void registerReference(IReference reference) {
		references.add(reference);
	}

	/**
	 * What the resource refers to, from the first reference accepting its type; null for an unknown
	 * id or a type none accepts.
	 */
	public RefResource getRefResource(String id) {
		// catalogTreeModule must be set before the first call.
		ICatalogElement element = catalogTreeModule.getCatalogElementById(id);
		if (element != null) {
			// The first accepting reference wins, so the order of registration decides between
			// references that accept the same type.
			for (IReference reference : references) {
				if (reference.accept(element.getType())) {
					return reference.getResource(element);
				}
			}
		}
		return null;
	}
}
