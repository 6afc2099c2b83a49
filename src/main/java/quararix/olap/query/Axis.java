/*
 * Wraps a JPivot axis, converting each of its positions into a Position once, at construction.
 * Later inserts change only this list, not the wrapped axis. JSON output includes only the
 * positions.
 */
package quararix.olap.query;

import java.util.ArrayList;
import java.util.List;

import quararix.util.JSONFields;

@JSONFields(fields = { "positions" })
public class Axis extends AbstractAxis implements IAxis
{
	private com.tonbeller.jpivot.olap.model.Axis jpivotAxis;
	private List<IPosition> positions = new ArrayList<IPosition>();

	public Axis(com.tonbeller.jpivot.olap.model.Axis axis)
	{
		jpivotAxis = axis;
		for (com.tonbeller.jpivot.olap.model.Position jpivotPosition : jpivotAxis.getPositions())
		{
			IPosition position = new Position(jpivotPosition);
			positions.add(position);
		}
	}

	@Override
	public List<IPosition> getPositions()
	{
		return positions;
	}

	// Builds the position that insertPosition in AbstractAxis adds, from the blank members it
	// supplies.
	@Override
	protected IPosition createPosition(IMember[] members)
	{
		return new Position(members);
	}

}
