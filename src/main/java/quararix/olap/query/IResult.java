package quararix.olap.query;

import java.util.List;

/**
 * Result of an OLAP query: axis 0 is the columns, axis 1 the rows, and the cells are laid out row
 * by row.
 */
public interface IResult {

	/**
	 * The generated warning script walks this whole list when a rule's applyTo is empty.
	 */
	List<ICell> getCells();

	IAxis[] getAxes();

	void setAxes(IAxis[] axes);

	int getRowCount();

	int getColumnSize();

	int getRowSize();

	List<ICell> insertData(int start, int len);
}
