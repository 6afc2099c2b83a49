/*
 * Holds the display settings of a table as plain strings and converts them to and from an XML
 * element. The settings cover colours, font styles and sizes, row height and left padding for the
 * column header, the row header and the data area. The no-arg constructor fills every field with
 * built-in defaults. The Element constructor reads each field from an attribute, but falls back to
 * those defaults only for the data-area colours and row-header settings. toXmlNode writes the
 * fields back as attributes, and setAttr drops any null or empty value, so empty fields leave no
 * attribute behind.
 */
package quararix.olap.meta;

import org.w3c.dom.Document;
import org.w3c.dom.Element;
import org.w3c.dom.Node;

import quararix.util.StringUtil;

public class TableDefine
{
    /**
     * Tag name that toXmlNode gives the element it creates; the Element constructor does not check
     * the tag name of the node it is handed.
     */
    public static final String ELEMENT_CHAR_DEFINE = "CharDefine";

    /**
     * Attribute names for the column header style. The Element constructor copies these as-is, so
     * if one is missing its field is left empty instead of taking a default.
     */
    public static final String ATTR_HEADER_BACKGROUND_COLOR = "headerBackgroundColor";
    public static final String ATTR_HEADER_FONT_COLOR = "headerFontColor";
    public static final String ATTR_HEADER_FONT_STYLE = "headerFontStyle";
    public static final String ATTR_HEADER_FONT_SIZE = "headerFontSize";

    /**
     * Attribute names for the row header style. If one is missing or empty, the Element
     * constructor uses the same default as the no-arg constructor.
     */
    public static final String ATTR_ROW_HEADER_BACKGROUND_COLOR = "rowHeaderBackgroundColor";
    public static final String ATTR_ROW_HEADER_FONT_COLOR = "rowHeaderFontColor";
    public static final String ATTR_ROW_HEADER_FONT_STYLE = "rowHeaderFontStyle";
    public static final String ATTR_ROW_HEADER_FONT_SIZE = "rowHeaderFontSize";

    /**
     * Attribute names for the data font size and the row height, in the same numeric text form as
     * the "13" and "28" defaults; nothing here parses them.
     */
    public static final String ATTR_DATA_FONT_SIZE = "dataFontSize";
    public static final String ATTR_ROW_HEIGHT = "rowHeight";

    public static final String ATTR_LEFT_PADDING = "leftPadding";

    /**
     * Attribute names for the data-area colours; each has a fallback default in the Element
     * constructor.
     */
    public static final String ATTR_DATA_SPLIT_COLOR = "dataSplitColor";
    public static final String ATTR_DATA_COLOR = "dataColor";
    public static final String ATTR_BACKGROUND_COLOR = "backgroundColor";
    public static final String ATTR_GRID_DATA_COLOR = "gridDataColor";

    /**
     * The flag is stored and written as text such as "true" and is never parsed into a boolean in
     * this class.
     */
    public static final String USE_SYSTEM_DEFAULT_VALUE = "useSystemDefaultValue";

    /**
     * Colours are kept as "#RRGGBB" hex text and sizes as numeric text; setters and constructors
     * store whatever string they are given, without checking it.
     */
    private String headerBackgroundColor;
    private String headerFontColor;
    private String headerFontStyle;
    private String headerFontSize;
    private String rowHeaderBackgroundColor;
    private String rowHeaderFontColor;
    private String rowHeaderFontStyle;
    private String rowHeaderFontSize;
    private String dataFontSize;
    private String rowHeight;
    private String leftPadding;
    private String dataSplitColor;
    private String dataColor;
    private String backgroundColor;
    private String gridDataColor;
    private String useSystemDefaultValue;

    public String getRowHeight() {
		return rowHeight;
	}

	public void setRowHeight(String rowHeight) {
		this.rowHeight = rowHeight;
	}

	public String getLeftPadding() {
		return leftPadding;
	}

	public void setLeftPadding(String leftPadding) {
		this.leftPadding = leftPadding;
	}


	/**
	 * Starts with a default in every field, so toXmlNode on a fresh instance writes all sixteen
	 * attributes.
	 */
	public TableDefine()
    {
    	this.useSystemDefaultValue = "true";
        this.headerBackgroundColor = "#CEDDF0";
        this.headerFontColor = "#000000";
        this.headerFontStyle = "normal";
        this.headerFontSize = "13";
        this.rowHeaderBackgroundColor = "#CEDDF0";
        this.rowHeaderFontColor = "#000000";
        this.rowHeaderFontStyle = "normal";
        this.rowHeaderFontSize = "13";
        this.dataFontSize = "13";
        this.rowHeight = "28";
        this.leftPadding = "10";

        // These four data-area defaults are repeated as fallbacks in the Element constructor, as
        // are the row header defaults above; change both places together.
        this.dataColor = "#FCFAF6";
        this.dataSplitColor = "#E6EBFF";
        this.backgroundColor = "#FFFFFF";
        this.gridDataColor = "#000000";
    }

