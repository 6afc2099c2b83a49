/*
 * Parses a filter expression that holds a ^O_…^ parameter marker. The parsed nodes must render to
 * MDX in which the marker becomes Parameter("…") without the O_ prefix, while the root node still
 * returns the expression text exactly as given.
 */
package quararix.olap.expression;

import static org.junit.Assert.assertEquals;

import org.junit.Test;

import quararix.olap.expression.ast.ExpressionNode;
import quararix.olap.expression.ast.Node;

public class ExpressionBuilderTest {

	@Test
	public void parameterExpressionGoesToNodesAndBack() {
		String expr = "Filter([Time].[Year].Members, [Measures].[Sales] > ^O_APPARAM.ds.Sales.min^)";
		ExpressionNode root = ExpressionBuilder.parseExpression(expr);
		StringBuilder mdx = new StringBuilder();
		for (Node node : ExpressionUtil.parseExpressionNode(root)) {
			mdx.append(node.toMdxString());
		}
		assertEquals("Filter([Time].[Year].Members, [Measures].[Sales] > Parameter(\"APPARAM.ds.Sales.min\"))", mdx.toString());
		assertEquals(expr, root.getExpressionText());
	}
}
