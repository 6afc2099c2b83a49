package quararix.olap.meta;

import org.w3c.dom.Element;

import quararix.util.JSONFields;
import quararix.util.StringUtil;
import quararix.util.UUIDGenerator;

/**
 * A warning rule of an analysis report, kept as an onWarning macro module of the report. applyTo
 * is a JSON array of member unique names: the rule applies to the cells whose positions hold all
 * of them (all cells when empty). valueSettings is a JSON array of conditions
 * {operator, value1, value2, styleNo}, operator one of EQUAL, NOTEQUAL, GREATERTHAN, GREATEREQUAL,
 * LESSTHAN, LESSEQUAL, BETWEEN; the first condition a cell's value meets shows the cell with the
 * warning style of that number. An advanced script replaces the generated one.
 */
@JSONFields(fields = {"id", "name", "alias", "applyTo", "valueSettings", "advancedScript", "disable"})
public class WarningBO {
	// Two %s slots: the first takes applyTo and the second valueSettings, inserted as raw script
	// literals, so both must be JSON arrays. A literal percent sign added here must be written %%.
	// Cells with a null or non-numeric value are skipped. BETWEEN is inclusive at both ends: with
	// value1 10 and value2 20, both 10 and 20 match. If value1 is above value2, nothing matches.
	// The break stops at the first matching condition even when no style has its number. If
	// several styles share a number, the last one's markup wins.
	private static final String SCRIPT = "function onWarning(result) {\n"
			+ "\tvar paths = %s;\n"
			+ "\tvar settings = %s;\n"
			+ "\tvar cells = paths.length > 0 ? Packages.quararix.olap.script.ScriptHelper.getCellsByMemberPath(result, paths) : result.getCells();\n"
			+ "\tvar styles = Packages.quararix.freequery.client.warningstyle.WarningStyleService.getInstance().getAllWarningStyle();\n"
			+ "\tfor (var i = 0; i < cells.size(); i++) {\n"
			+ "\t\tvar cell = cells.get(i);\n"
			+ "\t\tif (cell.getValue() == null || isNaN(Number(cell.getValue()))) continue;\n"
			+ "\t\tvar value = Number(cell.getValue());\n"
			+ "\t\tfor (var j = 0; j < settings.length; j++) {\n"
			+ "\t\t\tvar s = settings[j], op = s.operator, v1 = Number(s.value1), v2 = Number(s.value2);\n"
			+ "\t\t\tif (!(op == 'EQUAL' ? value == v1 : op == 'NOTEQUAL' ? value != v1 : op == 'GREATERTHAN' ? value > v1\n"
			+ "\t\t\t\t\t: op == 'GREATEREQUAL' ? value >= v1 : op == 'LESSTHAN' ? value < v1 : op == 'LESSEQUAL' ? value <= v1\n"
			+ "\t\t\t\t\t: op == 'BETWEEN' && value >= v1 && value <= v2)) continue;\n"
			+ "\t\t\tfor (var k = 0; k < styles.size(); k++) {\n"
			+ "\t\t\t\tvar style = styles.get(k);\n"
			+ "\t\t\t\tif (style.getNumber() != Number(s.styleNo)) continue;\n"
			+ "\t\t\t\tvar text = String(cell.getText());\n"
			+ "\t\t\t\tcell.setFormattedValue(String(style.getType()) == 'IMAGE' ? '<img src=\"' + style.getImageURL() + '\"/>' + text\n"
			+ "\t\t\t\t\t\t: '<span style=\"color:' + style.getFontColor() + ';background-color:' + style.getBackgroundColor() + '\">' + text + '</span>');\n"
			+ "\t\t\t}\n"
			+ "\t\t\tbreak;\n"
			+ "\t\t}\n"
			+ "\t}\n"
			+ "}\n";

	// A new rule gets a fresh id. The Element constructor replaces it with the stored attribute.
	private String id = UUIDGenerator.generate();

	private String name;

	private String alias;

	private String applyTo;

	private String valueSettings;

	private String advancedScript;

	private boolean disable;

	public WarningBO() {
	}

	/**
	 * Reads the element toXmlNode writes.
	 */
	public WarningBO(Element node) {
		id = MetaXml.attr(node, "id");
		name = MetaXml.attr(node, "name");
		alias = MetaXml.attr(node, "alias");
		// Only the exact text "true" reads as disabled. A missing or any other value leaves the
		// rule enabled.
		disable = "true".equals(MetaXml.attr(node, "disable"));
		applyTo = MetaXml.text(node, "ApplyTo");
		valueSettings = MetaXml.text(node, "ValueSettings");
		advancedScript = MetaXml.text(node, "AdvancedScript");
	}

	/**
	 * A Warning element made in the parent's document; the caller appends or saves it.
	 */
	public Element toXmlNode(Element parent) {
		Element node = parent.getOwnerDocument().createElement("Warning");
		MetaXml.setAttr(node, "id", id);
		MetaXml.setAttr(node, "name", name);
		MetaXml.setAttr(node, "alias", alias);
		// Read back by comparing with "true", so the written form must stay that word.
		MetaXml.setAttr(node, "disable", Boolean.valueOf(disable));
		MetaXml.setText(node, "ApplyTo", applyTo);
		MetaXml.setText(node, "ValueSettings", valueSettings);
		MetaXml.setText(node, "AdvancedScript", advancedScript);
		return node;
	}

	/**
	 * The server-side script run on the query result (its onWarning function gets the result):
	 * the advanced script when there is one, otherwise the one generated from applyTo and
	 * valueSettings.
	 */
	public String toScript() {
		// disable is not consulted here. An advanced script also makes applyTo and valueSettings
		// irrelevant.
		if (!StringUtil.isNullOrEmpty(advancedScript))
			return advancedScript;
		// An empty applyTo becomes [], which makes the script take every cell of the result.
		return String.format(SCRIPT, StringUtil.isNullOrEmpty(applyTo) ? "[]" : applyTo,
				StringUtil.isNullOrEmpty(valueSettings) ? "[]" : valueSettings);
	}

	public String getId() {
		return id;
	}

	public void setId(String id) {
		this.id = id;
	}

	public String getName() {
		return name;
	}

	public void setName(String name) {
		this.name = name;
	}

	public String getAlias() {
		return alias;
	}

	public void setAlias(String alias) {
		this.alias = alias;
	}

	public String getApplyTo() {
		return applyTo;
	}

	public void setApplyTo(String applyTo) {
		this.applyTo = applyTo;
	}

	public String getValueSettings() {
		return valueSettings;
	}

	public void setValueSettings(String valueSettings) {
		this.valueSettings = valueSettings;
	}

	public String getAdvancedScript() {
		return advancedScript;
	}

	public void setAdvancedScript(String advancedScript) {
		this.advancedScript = advancedScript;
	}

	public boolean isDisable() {
		return disable;
	}

	public void setDisable(boolean disable) {
		this.disable = disable;
	}
}
