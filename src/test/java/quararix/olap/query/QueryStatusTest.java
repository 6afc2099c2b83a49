/*
 * Builds a query definition with a measures axis, a time axis and a store dice, and puts it into a
 * QueryStatus. The status is written to an XML node, read back through the three-argument
 * constructor, and the result must equal the original definition.
 */
package quararix.olap.query;

import static org.junit.Assert.assertEquals;

import java.util.Arrays;

import org.junit.Test;

import quararix.olap.query.querydefine.HierarchyDefine;
import quararix.olap.query.querydefine.OlapQueryAxisDefine;
import quararix.olap.query.querydefine.OlapQueryDefine;
import quararix.olap.query.querydefine.Selection;
import quararix.olap.query.querydefine.SelectionType;

public class QueryStatusTest {

	@Test
	public void queryDefineIsSavedAndReadBack() {
		OlapQueryDefine define = new OlapQueryDefine();
		define.setAxisList(Arrays.asList(axis("[Measures]", "[Measures].[Sales]", SelectionType.MEASURE_MEMBER),
				axis("[Time]", "[Time].[Year].Members", SelectionType.FunCall)));
		define.setDice(axis("[Store]", "[Store].[USA]", SelectionType.XMLA_Member));
		QueryStatus status = new QueryStatus(null);
		status.setQueryDefine(define);

		QueryStatus read = new QueryStatus(null, null, status.toXmlNode());
		assertEquals(define, read.getQueryDefine());
	}

	/**
	 * Wraps one selection in one hierarchy on one axis. Hierarchy name, caption and dimension all
	 * take the same text.
	 */
	private OlapQueryAxisDefine axis(String hierarchy, String mdx, SelectionType type) {
		Selection selection = new Selection();
		selection.setMdx(mdx);
		// The caption is the text inside the last bracket pair: "[Time].[Year].Members" gives
		// "Year", and "[Measures].[Sales]" gives "Sales". The MDX must contain both brackets.
		selection.setCaption(mdx.substring(mdx.lastIndexOf('[') + 1, mdx.lastIndexOf(']')));
		selection.setSelectionType(type);
		HierarchyDefine hier = new HierarchyDefine();
		hier.setName(hierarchy);
		hier.setCaption(hierarchy);
		hier.setDimensionName(hierarchy);
		hier.setDimensionCaption(hierarchy);
		hier.setSelections(Arrays.asList(selection));
		OlapQueryAxisDefine axis = new OlapQueryAxisDefine();
		axis.setHierarchys(Arrays.asList(hier));
		return axis;
	}
}
