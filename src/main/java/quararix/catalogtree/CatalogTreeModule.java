/*
 * Keeps the resource tree of ResourceTreeNode rows, reached through ResourceTreeNodeDAO, together
 * with the per-type registries other modules fill. Every creation path ends in createChild, which
 * stamps times, saves and notifies listeners; updates load a node, change it and usually refresh
 * its modified time. Walking parent links with path drives the full path, the move check and
 * rights, where effectivePermission takes the nearest non-inherited document and isAccessible
 * matches its items against the user and roles. Export streams SAX events through the registered
 * exporters with folders recursing, and import parses a DOM and dispatches to importers, making or
 * updating folders. setDaoModule must run before activate, which uses it.
 */
package quararix.catalogtree;

import java.io.InputStream;
import java.io.OutputStream;
import java.util.ArrayList;
import java.util.Collections;
import java.util.Date;
import java.util.HashSet;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;
import java.util.Set;
import java.util.concurrent.ConcurrentHashMap;
import java.util.concurrent.CopyOnWriteArrayList;

import javax.xml.parsers.DocumentBuilderFactory;
import javax.xml.transform.sax.SAXTransformerFactory;
import javax.xml.transform.sax.TransformerHandler;
import javax.xml.transform.stream.StreamResult;

import org.apache.log4j.Logger;
import org.w3c.dom.Element;
import org.w3c.dom.Node;
import org.w3c.dom.NodeList;
import org.xml.sax.helpers.AttributesImpl;

import quararix.QuararixException;
import quararix.catalogtree.CatalogTreeHelper.ResourcePermission;
import quararix.chart.IChartService;
import quararix.framework.IModule;
import quararix.repository.AbstractDAO;
import quararix.repository.IDAOModule;
import quararix.repository.IEditableResource;
import quararix.state.IStateModule;
import quararix.user.IRole;
import quararix.user.IUser;
import quararix.usermanager.IUserManagerModule;
import quararix.util.CommonErrorCode;
import quararix.util.UUIDGenerator;
import quararix.util.XmlUtility;

/**
 * The resource tree (t_restree) and the registries other modules fill: the DAO behind each node
 * type, the importers and exporters, the duplicators and the getters of relied-on resources.
 * A node without rights of its own takes its parent's; a tree top without rights is open to all.
 * Administrators, and calls made outside a user's request (no current user), may do everything.
 */
public class CatalogTreeModule implements ICatalogTreeModule, IModule {
	private static final Logger log = Logger.getLogger(CatalogTreeModule.class);
	private static final CatalogTreeModule instance = new CatalogTreeModule();

	private IDAOModule daoModule;
	private IStateModule stateModule;
	private IUserManagerModule userManagerModule;
	private IChartService chartService;

	/**
	 * Keyed by node type; getElement, deleteCatalogElement and Duplicator find the DAO for a
	 * node's resource here.
	 */
	private final Map<String, AbstractDAO<?, ?>> daos = new ConcurrentHashMap<String, AbstractDAO<?, ?>>();
	/**
	 * Importers and exporters are added in pairs and the first that accepts wins, so registration
	 * order settles overlaps.
	 */
	private final List<Importer> importers = new CopyOnWriteArrayList<Importer>();
	private final List<Exporter> exporters = new CopyOnWriteArrayList<Exporter>();
	private final List<Duplicator> duplicators = new CopyOnWriteArrayList<Duplicator>();
	/**
	 * One getter per name; registering a name again replaces its getter, and iteration follows
	 * first-registration order.
	 */
	private final Map<String, IGetRelyResource> relyResources = new LinkedHashMap<String, IGetRelyResource>();
	/**
	 * Types whose children getChildElements hides; getAllChildren still lists them.
	 */
	private final Set<String> nonChildTypes = Collections.synchronizedSet(new HashSet<String>());
	/**
	 * Types written and read as plain folders when no exporter or importer accepts them; FOLDER is
	 * present from the start.
	 */
	private final Set<String> folderTypes = Collections.synchronizedSet(new HashSet<String>(Collections.singleton("FOLDER")));
	private final List<ICatalogTreeListener> listeners = new CopyOnWriteArrayList<ICatalogTreeListener>();

	protected CatalogTreeModule() {
	}

	public static CatalogTreeModule getInstance() {
		return instance;
	}

	public IDAOModule getDaoModule() {
		return daoModule;
	}

	public void setDaoModule(IDAOModule daoModule) {
		this.daoModule = daoModule;
	}

