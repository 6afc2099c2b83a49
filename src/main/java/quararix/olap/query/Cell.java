/*
 * Result cell wrapping a JPivot cell. Its value, formatted value and positions are copied when it
 * is constructed, and JSON output includes only these four fields.
 */
package quararix.olap.query;

import quararix.freequery.util.SysParams;
import quararix.olap.OlapMetadataService;
import quararix.util.JSONFields;

@JSONFields(fields = {"value","formattedValue","columnsPosition","rowsPosition"})
public class Cell extends AbstractCell implements ICell
{
    private final com.tonbeller.jpivot.olap.model.Cell jpivotCell;
    
    public Cell(com.tonbeller.jpivot.olap.model.Cell jpivotCell,IPosition colsPosition,IPosition rowsPosition)
    {
        this.jpivotCell=jpivotCell;
        value=jpivotCell.getValue();
        formattedValue=jpivotCell.getFormattedValue();
        this.columnsPosition = colsPosition;
        this.rowsPosition = rowsPosition;
    }
    // Two cells are equal when both values are null, or when the values have the same value type
    // and are equal; positions are ignored. A non-null value that is not a Double, Long or String
    // makes getValueType throw here.
    @Override
    public boolean equals(Object obj)
    {
        if(!(obj instanceof Cell))
            return false;
        Cell cell=(Cell)obj;
        if(value==null)
        {
            if(cell.getValue()==null)
                return true;
            else
                return false;
        }
        else
        {
            if(cell.getValue()==null)
                return false;
            if(!this.getValueType().equals(cell.getValueType()))
                return false;

            return value.equals(cell.getValue());
        }
    }

    @Override
    public int hashCode()
    {
        if(value==null)
            return super.hashCode();
        return value.hashCode();
    }
	// Uses the formatted value if it is not null, otherwise the raw value. If the result is null
	// or "", it shows the system setting OLAP_NULL_VALUE_DISPLAY, or "" when that setting is
	// absent. An empty formatted value goes straight to the setting without consulting the raw
	// value; for example, a formatted value of "" with the setting "-" displays "-".
	@Override
	public String getText() {
		Object str = getFormattedValue();
		if (str == null)
		{
			str = getValue();
		}
		if (str == null || "".equals(str))
		{			
			String configValue = OlapMetadataService.getInstance().getSystemConfigService()
					.getValue(SysParams.OLAP_NULL_VALUE_DISPLAY.name());
			if(configValue == null)
			{
				configValue = "";
			}
			str = configValue;			
		}

		return str.toString();
	}
}
