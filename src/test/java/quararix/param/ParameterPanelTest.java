/*
 * Param is a minimal parameter with the fixed id "p1" that stores a value and its display text.
 * The test opens a panel, adds the parameter and sets its value through the panel by id. It checks
 * that the value reaches the parameter and the panel's maps, and that the panel returns null after
 * close.
 */
package quararix.param;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;

import org.junit.Test;

import quararix.freequery.expression.MemberValue;
import quararix.freequery.expression.ParamValue;

public class ParameterPanelTest {

	static class Param implements IParameter {
		String value, displayValue;

		public String getId() {
			return "p1";
		}

		public String getName() {
			return "region";
		}

		public String getAlias() {
			return "Region";
		}

		/**
		 * No parameter type; the panel is not shown needing one.
		 */
		public ParamType getParamType() {
			return null;
		}

		public ParamValue getParamValue() {
			// With no value set, the result is null. Otherwise the value is wrapped as a
			// MemberValue.
			return value == null ? null : new MemberValue(value);
		}

		public String getValue() {
			return value;
		}

		public String getDisplayValue() {
			return displayValue;
		}

		public void setValue(String value, String displayValue) {
			this.value = value;
			this.displayValue = displayValue;
		}
	}

	@Test
	public void panelReturnsTheValueSetOnAParameter() {
		IParameterPanel panel = ParameterPanelService.getInstance().openParameterPanel();
		Param p = new Param();
		panel.addParameter(p);
		panel.setParameterValue("p1", "[Region].[East]", "East");
		assertArrayEquals(new String[] { "[Region].[East]", "East" }, panel.getParameterValue("p1"));
		assertEquals("East", p.getDisplayValue());
		assertEquals("[Region].[East]", panel.getParamValues().get("p1").getValue());
		assertEquals(p, panel.getParams().get("p1"));
		panel.close();
		// After close the panel no longer answers for "p1".
		assertNull(panel.getParameterValue("p1"));
	}
}
