/*
 * Checks that parsed MDX renders back to identical text and yields the expected formula and call
 * tree.
 */
package com.tonbeller.jpivot.olap.mdxparse;

import static org.junit.Assert.assertEquals;

import java.io.StringReader;

import org.junit.Test;

public class ParseRenderTest {
	private static ParsedQuery parse(String mdx) throws Exception {
		return (ParsedQuery) new parser(new Lexer(new StringReader(mdx))).parse().value;
	}

	@Test
	public void roundTrip() throws Exception {
		String mdx = "WITH MEMBER [Measures].[Avg Price] AS [Measures].[Sales] / [Measures].[Units], SOLVE_ORDER = 50"
				+ " SELECT NON EMPTY CrossJoin({[Time].[1997].Children}, {[Product].[Drink], [Product].[Food]}) ON COLUMNS,"
				+ " {[Measures].[Sales], [Measures].[Avg Price]} ON ROWS FROM [Sales] WHERE ([Store].[USA], [Gender].[F])";
		ParsedQuery q = parse(mdx);
		assertEquals(mdx, q.toMdx());
		assertEquals("[Measures].[Avg Price]", q.getFormulas()[0].getUniqeName());
		FunCall cj = (FunCall) q.getAxes()[0].getExp();
		FunCall children = (FunCall) ((FunCall) cj.getArgs()[0]).getArgs()[0];
		assertEquals("Children", children.getFunction());
		assertEquals(2, ((CompoundId) children.getArgs()[0]).toStringArray().length);
		assertEquals(mdx, parse(q.toMdx()).toMdx());
	}
}
