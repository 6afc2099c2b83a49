/*
 * Placeholder member with an empty caption and unique name, no parent and no children;
 * insertPosition in AbstractAxis fills new positions with these.
 */
package quararix.olap.query;

import quararix.util.JSONFields;

@JSONFields(fields = { "caption", "uniqueName" })
public class BlankMember
        extends AbstractMember
        implements IMember
{
    public BlankMember(ILevel level)
    {
        this.level = level;
        this.caption = "";
        this.uniqueName = "";
        hasParent=false;
        this.childrenCardinality = 0;
    }

    @Override
    public IMember getParent()
    {
        return null;
    }

    // Compares unique names only, so unchanged blank members all equal each other; hashCode uses
    // the same name. A null unique name makes both methods throw NullPointerException.
    @Override
    public boolean equals(Object obj)
    {
        if(!(obj instanceof BlankMember))
            return false;
        BlankMember member=(BlankMember)obj;
        return member.uniqueName.equals(this.uniqueName);
    }

    @Override
    public int hashCode()
    {
        return uniqueName.hashCode();
    }

	
}
