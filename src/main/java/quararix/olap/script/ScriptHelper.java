/*
 * Static helpers that read an IResult as a crosstab, taking axis 0 as columns and axis 1 as rows.
 * They report sizes and positions, and test cells by members' unique names. A cell's member set
 * merges its column position's members with its row position's members, and a cell matches only
 * when every requested path is in that set. getCellsByMemberPath walks the flat cell list assuming
 * columns vary fastest.
 */
package quararix.olap.script;

import java.util.ArrayList;
import java.util.List;

import quararix.olap.query.IAxis;
import quararix.olap.query.ICell;
import quararix.olap.query.IMember;
import quararix.olap.query.IPosition;
import quararix.olap.query.IResult;
import quararix.util.StringUtil;

/**
 * Script相关功能帮助类
 *
 */
public class ScriptHelper {

    private ScriptHelper() {
    }

    /**
     * 获取交叉表的列数
     *
     * @param result
     * @return
     */
    public static int getColumnSize(IResult result) {
        List<IPosition> columnPositions = getColumnPosition(result);
        // Falls back to 1 when the axis is missing or has no positions, so a result with no column
        // axis still counts one column.
        int columnLength = 1;
        if (columnPositions.size() > 0) {
            columnLength = columnPositions.size();
        }
        return columnLength;
    }

    /**
     * 获取交叉表的行数
     *
     * @param result
     * @return
     */
    public static int getRowSize(IResult result) {
        List<IPosition> rowPositions = getRowPosition(result);
        int rowLength = 1;
        if (rowPositions.size() > 0) {
            rowLength = rowPositions.size();
        }
        return rowLength;
    }

    /**
     * 获取列位置
     *
     * @param result
     * @return
     */
    public static List<IPosition> getColumnPosition(IResult result) {
        return getPositsions(result.getAxes(), 0);
    }

    /**
     * 获取行位置
     *
     * @param result
     * @return
     */
    public static List<IPosition> getRowPosition(IResult result) {
        return getPositsions(result.getAxes(), 1);
    }

    /**
     * 判断结果集中的指定的单元格位置是否包含指定的地泪子路径，先合并列位置和行位置上的地泪子，然后再判断。
     * 超出范围的列号或行号不报错，其位置上的地泪子不参与判断。
     *
     * @param result
     * @param columnIndex 列号
     * @param rowIndex    行号
     * @param memberPaths 地泪子路径（uniqueName）
     * @return 包含所有指定地泪子路径则返回true，否则返回false
     */
    public static boolean isSpecifiedCellPostionContainMemberPath(IResult result, int columnIndex, int rowIndex, String memberPaths[]) {
        List<IMember> cellMembers = new ArrayList<IMember>();
        List<IPosition> columnPositions = getColumnPosition(result);
        List<IPosition> rowPositions = getRowPosition(result);

        // An index at or beyond the position count is skipped, so only the other axis's members
        // are tested.
        if (columnIndex < columnPositions.size()) {
            IPosition columnPos = columnPositions.get(columnIndex);
            for (int i = 0; i < columnPos.getMembers().length; i++) {
                cellMembers.add(columnPos.getMembers()[i]);
            }
        }
        if (rowIndex < rowPositions.size()) {
            IPosition rowPos = rowPositions.get(rowIndex);
            for (int i = 0; i < rowPos.getMembers().length; i++) {
                cellMembers.add(rowPos.getMembers()[i]);
            }
        }
        return isContainAllMemberPaths(memberPaths, cellMembers);
    }

    /**
     * 获取结果集中包含指定地泪子路径的所有单元格，由于列（或行）位置可能有多个，遂先合并列（或行）位置，然后再判断单个单元格位置。
     *
     * @param result
     * @param memberPaths
     * @return
     */
    public static List<ICell> getCellsByMemberPath(IResult result, String memberPaths[]) {
        List<ICell> cells = new ArrayList<ICell>();
        IAxis[] axes = result.getAxes();
        if (axes.length > 0) {
            List<IPosition> columnPositions = getPositsions(axes, 0);
            // Two cursors track which column and row position the current cell belongs to.
            int columnIndex = 0, rowIndex = 0;
            int colPosSize = columnPositions.size();
            List<IPosition> rowPositions = getPositsions(axes, 1);
            int rowPosSize = rowPositions.size();
            for (ICell cell : result.getCells()) {
                List<IMember> cellMembers = new ArrayList<IMember>();
                if (colPosSize > 0) {
                    IPosition colPos = columnPositions.get(columnIndex);
                    for (IMember cellMember : colPos.getMembers()) {
                        cellMembers.add(cellMember);
                    }
                    // Wraps at the column count. With 3 columns and 2 rows, cells 0 to 5 take
                    // columns 0,1,2,0,1,2.
                    columnIndex = (columnIndex + 1) % colPosSize;
                } else {
                    // Reached when an axis exists but the column axis has no positions.
                    throw new RuntimeException("TODO: it's impossible to get here.");
                }
                if (rowPosSize > 0) {
                    IPosition rowPos = rowPositions.get(rowIndex);
                    for (IMember cellMember : rowPos.getMembers()) {
                        cellMembers.add(cellMember);
                    }
                    // The row advances only after the column cursor wraps to 0, so in the 3 by 2
                    // example cells 0 to 2 read row 0 and cells 3 to 5 read row 1.
                    if (columnIndex == 0) {
                        rowIndex = (rowIndex + 1) % rowPosSize;
                    }
                }
                if (isContainAllMemberPaths(memberPaths, cellMembers)) {
                    cells.add(cell);
                }
            }
        }
        return cells;
    }

    /**
     * An empty path array returns true, so every cell matches.
     */
    private static boolean isContainAllMemberPaths(String memberPaths[], List<IMember> cellMembers) {
        for (String memberPath : memberPaths) {
            if (!isContainMemberPath(memberPath, cellMembers)) {
                return false;
            }
        }
        return true;
    }

    private static boolean isContainMemberPath(String memberPath, List<IMember> cellMembers) {
        for (IMember member : cellMembers) {
            if (StringUtil.equals(member.getUniqueName(), memberPath)) {
                return true;
            }
        }
        return false;
    }

    /**
     * Copies the axis's positions into a new list, and returns an empty list when the ordinal is
     * beyond the axes.
     */
    private static List<IPosition> getPositsions(IAxis[] axes, int axisOrdinal) {
        List<IPosition> positions = new ArrayList<IPosition>();
        if (axisOrdinal < axes.length) {
            IAxis axis = axes[axisOrdinal];
            positions.addAll(axis.getPositions());
        }
        return positions;
    }

}
