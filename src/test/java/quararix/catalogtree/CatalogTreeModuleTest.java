/*
 * Checks the catalog tree on an in-memory H2 repository. The OLAP upgrade tasks run first. A
 * folder is then made at the root with one resource node under it, and child, parent and full-path
 * lookups are checked. Deleting the folder is expected to take the node with it.
 */
package quararix.catalogtree;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;

import java.util.List;

import org.junit.Test;

import quararix.repository.DAOModule;
import quararix.repository.IEditableResource;
import quararix.repository.UpgradeRunner;

public class CatalogTreeModuleTest {

	/**
	 * Minimal editable resource: its id r1 and alias Sales become the node's id and path segment,
	 * and desc stays null.
	 */
	static class Report implements IEditableResource {
		private String id = "r1", name = "sales", alias = "Sales", desc;

		public String getId() { return id; }
		public void setId(String id) { this.id = id; }
		public String getName() { return name; }
		public void setName(String name) { this.name = name; }
		public String getAlias() { return alias; }
		public void setAlias(String alias) { this.alias = alias; }
		public String getDesc() { return desc; }
		public void setDesc(String desc) { this.desc = desc; }
	}

	@Test
	public void nodeUnderFolderIsAChildUntilDeleted() throws Exception {
		// DB_CLOSE_DELAY=-1 keeps the named in-memory database alive after its last connection
		// closes, so the tables the upgrade creates are still there for the later calls.
		DAOModule dao = new DAOModule("jdbc:h2:mem:catalogtree;DB_CLOSE_DELAY=-1");
		CatalogTreeModule tree = CatalogTreeModule.getInstance();
		tree.setDaoModule(dao);
		// The module gets its repository before activate, and the upgrade runs only afterwards on
		// that same repository.
		tree.activate();
		new UpgradeRunner(dao).upgrade("quararix.olap.upgrade");
		// a node the OLAP upgrade tasks inserted
		assertEquals("AP_WARNING_STYLE_SETTTING", tree.getCatalogElementById("AP_WARNING_STYLE_SETTTING").getType());

		ICatalogElement folder = tree.createFolder(null, "olap", "OLAP", null, null, false);
		tree.createResourceNode(folder.getId(), new Report(), "OLAP_REPORT");
		List<? extends ICatalogElement> children = tree.getChildElements(folder.getId());
		assertEquals(1, children.size());
		assertEquals("r1", children.get(0).getId());
		// The full path joins aliases, not names: folder alias OLAP and report alias Sales give
		// OLAP/Sales.
		assertEquals("OLAP/Sales", tree.getCatalogElementFullPath("r1"));
		assertEquals(folder.getId(), tree.getParentCatalogElement("r1").getId());

		tree.deleteCatalogElement(folder.getId());
		assertNull(tree.getCatalogElementById("r1"));
		assertEquals(0, tree.getAllChildren(folder.getId()).size());
	}
}
