/*
 * Wraps one axis position as an array of IMember, either taken as given or built from a jpivot
 * position by wrapping each of its members in a Member, keeping their order.
 */
package quararix.olap.query;

import quararix.util.JSONFields;

@JSONFields(fields = { "members" })
public class Position implements IPosition {
    // Set only by the jpivot constructor; null when the position was built from a member array.
    private com.tonbeller.jpivot.olap.model.Position jpivotPosition;
    private IMember[] members;

    public Position(IMember[] members) {
        this.members = members;
    }

    // The array length equals the jpivot member count.
    public Position(com.tonbeller.jpivot.olap.model.Position jpivotPOS) {
        jpivotPosition = jpivotPOS;
        com.tonbeller.jpivot.olap.model.Member[] jpm = jpivotPosition.getMembers();
        members = new IMember[jpm.length];
        for (int i = 0; i < members.length; i++) {
            members[i] = new Member(jpm[i]);
        }
    }

    @Override
    public IMember[] getMembers() {
        return members;
    }
}