	public void setStateModule(IStateModule stateModule) {
		this.stateModule = stateModule;
	}

	public void setUserManagerModule(IUserManagerModule userManagerModule) {
		this.userManagerModule = userManagerModule;
	}

	public void setChartService(IChartService chartService) {
		this.chartService = chartService;
	}

	public void activate() {
		daoModule.addPOJOClass(ResourceTreeNode.class);
	}

	/**
	 * Null when no state module is set or it reports no user; isAccessible then grants everything.
	 */
	IUser getCurrentUser() {
		return stateModule == null ? null : stateModule.getCurrentUser();
	}

	private ResourceTreeNodeDAO dao() {
		return ResourceTreeNodeDAO.getInstance();
	}

	// ---- registries

	public void registerDAO(String type, AbstractDAO<?, ?> dao) {
		daos.put(type, dao);
	}

	public AbstractDAO<?, ?> getDAO(String type) {
		return daos.get(type);
	}

	public void registerExporter(Importer importer, Exporter exporter) {
		importers.add(importer);
		exporters.add(exporter);
	}

	public synchronized void registerGetRelyResource(String name, IGetRelyResource getRelyResource) {
		relyResources.put(name, getRelyResource);
	}

	public void registerNonChildElementType(String type) {
		nonChildTypes.add(type);
	}

	public void registerFolderType(String type) {
		folderTypes.add(type);
	}

	public void registerDuplicator(Duplicator duplicator) {
		duplicators.add(duplicator);
	}

	public void addCatalogTreeListener(ICatalogTreeListener listener) {
		listeners.add(listener);
	}

	// ---- changes

	public ICatalogElement createResourceNode(String parentId, IEditableResource resource, String type) {
		// Delegates with order 0.
		return createResourceNode(parentId, resource, type, 0);
	}

	public ICatalogElement createResourceNode(String parentId, IEditableResource resource, String type, int order) {
		return createCatalogElement(parentId, resource.getId(), resource.getName(), resource.getAlias(),
				resource.getDesc(), order, type);
	}

	public ICatalogElement createCatalogElement(String parentId, String id, String name, String alias, String desc,
			int order, String type) {
		ResourceTreeNode node = new ResourceTreeNode();
		node.setId(id);
		node.setName(name);
		node.setAlias(alias);
		node.setDesc(desc);
		node.setType(type);
		node.setOrder(order);
		// New nodes start inherited and owned by the current user.
		node.setPermission(CatalogTreeHelper.createOwnerPermissionXml());
		return createChild(parentId, node);
	}

	public ICatalogElement createFolder(String parentId, String name, String alias, String desc, String type,
			boolean hiddenInBrowse) {
		ResourceTreeNode node = new ResourceTreeNode();
		// Folders get a freshly generated id, whereas createCatalogElement keeps the id the caller
		// passes.
		node.setId(UUIDGenerator.generate());
		node.setName(name);
		node.setAlias(alias);
		node.setDesc(desc);
		// A null type makes a plain FOLDER.
		node.setType(type == null ? "FOLDER" : type);
		node.setOrder(0);
		node.setHidden(hiddenInBrowse);
		node.setPermission(CatalogTreeHelper.createOwnerPermissionXml());
		return createChild(parentId, node);
	}

	/**
	 * Saves a node under parentId, stamped with the current time, and tells the listeners.
	 */
	public ICatalogElement createChild(String parentId, ResourceTreeNode node) {
		// One Date serves both stamps so created and modified match exactly on a new node.
		Date now = new Date();
		node.setParentId(parentId);
		node.setCreated(now);
		node.setLastModified(now);
		// A node cloned in duplicateCatalogElement keeps the source's order, which may be null;
		// this sets 0 then.
		if (node.getOrder() == null) {
			node.setOrder(0);
		}
		// Listeners run after the save, each with the same wrapper; if one throws, the rest are
		// skipped and the node stays saved.
		dao().save(node);
		ICatalogElement element = new CatalogElement(node);
		for (ICatalogTreeListener l : listeners) {
			l.onCatalogElementCreated(element);
		}
		return element;
	}

	private ResourceTreeNode loadNode(String id) {
		// A null id and a missing row both end in CATALOG_ELEMENT_NOT_EXIST with the id as detail.
		ResourceTreeNode node = id == null ? null : dao().load(id);
		if (node == null) {
			throw new QuararixException(CatalogTreeErrorCode.CATALOG_ELEMENT_NOT_EXIST).setDetail(id);
		}
		return node;
	}

