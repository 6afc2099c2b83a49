/*
 * Checks that findByNamedQuery passes its arguments to the named query in order. Three GLOBAL sets
 * are saved into a fresh repository. Cube "c1" with name "a" matches only set 1, while "c2" with
 * "b" matches none, though each value alone occurs.
 */
package quararix.repository;

import static org.junit.Assert.assertEquals;

import java.util.List;

import org.junit.Test;

import quararix.olap.meta.NamedSet;
import quararix.olap.meta.OlapQuery;
import quararix.olap.util.NamedSetType;

public class AbstractDAOTest {
	static class NamedSets extends AbstractDAO<NamedSet, String> {
		NamedSets(IDAOModule dao) {
			super(dao);
		}

		List<NamedSet> get(String cubeId, String name) {
			return findByNamedQuery("NamedSet.getGlobalByCubeIdAndName", cubeId, name);
		}
	}

	private static NamedSet namedSet(String id, String cubeId, String name) {
		NamedSet set = new NamedSet();
		set.setId(id);
		set.setCubeId(cubeId);
		set.setName(name);
		set.setType(NamedSetType.GLOBAL);
		// The MDX embeds the id, so the row found can be identified by its definition.
		set.setMdxDefine("{[Time].[" + id + "]}");
		return set;
	}

	@Test
	public void findByNamedQueryMatchesPositionalArguments() throws Exception {
		// A separate in-memory database, kept open for the JVM, so data from other tests never
		// mixes in.
		DAOModule dao = new DAOModule("jdbc:h2:mem:dao;DB_CLOSE_DELAY=-1");
		new UpgradeRunner(dao).upgrade("quararix.olap.upgrade");
		dao.addPOJOClass(NamedSet.class);
		dao.addPOJOClass(OlapQuery.class);
		NamedSets sets = new NamedSets(dao);
		sets.save(namedSet("1", "c1", "a"));
		sets.save(namedSet("2", "c1", "b"));
		sets.save(namedSet("3", "c2", "a"));
		List<NamedSet> found = sets.get("c1", "a");
		assertEquals(1, found.size());
		assertEquals("{[Time].[1]}", found.get(0).getMdxDefine());
		assertEquals(0, sets.get("c2", "b").size());
	}
}
