/*
 * Derives grid dimensions from the axes and the flat cell list of a result, and inserts blank
 * cells. Axis 0 holds the columns and axis 1 the rows. Cells are stored row by row, so cell i sits
 * at column i % columnSize and row i / columnSize.
 */
package quararix.olap.query;

import java.util.ArrayList;
import java.util.List;

public abstract class AbstractResult implements IResult
{
    protected int rowCount;

    @Override
    public int getRowCount()
    {
        return rowCount;
    }

    /**
     * 获取列数
     */
    @Override
    public int getColumnSize()
    {
        // With no axes the result is a single value, counted as one column.
        if(getAxes().length < 1)
            return 1;
        return getAxes()[0].getPositions().size();
    }

    /**
     * 获取行数
     */
    @Override
    public int getRowSize()
    {
        // With no axes the result is a single value, counted as one row.
        if (getAxes().length < 1)
        {
            return 1;
        }

        if (getAxes().length < 2)
        {
            if (getColumnSize() == 0)
            {
                return 0;
            }
            else
            {
                // With only one axis, the row count is the cell count divided by the column count,
                // rounded up. For example, 7 cells over 3 columns give 2, plus 1 for the
                // remainder, which makes 3 rows.
                return getCells().size()/getColumnSize() + (getCells().size()%getColumnSize()==0? 0 : 1);
            }
        }
        else
        {
            return getAxes()[1].getPositions().size();
        }
    }

    /**
     * Builds len blank cells for indices start to start+len-1, each placed at the grid position of
     * its index, then splices them into the cell list at start in one call. The axes must already
     * hold positions for those column and row indices, or getPosition throws.
     */
    @Override
    public List<ICell> insertData(int start, int len)
    {
        List<ICell> newCells = new ArrayList<ICell>();
        for(int i=0; i<len; i++)
        {
            IPosition[] position = getPosition(start + i);
            IPosition columnsPosition = position[0];
            IPosition rowsPosition = position[1];
            ICell newCell = new BlankCell(columnsPosition,rowsPosition);
            newCells.add(newCell);
        }
        //插入新的数据单元格
        getCells().addAll(start, newCells);
        return newCells;
    }

    /**
     * 获取单元格对应的列名和行名
     * @param cellIndex
     */
    private IPosition[] getPosition(int cellIndex)
    {
        int colIndex = cellIndex % getColumnSize();
        int rowIndex = cellIndex / getColumnSize();

        IAxis columnsAxis = getAxes().length > 0 ? getAxes()[0] : null;
        IAxis rowsAxis = getAxes().length > 1 ? getAxes()[1] : null;

        IPosition[] position = new IPosition[2];
        position[0] = columnsAxis == null ? null : columnsAxis.getPositions().get(colIndex);
        position[1] = rowsAxis == null ? null : rowsAxis.getPositions().get(rowIndex);
        return position;
    }
}
