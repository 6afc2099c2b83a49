/*
 * Lets a result axis gain a placeholder position. The placeholder has one blank member per member
 * of the first position, each under the same hierarchy name.
 */
package quararix.olap.query;

import java.util.List;

public abstract class AbstractAxis
{
    /**
     * Requires at least one existing position, because the first position supplies the member
     * count and hierarchy names; an empty list throws, as does an index greater than the list
     * size.
     */
    public IPosition insertPosition(int index)
    {
        IMember[] sampleMembers = getPositions().get(0).getMembers();
        int pathLen = sampleMembers.length;
        IMember[] members = new IMember[pathLen];
        for (int i = 0; i < pathLen; i++)
        {
            ILevel level = new BlankLevel(sampleMembers[i].getLevel().getHierarchyName());
            members[i] = new BlankMember(level);
        }
        IPosition newPosition = createPosition(members);
        getPositions().add(index, newPosition);
        return newPosition;
    }

    protected abstract IPosition createPosition(IMember[] members);
    public abstract List<IPosition> getPositions();
}
