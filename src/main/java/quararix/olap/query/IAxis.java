/*
 * A query result axis, read as the list of its positions.
 */
package quararix.olap.query;

import java.util.List;

public interface IAxis {

	List<IPosition> getPositions();

	IPosition insertPosition(int index);
}
