package quararix.repository;

import static org.junit.Assert.assertEquals;

import java.util.List;

import javax.persistence.Column;
import javax.persistence.Entity;
import javax.persistence.Id;
import javax.persistence.NamedQuery;
import javax.persistence.Table;

import org.hibernate.annotations.Cache;
import org.hibernate.annotations.CacheConcurrencyStrategy;
import org.hibernate.annotations.Type;
import org.junit.Test;

public class AbstractDAOTest {
	@Entity
	@Table(name = "t_ap_named_set")
	@NamedQuery(name = "Item.getByCubeIdAndName", query = "from AbstractDAOTest$Item i where i.cubeId = ? and i.name = ?")
	@Cache(usage = CacheConcurrencyStrategy.READ_WRITE, region = "POJO")
	public static class Item {
		private String id, name, cubeId, mdx, type = "GLOBAL";

		@Id
		@Column(name = "c_id")
		public String getId() { return id; }
		public void setId(String id) { this.id = id; }
		@Column(name = "c_name")
		public String getName() { return name; }
		public void setName(String name) { this.name = name; }
		@Column(name = "c_cubeid")
		public String getCubeId() { return cubeId; }
		public void setCubeId(String cubeId) { this.cubeId = cubeId; }
		@Column(name = "c_type")
		public String getType() { return type; }
		public void setType(String type) { this.type = type; }
		@Column(name = "c_mdx_define")
		@Type(type = "quararix.repository.StringClobType")
		public String getMdx() { return mdx; }
		public void setMdx(String mdx) { this.mdx = mdx; }
	}

	static class ItemDAO extends AbstractDAO<Item, String> {
		ItemDAO(IDAOModule dao) { super(dao); }
		List<Item> get(String cubeId, String name) { return findByNamedQuery("Item.getByCubeIdAndName", cubeId, name); }
	}

	private static Item item(String id, String cubeId, String name) {
		Item item = new Item();
		item.setId(id);
		item.setCubeId(cubeId);
		item.setName(name);
		item.setMdx("{[Time].[" + id + "]}");
		return item;
	}

	@Test
	public void findByNamedQueryMatchesPositionalArguments() throws Exception {
		DAOModule dao = new DAOModule("jdbc:h2:mem:dao;DB_CLOSE_DELAY=-1");
		new UpgradeRunner(dao).upgrade("quararix.olap.upgrade");
		dao.addPOJOClass(Item.class);
		ItemDAO items = new ItemDAO(dao);
		items.save(item("1", "c1", "a"));
		items.save(item("2", "c1", "b"));
		items.save(item("3", "c2", "a"));
		List<Item> found = items.get("c1", "a");
		assertEquals(1, found.size());
		assertEquals("{[Time].[1]}", found.get(0).getMdx());
		assertEquals(0, items.get("c2", "b").size());
	}
}