	/**
	 * Alias, description, hidden, move and explicit last-modified updates pass through here; image
	 * and status updates do not change the modified time.
	 */
	private void touch(ResourceTreeNode node) {
		node.setLastModified(new Date());
		dao().update(node);
	}

	public void updateCatalogElement(String id, String alias, String desc) {
		ResourceTreeNode node = loadNode(id);
		node.setAlias(alias);
		node.setDesc(desc);
		touch(node);
	}

	public void updateCatalogElementEx(String id, String alias, String desc, boolean hiddenInBrowse) {
		ResourceTreeNode node = loadNode(id);
		node.setAlias(alias);
		node.setDesc(desc);
		node.setHidden(hiddenInBrowse);
		touch(node);
	}

	public void updateCatalogElementImage(String id, String image) {
		ResourceTreeNode node = loadNode(id);
		node.setImage(image);
		dao().update(node);
	}

	public void updateCatalogElementLastModifiedDate(String id) {
		touch(loadNode(id));
	}

	public void updateResourceTreeNodeStatus(String id, ResourceStatus status) {
		ResourceTreeNode node = loadNode(id);
		node.setStatus(status == null ? null : status.name());
		dao().update(node);
	}

	public void moveCatalogElement(String id, String parentId) {
		ResourceTreeNode node = loadNode(id);
		// Refuses to make a node its own ancestor: if id lies on the path from the top to
		// parentId, such as moving A under C where C's path is A, B, C, or under itself,
		// IllegalArgumentException is thrown before anything is saved.
		for (ResourceTreeNode ancestor : path(parentId)) {
			if (ancestor.getId().equals(id)) {
				throw new IllegalArgumentException(id);
			}
		}
		node.setParentId(parentId);
		touch(node);
	}

	/**
	 * The object behind a node, loaded by the DAO registered for its type; null when no DAO is.
	 */
	public Object getElement(String id) {
		// loadNode throws for an unknown id, so a null result here only means no DAO is registered
		// for the node's type.
		ResourceTreeNode node = loadNode(id);
		AbstractDAO<?, ?> dao = daos.get(node.getType());
		return dao == null ? null : load(dao, id);
	}

	@SuppressWarnings({ "unchecked", "rawtypes" })
	private static Object load(AbstractDAO dao, String id) {
		return dao.load(id);
	}

	@SuppressWarnings({ "unchecked", "rawtypes" })
	public void deleteCatalogElement(String id) {
		// A missing id returns quietly, so deleting twice does no harm.
		ResourceTreeNode node = dao().load(id);
		if (node == null) {
			return;
		}
		// Children go first, depth first, so each subtree is removed before its parent node.
		for (ResourceTreeNode child : dao().getChildren(id)) {
			deleteCatalogElement(child.getId());
		}
		// The resource row shares the node's id: it goes through the DAO of its type, then charts
		// keyed by that id, then the tree node itself.
		AbstractDAO dao = daos.get(node.getType());
		if (dao != null) {
			dao.deleteById(id);
		}
		if (chartService != null) {
			chartService.deleteCharts(id);
		}
		dao().delete(node);
	}

	public ICatalogElement duplicateCatalogElement(ICatalogElement toElement, ICatalogElement srcElement, String id,
			String name, String alias, String desc) {
		// The name clash is checked only among toElement's children; the new id itself is not
		// checked here.
		if (dao().getChildByName(toElement.getId(), name) != null) {
			throw new QuararixException(CatalogTreeErrorCode.CATALOG_DUPLICATE_FOLDER)
					.setDetail(getCatalogElementFullPath(toElement.getId()));
		}
		// The source node is cloned, not changed; id, texts and status are replaced, and
		// createChild then sets parent and times and saves it as a new row.
		ResourceTreeNode node = loadNode(srcElement.getId()).clone();
		node.setId(id);
		node.setName(name);
		node.setAlias(alias);
		node.setDesc(desc);
		node.setStatus(null);
		return createChild(toElement.getId(), node);
	}

	/**
	 * Copies a resource under toId with the first registered duplicator that accepts it; returns
	 * the id of the copy.
	 */
	public String duplicate(String srcId, String toId, String name, String alias, String desc) {
		// Read right on the source and write right on the target are checked before loading; an
		// unknown id passes these checks, since isAccessible treats it as accessible.
		assertAccessible(srcId, PurviewType.READ);
		assertAccessible(toId, PurviewType.WRITE);
		ICatalogElement src = getCatalogElementById(srcId);
		ICatalogElement to = getCatalogElementById(toId);
		// The first accepting duplicator wins, so registration order matters when several accept a
		// type.
		for (Duplicator d : duplicators) {
			if (d.accept(src)) {
				return d.duplicate(to, src, name, alias, desc);
			}
		}
		throw new QuararixException(CatalogTreeErrorCode.CATALOG_NO_DUPLICATOR).setDetail(src.getType());
	}