    /**
     * Reads the settings from the attributes of node; a null node throws NullPointerException. The
     * first eight fields are copied directly, and DOM getAttribute returns "" for a missing
     * attribute, so a missing headerFontSize leaves the field "" rather than "13".
     */
    public TableDefine(Element node)
    {
    	this.useSystemDefaultValue = node.getAttribute(USE_SYSTEM_DEFAULT_VALUE);
        this.headerBackgroundColor = node.getAttribute(ATTR_HEADER_BACKGROUND_COLOR);
        this.headerFontColor = node.getAttribute(ATTR_HEADER_FONT_COLOR);
        this.headerFontStyle = node.getAttribute(ATTR_HEADER_FONT_STYLE);
        this.headerFontSize = node.getAttribute(ATTR_HEADER_FONT_SIZE);
        this.dataFontSize = node.getAttribute(ATTR_DATA_FONT_SIZE);
        this.rowHeight = node.getAttribute(ATTR_ROW_HEIGHT);
        this.leftPadding = node.getAttribute(ATTR_LEFT_PADDING);

        // From here on, each attribute that is null or empty falls back to its default. For
        // example, a missing dataColor gives "#FCFAF6", while dataColor="#FF0000" is kept.
        if(StringUtil.isNullOrEmpty(node.getAttribute(ATTR_DATA_COLOR)))
        {
            this.dataColor = "#FCFAF6";
        }
        else
        {
            this.dataColor = node.getAttribute(ATTR_DATA_COLOR);
        }
        if(StringUtil.isNullOrEmpty(node.getAttribute(ATTR_DATA_SPLIT_COLOR)))
        {
            this.dataSplitColor = "#E6EBFF";
        }
        else
        {
            this.dataSplitColor = node.getAttribute(ATTR_DATA_SPLIT_COLOR);
        }
        if(StringUtil.isNullOrEmpty(node.getAttribute(ATTR_BACKGROUND_COLOR)))
        {
            this.backgroundColor = "#FFFFFF";
        }
        else
        {
            this.backgroundColor = node.getAttribute(ATTR_BACKGROUND_COLOR);
        }
        if(StringUtil.isNullOrEmpty(node.getAttribute(ATTR_GRID_DATA_COLOR)))
        {
            this.gridDataColor = "#000000";
        }
        else
        {
            this.gridDataColor = node.getAttribute(ATTR_GRID_DATA_COLOR);
        }
        // Unlike the column header fields, the row header fields get defaults. An element with
        // neither rowHeaderFontSize nor headerFontSize ends up with rowHeaderFontSize "13" and
        // headerFontSize "".
        if(StringUtil.isNullOrEmpty(node.getAttribute(ATTR_ROW_HEADER_BACKGROUND_COLOR)))
        {
            this.rowHeaderBackgroundColor = "#CEDDF0";
        }
        else
        {
            this.rowHeaderBackgroundColor = node.getAttribute(ATTR_ROW_HEADER_BACKGROUND_COLOR);
        }

        if(StringUtil.isNullOrEmpty(node.getAttribute(ATTR_ROW_HEADER_FONT_COLOR)))
        {
            this.rowHeaderFontColor = "#000000";
        }
        else
        {
            this.rowHeaderFontColor = node.getAttribute(ATTR_ROW_HEADER_FONT_COLOR);
        }
        if(StringUtil.isNullOrEmpty(node.getAttribute(ATTR_ROW_HEADER_FONT_STYLE)))
        {
            this.rowHeaderFontStyle = "normal";
        }
        else
        {
            this.rowHeaderFontStyle = node.getAttribute(ATTR_ROW_HEADER_FONT_STYLE);
        }
        if(StringUtil.isNullOrEmpty(node.getAttribute(ATTR_ROW_HEADER_FONT_SIZE)))
        {
            this.rowHeaderFontSize = "13";
        }
        else
        {
            this.rowHeaderFontSize = node.getAttribute(ATTR_ROW_HEADER_FONT_SIZE);
        }
    }

    public String getUseSystemDefaultValue() {
		return useSystemDefaultValue;
	}

	public void setUseSystemDefaultValue(String useSystemDefaultValue) {
		this.useSystemDefaultValue = useSystemDefaultValue;
	}

	public String getHeaderBackgroundColor() {
        return headerBackgroundColor;
    }

    public void setHeaderBackgroundColor(String headerBackgroundColor) {
        this.headerBackgroundColor = headerBackgroundColor;
    }

    public String getHeaderFontColor() {
        return headerFontColor;
    }

    public void setHeaderFontColor(String headerFontColor) {
        this.headerFontColor = headerFontColor;
    }

