package quararix.olap.query.querydefine;

/**
 * What a selection of a hierarchy is; stored by constant name, so the names must stay as they are.
 */
public enum SelectionType {
	/** A member of a hierarchy. */
	XMLA_Member,
	/** A member of the measures dimension. */
	MEASURE_MEMBER,
	/** A calculated member the report defines. */
	CUSTOM_XMLA_MEMBER,
	/** An MDX function call such as a level's Members. */
	FunCall,
	/** A named set. */
	FUNCALL_NAMEDSET
}