	// ---- reading

	public ICatalogElement getCatalogElementById(String id) {
		// Unlike loadNode, a null or unknown id gives null rather than an exception.
		ResourceTreeNode node = id == null ? null : dao().load(id);
		return node == null ? null : new CatalogElement(node);
	}

	public ICatalogElement getParentCatalogElement(String id) {
		ResourceTreeNode node = id == null ? null : dao().load(id);
		// Also null for a tree top, because its null parent id yields no element.
		return node == null ? null : getCatalogElementById(node.getParentId());
	}

	private List<ICatalogElement> wrap(List<ResourceTreeNode> nodes, boolean readableOnly) {
		List<ICatalogElement> result = new ArrayList<ICatalogElement>();
		for (ResourceTreeNode node : nodes) {
			// Filtered lists drop nodes the current user cannot read; getAllChildren and the path
			// list skip the check.
			if (!readableOnly || isAccessible(node, PurviewType.READ)) {
				result.add(new CatalogElement(node));
			}
		}
		return result;
	}

	public List<? extends ICatalogElement> getChildElements(String id) {
		ResourceTreeNode node = dao().load(id);
		// A node of a non-child type lists no children here even when rows under it exist.
		if (node != null && nonChildTypes.contains(node.getType())) {
			return new ArrayList<ICatalogElement>();
		}
		return wrap(dao().getChildren(id), true);
	}

	public List<? extends ICatalogElement> getChildElementsWithPurviewType(String id, String type) {
		return wrap(dao().getChildrenByType(id, type), true);
	}

	public List<? extends ICatalogElement> getAllChildren(String id) {
		return wrap(dao().getChildren(id), false);
	}

	public ICatalogElement getChildElementByType(String id, String type) {
		List<ResourceTreeNode> nodes = dao().getChildrenByType(id, type);
		// Only the first match is returned, in the order the DAO gives.
		return nodes.isEmpty() ? null : new CatalogElement(nodes.get(0));
	}

	public ICatalogElement getChildElementByName(String id, String name) {
		ResourceTreeNode node = dao().getChildByName(id, name);
		return node == null ? null : new CatalogElement(node);
	}

	/**
	 * Follows parent ids upward and inserts each node at the front, giving top-down order: C under
	 * B under A yields A, B, C. The seen set stops a loop in parent links, a missing parent ends
	 * the walk, and an unknown id gives an empty list.
	 */
	private List<ResourceTreeNode> path(String id) {
		List<ResourceTreeNode> path = new ArrayList<ResourceTreeNode>();
		Set<String> seen = new HashSet<String>();
		ResourceTreeNode node = id == null ? null : dao().load(id);
		while (node != null && seen.add(node.getId())) {
			path.add(0, node);
			node = node.getParentId() == null ? null : dao().load(node.getParentId());
		}
		return path;
	}

	public List<? extends ICatalogElement> getCatalogElementPath(String id) {
		return wrap(path(id), false);
	}

	public String getCatalogElementFullPath(String id) {
		StringBuilder buf = new StringBuilder();
		for (ResourceTreeNode node : path(id)) {
			// Joins aliases with slashes and no leading slash: aliases a, b, c along the path give
			// a/b/c.
			buf.append(buf.length() == 0 ? "" : "/").append(node.getAlias());
		}
		return buf.toString();
	}

	// ---- rights

	/**
	 * The rights of the nearest node up the tree that has its own; inherited and empty when none
	 * has.
	 */
	private ResourcePermission effectivePermission(ResourceTreeNode node) {
		// Checks the node itself first and then each ancestor, so the node's own non-inherited
		// rights win over any ancestor's.
		List<ResourceTreeNode> path = path(node.getId());
		for (int i = path.size() - 1; i >= 0; i--) {
			ResourcePermission perm = CatalogTreeHelper.parse(path.get(i).getPermission());
			if (!perm.isInherited()) {
				return perm;
			}
		}
		// No node up the tree has its own rights: inherited with no owner, which isAccessible
		// treats as open.
		return CatalogTreeHelper.parse(null);
	}