    public String getHeaderFontStyle() {
        return headerFontStyle;
    }

    public void setHeaderFontStyle(String headerFontStyle) {
        this.headerFontStyle = headerFontStyle;
    }

    public String getHeaderFontSize() {
        return headerFontSize;
    }

    public void setHeaderFontSize(String headerFontSize) {
        this.headerFontSize = headerFontSize;
    }

    public String getDataFontSize() {
        return dataFontSize;
    }

    public void setDataFontSize(String dataFontSize) {
        this.dataFontSize = dataFontSize;
    }

    /**
     * Creates a new CharDefine element in the owner document of parenElement and copies every
     * non-empty field onto it as an attribute. The element is only created and returned, not
     * appended, so the caller must attach it to a parent.
     */
    public Node toXmlNode(Element parenElement)
    {
        Document doc = parenElement.getOwnerDocument();
        Element settingNode = doc.createElement(ELEMENT_CHAR_DEFINE);
        setAttr(settingNode, USE_SYSTEM_DEFAULT_VALUE, this.getUseSystemDefaultValue());
        setAttr(settingNode, ATTR_HEADER_BACKGROUND_COLOR, this.getHeaderBackgroundColor());
        setAttr(settingNode, ATTR_HEADER_FONT_COLOR, this.getHeaderFontColor());
        setAttr(settingNode, ATTR_HEADER_FONT_STYLE, this.getHeaderFontStyle());
        setAttr(settingNode, ATTR_HEADER_FONT_SIZE, this.getHeaderFontSize());
        setAttr(settingNode, ATTR_ROW_HEADER_BACKGROUND_COLOR, this.getRowHeaderBackgroundColor());
        setAttr(settingNode, ATTR_ROW_HEADER_FONT_COLOR, this.getRowHeaderFontColor());
        setAttr(settingNode, ATTR_ROW_HEADER_FONT_STYLE, this.getRowHeaderFontStyle());
        setAttr(settingNode, ATTR_ROW_HEADER_FONT_SIZE, this.getRowHeaderFontSize());
        setAttr(settingNode, ATTR_DATA_FONT_SIZE, this.getDataFontSize());
        setAttr(settingNode, ATTR_ROW_HEIGHT, this.getRowHeight());
        setAttr(settingNode, ATTR_LEFT_PADDING, this.getLeftPadding());
        setAttr(settingNode, ATTR_DATA_COLOR, this.getDataColor());
        setAttr(settingNode, ATTR_DATA_SPLIT_COLOR, this.getDataSplitColor());
        setAttr(settingNode, ATTR_BACKGROUND_COLOR, this.getBackgroundColor());
        setAttr(settingNode, ATTR_GRID_DATA_COLOR, this.getGridDataColor());
        return  settingNode;
    }

    /**
     * Sets the attribute only when value is non-empty. Reading such an element back therefore
     * gives "" for the directly copied fields and the default for the fallback fields.
     */
    private void setAttr(Element node, String name, String value)
    {
        if (!StringUtil.isNullOrEmpty(value))
            node.setAttribute(name, value);
    }

    public String getDataSplitColor() {
        return dataSplitColor;
    }

    public void setDataSplitColor(String dataSplitColor) {
        this.dataSplitColor = dataSplitColor;
    }

    public String getDataColor() {
        return dataColor;
    }

    public void setDataColor(String dataColor) {
        this.dataColor = dataColor;
    }

    public String getBackgroundColor() {
        return backgroundColor;
    }

    public void setBackgroundColor(String backgroundColor) {
        this.backgroundColor = backgroundColor;
    }

    public String getGridDataColor() {
        return gridDataColor;
    }

    public void setGridDataColor(String gridDataColor) {
        this.gridDataColor = gridDataColor;
    }

    public String getRowHeaderBackgroundColor() {
        return rowHeaderBackgroundColor;
    }

    public void setRowHeaderBackgroundColor(String rowHeaderBackgroundColor) {
        this.rowHeaderBackgroundColor = rowHeaderBackgroundColor;
    }

    public String getRowHeaderFontColor() {
        return rowHeaderFontColor;
    }

    public void setRowHeaderFontColor(String rowHeaderFontColor) {
        this.rowHeaderFontColor = rowHeaderFontColor;
    }

    public String getRowHeaderFontStyle() {
        return rowHeaderFontStyle;
    }

    public void setRowHeaderFontStyle(String rowHeaderFontStyle) {
        this.rowHeaderFontStyle = rowHeaderFontStyle;
    }

    public String getRowHeaderFontSize() {
        return rowHeaderFontSize;
    }

    public void setRowHeaderFontSize(String rowHeaderFontSize) {
        this.rowHeaderFontSize = rowHeaderFontSize;
    }
}
