/*
 * Turns MDX text fragments into parsed expression trees by embedding each in a minimal query and
 * running the MDX parser, then optionally replaces identifier nodes with the model objects they
 * name. parse, parseCustomMember and parseNamedSet all store their parsed query in one field, and
 * getParsedQuery returns whatever the latest call left there. The resolve methods walk the tree
 * top-down, passing each node its enclosing function name and argument index, which decide whether
 * an identifier is looked up as a member, level, hierarchy or named set.
 */
package quararix.olap.query.navi;

import com.tonbeller.jpivot.olap.mdxparse.CompoundId;
import com.tonbeller.jpivot.olap.mdxparse.Exp;
import com.tonbeller.jpivot.olap.mdxparse.Formula;
import com.tonbeller.jpivot.olap.mdxparse.FunCall;
import com.tonbeller.jpivot.olap.mdxparse.Lexer;
import com.tonbeller.jpivot.olap.mdxparse.Literal;
import com.tonbeller.jpivot.olap.mdxparse.ParsedQuery;
import com.tonbeller.jpivot.olap.mdxparse.parser;
import com.tonbeller.jpivot.olap.model.OlapException;

import java.io.Reader;
import java.io.StringReader;

import quararix.olap.query.MdxExpHelper;

public class ExpParser {
    /**
     * Wrapped as PREFIX + expression + POSTFIX, the fragment becomes the column axis of a complete
     * select query, which the parser accepts; parse then reads axis 0 back out.
     */
    private static final String PREFIX = "select ";
    private static final String POSTFIX = " on columns from XXX"; 
        
    private static final String FUNCTION_ANCESTOR = "ancestor";
    private static final String FUNCTION_MEMBERS = "members";
    private static final String FUNCTION_DEFAULTMEMBER = "defaultmember";    

    private ParsedQuery parsedQuery;
    
    /**
     * Parses the text and resolves it from the top with no enclosing function; any failure,
     * including a failed lookup, surfaces as a RuntimeException with the cause attached.
     */
    public Exp resolve(String expString, MdxExpHelper mdxExpHelper) {
        try {
            Exp exp = parse(expString);
            return resolve(mdxExpHelper, null, -1, exp);
        } catch (Exception e) {
        	throw new RuntimeException("Syntax error.(TODO)", e);
        }
    }
    
    public Exp parse(String expString) {
        Reader reader = new StringReader(PREFIX + expString + POSTFIX);
        Lexer lexer = new Lexer(reader);
        parser parser = new parser(lexer);

        try {
            parsedQuery = (ParsedQuery) parser.parse().value;
            parsedQuery.afterParse();
            Exp exp = parsedQuery.getAxes()[0].getExp();
            return exp;
        } catch (Exception e) {
        	throw new RuntimeException("Syntax error.(TODO)", e);
        }
    }
    
    public Formula parseCustomMember(String memberName, String memberDefine) {
        // Example: name [Measures].[X] with definition 1 produces "with member [Measures].[X] as 1
        // select from X", whose first formula is returned.
        Reader reader = new StringReader("with member "+memberName+" as "+memberDefine+" select from X");
        Lexer lexer = new Lexer(reader);
        parser parser = new parser(lexer);

        try {
            parsedQuery = (ParsedQuery) parser.parse().value;
            parsedQuery.afterParse();
            Formula exp = parsedQuery.getFormulas()[0];
            return exp;
        } catch (Exception e) {
        	throw new RuntimeException("Syntax error.(TODO)", e);
        }
    }
    
    public Formula parseNamedSet(String setName, String setDefine) {
        // Same wrapping as parseCustomMember, but with a named-set clause.
        Reader reader = new StringReader("with set "+setName+" as "+setDefine+" select from X");
        Lexer lexer = new Lexer(reader);
        parser parser = new parser(lexer);

        try {
            parsedQuery = (ParsedQuery) parser.parse().value;
            parsedQuery.afterParse();
            Formula exp = parsedQuery.getFormulas()[0];
            return exp;
        } catch (Exception e) {
        	throw new RuntimeException("Syntax error.(TODO)", e);
        }
    }
    
    
    /**
     * Identifiers are looked up, function calls recurse into their arguments, literals pass
     * through unchanged, and any other node kind is a syntax error.
     */
    private Exp resolve(MdxExpHelper mdxExpHelper, String function, int argIndex, Exp exp) {
    	 if (exp instanceof CompoundId) {
    		 return resolveCompoundId(mdxExpHelper, function, argIndex, exp);
    	 } else if (exp instanceof FunCall) {
    		 return resolveFunCall(mdxExpHelper, function, argIndex, exp);
    	 } else if (exp instanceof Literal) {
    		 return exp;
    	 } else {
    		throw new RuntimeException("Syntax error.(TODO)");
    	 }
    }
    