	private boolean isAccessible(ResourceTreeNode node, PurviewType purviewType) {
		IUser user = getCurrentUser();
		// Tests run in order: no user, then administrator, then open or owner, then the items.
		if (user == null || userManagerModule != null && userManagerModule.isAdmin(user.getId())) {
			return true;
		}
		ResourcePermission perm = effectivePermission(node);
		// Only the owner of the document in effect counts, so owning a node that inherits from a
		// restricted ancestor grants nothing here.
		if (perm.isInherited() || user.getId().equals(perm.getOwner())) {
			return true;
		}
		Set<String> roles = getRoleIds(user);
		for (PermissionItem item : perm.getPermissionItems()) {
			// USER items compare with the user id; an item of any other type compares with the
			// user's role ids.
			boolean mine = PermissionItem.USER.equals(item.getType()) ? user.getId().equals(item.getId())
					: roles.contains(item.getId());
			// Rights rank by PurviewType declaration order, so an item whose purview is declared
			// at or after the requested one grants it.
			if (mine && item.getPurview().ordinal() >= purviewType.ordinal()) {
				return true;
			}
		}
		return false;
	}

	/**
	 * Empty without a user manager, in which case only USER items can match.
	 */
	private Set<String> getRoleIds(IUser user) {
		Set<String> ids = new HashSet<String>();
		if (userManagerModule != null) {
			for (IRole role : userManagerModule.getAllRolesOfUser(user.getId())) {
				ids.add(role.getId());
			}
		}
		return ids;
	}

	public boolean isAccessible(String id, PurviewType purviewType) {
		// An id with no node counts as accessible, so assertAccessible lets it pass.
		ResourceTreeNode node = dao().load(id);
		return node == null || isAccessible(node, purviewType);
	}

	public void assertAccessible(String id, PurviewType purviewType) {
		if (!isAccessible(id, purviewType)) {
			throw new QuararixException(CatalogTreeErrorCode.CATALOG_NO_PURVIEW)
					.setDetail(getCatalogElementFullPath(id) + " " + purviewType);
		}
	}

	public IResourcePermission getAssignedPermissions(String id) {
		// Returns the rights in effect, which may come from an ancestor rather than from the
		// node's own document.
		return effectivePermission(loadNode(id));
	}

	public void setAssignedPermissions(String id, boolean inherited, List<PermissionItem> items) {
		ResourceTreeNode node = loadNode(id);
		// The stored owner is kept and only inheritance and items are replaced; this method makes
		// no rights check.
		String owner = CatalogTreeHelper.parse(node.getPermission()).getOwner();
		node.setPermission(CatalogTreeHelper.toXml(inherited, owner, items));
		dao().update(node);
	}

	// ---- export and import

	/**
	 * Writes the resources as one XML document: each through the registered exporter that accepts
	 * it, folders with their children. With relied-on resources, what the registered getters name
	 * follows as well.
	 */
	public void exportResources(List<String> ids, boolean withRelyResources, OutputStream out) {
		try {
			// Events go to the transformer as they are produced, so the document is not built in
			// memory first.
			TransformerHandler handler = ((SAXTransformerFactory) SAXTransformerFactory.newInstance())
					.newTransformerHandler();
			handler.setResult(new StreamResult(out));
			handler.startDocument();
			handler.startElement("", "", "Resources", new AttributesImpl());
			// done holds written ids so each resource appears once, whether listed twice, inside
			// an exported folder or relied on by several others.
			Set<String> done = new HashSet<String>();
			List<String> todo = new ArrayList<String>(ids);
			for (int i = 0; i < todo.size(); i++) {
				ICatalogElement element = getCatalogElementById(todo.get(i));
				// done.add runs before the read check, so an unreadable id is marked and skipped
				// on later turns too.
				if (element == null || !done.add(element.getId()) || !isAccessible(element.getId(), PurviewType.READ)) {
					continue;
				}
				exportElement(element, handler, done, withRelyResources ? todo : null);
			}
			handler.endElement("", "", "Resources");
			handler.endDocument();
		} catch (Exception e) {
			// QuararixExceptions pass through unchanged; anything else is wrapped as UNKOWN_ERROR
			// with the cause kept.
			throw e instanceof QuararixException ? (QuararixException) e
					: new QuararixException(CommonErrorCode.UNKOWN_ERROR, e);
		}
	}

