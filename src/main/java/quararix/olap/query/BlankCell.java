/*
 * Placeholder cell with value 0L and empty formatted text, created by insertData in AbstractResult
 * at a given column and row position.
 */
package quararix.olap.query;

public class BlankCell extends AbstractCell
        implements ICell
{
    public BlankCell(IPosition colsPosition,IPosition rowsPosition)
    {
        value=Long.valueOf(0);
        formattedValue="";
        this.columnsPosition = colsPosition;
        this.rowsPosition = rowsPosition;
    }
    /**
     * Two blank cells are equal when their values are equal, whatever their positions; hashCode
     * uses the same value.
     */
    public boolean equals(Object obj)
    {
        if(!(obj instanceof BlankCell))
            return false;
        BlankCell cell=(BlankCell)obj;
        return cell.getValue().equals(this.getValue());
    }

    public int hashCode()
    {
        if(value==null)
            return super.hashCode();
        return value.hashCode();
    }
	/**
	 * Shows the raw value, so a fresh blank cell displays "0" rather than its empty formatted
	 * value.
	 */
	@Override
	public String getText() {
		return value.toString();
	}
}