    private Exp resolveFunCall(MdxExpHelper mdxExpHelper, String function, int argIndex, Exp exp) {
    	FunCall funCall = (FunCall) exp;
    	Exp[] args = funCall.getArgs();
    	// Each argument is resolved with this call's own function name and its index, and the
    	// result is written back into the argument array.
    	for (int i = 0; i < args.length; i++) {
    		args[i] = resolve(mdxExpHelper, funCall.getFunction(), i, args[i]);
    	}
    	return exp;
    }
    
    /**
     * Keyed by the lowercased enclosing function: at the top level and for any unlisted function,
     * set braces included, an identifier is a member; Descendants takes a member, then a level,
     * then keeps argument 2 as written; Ancestor and Ancestors take a member then a level;
     * AllMembers and Members try a hierarchy then a level; DefaultMember and CurrentMember take a
     * hierarchy. For example, in Descendants([P].[Food], [P].[Category]) the first identifier
     * resolves as a member and the second as a level.
     */
    private Exp resolveCompoundId(MdxExpHelper mdxExpHelper, String function, int argIndex, Exp exp) {
    	try {
        	if (function == null) {
        		return mdxExpHelper.getMemberByUName(exp.toMdx());
        	} else {
        		function = function.toLowerCase();
        		if (function.equals("descendants")) {
        			if (argIndex == 0) {
        				return mdxExpHelper.getMemberByUName(exp.toMdx());
        			} else if (argIndex == 1) {
        				return mdxExpHelper.getLevelByUName(exp.toMdx());
        			} else if (argIndex == 2) {
        				return exp;
        			} else {
        				throw new RuntimeException("Syntax error.(TODO)");
        			}
        		} else if (function.equals("allmembers")) {
        		    Exp returnExp = mdxExpHelper.getHierarchyByUName(exp.toMdx());
        		    if (returnExp != null) return returnExp;
        			returnExp = mdxExpHelper.getLevelByUName(exp.toMdx());
        			if (returnExp != null) return returnExp;
    				throw new RuntimeException("Syntax error.(TODO)");
        		} else if (function.equals(FUNCTION_ANCESTOR)
        				|| function.equals("ancestors")) {
        			if (argIndex == 0) {
        				return mdxExpHelper.getMemberByUName(exp.toMdx());
        			} else if (argIndex == 1) {
        				return mdxExpHelper.getLevelByUName(exp.toMdx());
        			} else {
        				throw new RuntimeException("Syntax error.(TODO)");
        			}
        		} else if (function.equals(FUNCTION_MEMBERS)) {
        		    Exp returnExp = mdxExpHelper.getHierarchyByUName(exp.toMdx());
        		    if (returnExp != null) return returnExp;
        			returnExp = mdxExpHelper.getLevelByUName(exp.toMdx());
        			if (returnExp != null) return returnExp;
    				throw new RuntimeException("Syntax error.(TODO)");
        		} else if (function.equals(FUNCTION_DEFAULTMEMBER)) {
    				// Unlike the other hierarchy cases, a null lookup here is returned instead of
    				// being rejected.
    				return mdxExpHelper.getHierarchyByUName(exp.toMdx());        			
        		} else if (function.equals("currentmember")) {
        		    Exp returnExp = mdxExpHelper.getHierarchyByUName(exp.toMdx());
        		    if (returnExp != null) return returnExp;
    				throw new RuntimeException("Syntax error.(TODO)");        			
        		} else {
    				return mdxExpHelper.getMemberByUName(exp.toMdx());
        		}
        	}
    	} catch (OlapException e) {
    		// Only an OlapException from a lookup falls back to a named-set lookup; the
    		// RuntimeExceptions thrown above propagate directly.
    		try {
				FunCall namedSet = mdxExpHelper.getNamedSetByUName(exp.toMdx());
				if (namedSet != null) {
					return namedSet;
				}
			} catch (OlapException e1) {
				// do nothing.
			}
    		throw new RuntimeException("Syntax error.(TODO)", e);
    	}
    }

	public ParsedQuery getParsedQuery() {
		return parsedQuery;
	}    
}