	/**
	 * Writes one element; adds what it relies on to relied, when given.
	 */
	private void exportElement(ICatalogElement element, TransformerHandler handler, Set<String> done,
			List<String> relied) throws Exception {
		// Relied-on ids are gathered for folders and their children too, since the recursion
		// passes the same list.
		if (relied != null) {
			for (IGetRelyResource getter : relyResources.values()) {
				List<String> ids = getter.getReferencedIdsById(element.getType(), element.getId());
				if (ids != null) {
					relied.addAll(ids);
				}
			}
		}
		// An accepting exporter writes the whole element, and the folder branch below is then
		// skipped.
		for (Exporter exporter : exporters) {
			if (exporter.accept(element)) {
				exporter.export(element, handler);
				return;
			}
		}
		// A non-folder type without an exporter is left out of the output with only a warning.
		if (!folderTypes.contains(element.getType())) {
			log.warn("No exporter for type: " + element.getType());
			return;
		}
		// A folder becomes an element named after its type, with the common attributes, then its
		// Permissions child, then its children.
		handler.startElement("", "", element.getType(), Exporter.attributesOf(element));
		Exporter.writePermission(element, handler);
		// getChildElements drops unreadable children and the children of non-child types; done
		// keeps a child written earlier from appearing twice.
		for (ICatalogElement child : getChildElements(element.getId())) {
			if (done.add(child.getId())) {
				exportElement(child, handler, done, relied);
			}
		}
		handler.endElement("", "", element.getType());
	}

	/**
	 * Reads a document written by exportResources and hangs its resources under parentId, each
	 * through the registered importer that accepts it; folders are made or updated with their
	 * children. Exported rights are put back on the nodes.
	 */
	public void importResources(InputStream in, String parentId) {
		// Write right on the target is checked first; an unknown parentId passes.
		assertAccessible(parentId, PurviewType.WRITE);
		Element root;
		try {
			DocumentBuilderFactory factory = DocumentBuilderFactory.newInstance();
			// Refuses any DOCTYPE, so input carrying entity declarations fails to parse and is
			// reported as UNKOWN_ERROR.
			factory.setFeature("http://apache.org/xml/features/disallow-doctype-decl", true);
			root = factory.newDocumentBuilder().parse(in).getDocumentElement();
		} catch (Exception e) {
			throw new QuararixException(CommonErrorCode.UNKOWN_ERROR, e);
		}
		// The root's element children become children of parentId.
		importChildren(root, getCatalogElementById(parentId));
	}

	private void importChildren(Element parentElement, ICatalogElement parent) {
		NodeList children = parentElement.getChildNodes();
		for (int i = 0; i < children.getLength(); i++) {
			Node child = children.item(i);
			// Permissions elements describe their parent resource and are applied in
			// importElement, not imported as resources.
			if (child.getNodeType() == Node.ELEMENT_NODE && !"Permissions".equals(child.getNodeName())) {
				importElement((Element) child, parent);
			}
		}
	}

	private void importElement(Element element, ICatalogElement parent) {
		// The first importer accepting the item takes it and later ones are not tried.
		ImportResourceItem item = new ImportResourceItem(element);
		boolean imported = false;
		for (Importer importer : importers) {
			if (importer.accept(item)) {
				importer.importResource(item, parent);
				imported = true;
				break;
			}
		}
		if (!imported && folderTypes.contains(item.getType())) {
			// Folders keep their exported id: one already present is updated in place after a
			// write check rather than created again.
			ICatalogElement folder = getCatalogElementById(item.getId());
			if (folder == null) {
				// A new folder is made with order 0 and without the exported hidden flag or image.
				folder = createCatalogElement(parent.getId(), item.getId(), item.getName(), item.getAlias(),
						element.getAttribute("desc"), 0, item.getType());
			} else {
				assertAccessible(item.getId(), PurviewType.WRITE);
				updateCatalogElement(item.getId(), item.getAlias(), element.getAttribute("desc"));
			}
			// Children go under the folder just made or found, rebuilding the document's nesting.
			importChildren(element, folder);
		} else if (!imported) {
			log.warn("No importer for type: " + item.getType());
			return;
		}
		// Runs after the resource is in place; the exported Permissions text replaces the node's
		// rights, owner included.
		Element perm = XmlUtility.getChildElementByTagName(element, "Permissions");
		// The node is looked up by the exported id; if an importer stored the resource under
		// another id, no node is found and rights are not applied.
		ResourceTreeNode node = dao().load(item.getId());
		if (perm != null && node != null) {
			node.setPermission(XmlUtility.save(perm));
			dao().update(node);
		}
	}
}
