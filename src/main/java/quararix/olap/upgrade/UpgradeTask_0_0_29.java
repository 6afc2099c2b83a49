/*
 * Registers a fixed catalogue of query-language functions as rows in two tables: a node tree in
 * t_restree and a function list in t_dbfunction. doUpgrade first ensures one root node and eight
 * category nodes exist, then calls insertFunction once per function, and insertFunction adds both
 * a tree node under the matching category and a t_dbfunction row. Each helper looks up its key
 * before inserting, so rows already present are skipped and the task can run again over a partly
 * upgraded database. Any failed query or insert returns false and stops the run at that point,
 * leaving the rows written before it in place.
 */
package quararix.olap.upgrade;

import java.sql.Connection;
import java.sql.PreparedStatement;
import java.sql.ResultSet;
import java.sql.SQLException;
import java.sql.Timestamp;

import org.apache.log4j.Logger;

import quararix.repository.UpgradeTask;
import quararix.util.DBType;

/**
 * Function升级类,把DBFunction解为树节点
 */
public class UpgradeTask_0_0_29 extends UpgradeTask {
    /**
     * One logger per task instance; every failure path in the helpers writes its message and the
     * SQLException here before returning false.
     */
    private Logger logger = Logger.getLogger(UpgradeTask_0_0_29.class);

    /**
     * Runs the whole upgrade as a chain of calls that each return false on failure, so the first
     * failure ends the method at once. Node creation must come before any function insert, because
     * each function node names its category node as parent.
     */
    @Override
    public boolean doUpgrade(Connection conn, DBType type) {

        // The value from this base-class lookup, call it K, is the id of the root node and the
        // prefix of every id created below it, so all ids depend on this property staying the same
        // between runs.
        String keyDBFunctionMDXFunction = getProperty("MDX_DB_FUNCTIONSMDX_FUNCTIONS");
        // This second value becomes the name and alias of the root node and is also passed to
        // every insertFunction call, where it lands in the c_dbtype column of each t_dbfunction
        // row.
        String keyMDXFunction = getProperty("MDX_FUNCTIONS");

        // Root node: id K, parent id "DB_FUNCTIONS", type "DB_FUNCTIONS", no description. If a
        // node with id K already exists, insertTreeNode returns true without touching it.
        if (!insertTreeNode(conn, type, keyDBFunctionMDXFunction, keyMDXFunction, keyMDXFunction, "DB_FUNCTIONS", null, "DB_FUNCTIONS")) {
            return false;
        }

        // Eight category nodes follow, with ids K.Boolean through K.String and parent K. Their
        // suffixes must match the funckind strings passed to insertFunction below, because
        // insertFunction rebuilds the parent id as K + "." + funckind; a mismatch would attach
        // functions to a parent id that no node carries.
        if (!insertTreeNode(conn, type, keyDBFunctionMDXFunction + ".Boolean", "Boolean", "Boolean", keyDBFunctionMDXFunction, null, "DB_FUNCTIONS")) {
            return false;
        }
        if (!insertTreeNode(conn, type, keyDBFunctionMDXFunction + ".Dimension", "Dimension", "Dimension", keyDBFunctionMDXFunction, null, "DB_FUNCTIONS")) {
            return false;
        }
        if (!insertTreeNode(conn, type, keyDBFunctionMDXFunction + ".Hierarchy", "Hierarchy", "Hierarchy", keyDBFunctionMDXFunction, null, "DB_FUNCTIONS")) {
            return false;
        }
        if (!insertTreeNode(conn, type, keyDBFunctionMDXFunction + ".Level", "Level", "Level", keyDBFunctionMDXFunction, null, "DB_FUNCTIONS")) {
            return false;
        }
        if (!insertTreeNode(conn, type, keyDBFunctionMDXFunction + ".Member", "Member", "Member", keyDBFunctionMDXFunction, null, "DB_FUNCTIONS")) {
            return false;
        }
        if (!insertTreeNode(conn, type, keyDBFunctionMDXFunction + ".Numeric", "Numeric", "Numeric", keyDBFunctionMDXFunction, null, "DB_FUNCTIONS")) {
            return false;
        }
        if (!insertTreeNode(conn, type, keyDBFunctionMDXFunction + ".Set", "Set", "Set", keyDBFunctionMDXFunction, null, "DB_FUNCTIONS")) {
            return false;
        }
        if (!insertTreeNode(conn, type, keyDBFunctionMDXFunction + ".String", "String", "String", keyDBFunctionMDXFunction, null, "DB_FUNCTIONS")) {
            return false;
        }


        // Each function id is K + "." + category + "." + label; for example "K.Boolean.IsAncestor"
        // gets parent "K.Boolean". The third argument is a template in which ?name? marks an
        // argument slot, and the description is read from a property key of its own for each
        // function.
        if (!insertFunction(conn, type, keyDBFunctionMDXFunction + ".Boolean.Is", "Is", "?Object1? Is ?Object2?", getProperty("MDX_Function_Boolean_Is_Desc"), keyMDXFunction, "Boolean")) {
            return false;
        }
        if (!insertFunction(conn, type, keyDBFunctionMDXFunction + ".Boolean.IsAncestor", "IsAncestor", "IsAncestor(?Member1?,?Member2?)", getProperty("MDX_Function_Boolean_IsAncestor_Desc"), keyMDXFunction, "Boolean")) {
            return false;
        }
        if (!insertFunction(conn, type, keyDBFunctionMDXFunction + ".Boolean.IsEmpty", "IsEmpty", "IsEmpty(?Value Expression?)", getProperty("MDX_Function_Boolean_IsEmpty_Desc"), keyMDXFunction, "Boolean")) {
            return false;
        }
        if (!insertFunction(conn, type, keyDBFunctionMDXFunction + ".Boolean.IsLeaf", "IsLeaf", "IsLeaf(?Member?)", getProperty("MDX_Function_Boolean_IsLeaf_Desc"), keyMDXFunction, "Boolean")) {
            return false;
        }
        if (!insertFunction(conn, type, keyDBFunctionMDXFunction + ".Boolean.IsSibling", "IsSibling", "IsSibling(?Member1?,?Member2?)", getProperty("MDX_Function_Boolean_IsSibling_Desc"), keyMDXFunction, "Boolean")) {
            return false;
        }


        // A label such as "Dimension - Hierarchy" pairs a function name with the kind of argument
        // it takes, so same-named variants like "Dimension - Level" and "Dimension - Member" still
        // get distinct ids and distinct rows.
        if (!insertFunction(conn, type, keyDBFunctionMDXFunction + ".Dimension.Dimension - Hierarchy", "Dimension - Hierarchy", "?Hierarchy?.Dimension", getProperty("MDX_Function_Dimension_Hierarchy_Desc"), keyMDXFunction, "Dimension")) {
            return false;
        }
        if (!insertFunction(conn, type, keyDBFunctionMDXFunction + ".Dimension.Dimension - Level", "Dimension - Level", "?Level?.Dimension", getProperty("MDX_Function_Dimension_Level_Desc"), keyMDXFunction, "Dimension")) {
            return false;
        }
        if (!insertFunction(conn, type, keyDBFunctionMDXFunction + ".Dimension.Dimension - Member", "Dimension - Member", "?Member?.Dimension", getProperty("MDX_Function_Dimension_Member_Desc"), keyMDXFunction, "Dimension")) {
            return false;
        }
        if (!insertFunction(conn, type, keyDBFunctionMDXFunction + ".Dimension.Dimensions - Numeric", "Dimensions - Numeric", "Dimensions(?Numeric Expression?)", getProperty("MDX_Function_Dimension_Numeric_Desc"), keyMDXFunction, "Dimension")) {
            return false;
        }
        if (!insertFunction(conn, type, keyDBFunctionMDXFunction + ".Dimension.Dimensions - String", "Dimensions - String", "Dimensions(?String Expression?)", getProperty("MDX_Function_Dimension_String_Desc"), keyMDXFunction, "Dimension")) {
            return false;
        }


        // The Hierarchy category holds only two entries, both property forms that read the
        // hierarchy of a level or of a member.
        if (!insertFunction(conn, type, keyDBFunctionMDXFunction + ".Hierarchy.Hierarchy - Level", "Hierarchy - Level", "?Level?.Hierarchy", getProperty("MDX_Function_Hierarchy_Level_Desc"), keyMDXFunction, "Hierarchy")) {
            return false;
        }
        if (!insertFunction(conn, type, keyDBFunctionMDXFunction + ".Hierarchy.Hierarchy - Member", "Hierarchy - Member", "?Member?.Hierarchy", getProperty("MDX_Function_Hierarchy_Member_Desc"), keyMDXFunction, "Hierarchy")) {
            return false;
        }


        // Level has a single entry; the category node K.Level was still created above, so this row
        // finds its parent.
        if (!insertFunction(conn, type, keyDBFunctionMDXFunction + ".Level.Level - Member", "Level - Member", "?Member?.Level", getProperty("MDX_Function_Level_Member_Desc"), keyMDXFunction, "Level")) {
            return false;
        }



        // Eleven member-navigation functions, Ancestor through StrToMember, all under parent
        // K.Member. Templates with a "?Num Exp?" slot, such as Lag and Lead, take a numeric
        // argument after the member.
        if (!insertFunction(conn, type, keyDBFunctionMDXFunction + ".Member.Ancestor", "Ancestor", "Ancestor(?Member?, ?Level?)", getProperty("MDX_Function_Member_Ancestor_Desc"), keyMDXFunction, "Member")) {
            return false;
        }
        if (!insertFunction(conn, type, keyDBFunctionMDXFunction + ".Member.FirstChild", "FirstChild", "?Member?.FirstChild", getProperty("MDX_Function_Member_FirstChild_Desc"), keyMDXFunction, "Member")) {
            return false;
        }
        if (!insertFunction(conn, type, keyDBFunctionMDXFunction + ".Member.FirstSibling", "FirstSibling", "?Member?.FirstSibling", getProperty("MDX_Function_Member_FirstSibling_Desc"), keyMDXFunction, "Member")) {
            return false;
        }
        if (!insertFunction(conn, type, keyDBFunctionMDXFunction + ".Member.Lag", "Lag", "?Member?.Lag(?Num Exp?)", getProperty("MDX_Function_Member_Lag_Desc"), keyMDXFunction, "Member")) {
            return false;
        }
        if (!insertFunction(conn, type, keyDBFunctionMDXFunction + ".Member.LastChild", "LastChild", "?Member?.LastChild", getProperty("MDX_Function_Member_LastChild_Desc"), keyMDXFunction, "Member")) {
            return false;
        }
        if (!insertFunction(conn, type, keyDBFunctionMDXFunction + ".Member.LastSibling", "LastSibling", "?Member?.LastSibling", getProperty("MDX_Function_Member_LastSibling_Desc"), keyMDXFunction, "Member")) {
            return false;
        }
        if (!insertFunction(conn, type, keyDBFunctionMDXFunction + ".Member.Lead", "Lead", "?Member?.Lead(?Num Exp?)", getProperty("MDX_Function_Member_Lead_Desc"), keyMDXFunction, "Member")) {
            return false;
        }
        if (!insertFunction(conn, type, keyDBFunctionMDXFunction + ".Member.NextMember", "NextMember", "?Member?.NextMember", getProperty("MDX_Function_Member_NextMember_Desc"), keyMDXFunction, "Member")) {
            return false;
        }
        if (!insertFunction(conn, type, keyDBFunctionMDXFunction + ".Member.Parent", "Parent", "?Member?.Parent", getProperty("MDX_Function_Member_Parent_Desc"), keyMDXFunction, "Member")) {
            return false;
        }
        if (!insertFunction(conn, type, keyDBFunctionMDXFunction + ".Member.PrevMember", "PrevMember", "?Member?.PrevMember", getProperty("MDX_Function_Member_PrevMember_Desc"), keyMDXFunction, "Member")) {
            return false;
        }
        if (!insertFunction(conn, type, keyDBFunctionMDXFunction + ".Member.StrToMember", "StrToMember", "StrToMember(?String Expression?)", getProperty("MDX_Function_Member_StrToMember_Desc"), keyMDXFunction, "Member")) {
            return false;
        }


        // Numeric category, fourteen entries. In templates, square brackets mark an optional part,
        // so "Aggregate(?Set?[, ?Numeric Expression?])" may be used with one or two arguments; the
        // text is stored verbatim.
        if (!insertFunction(conn, type, keyDBFunctionMDXFunction + ".Numeric.Aggregate", "Aggregate", "Aggregate(?Set?[, ?Numeric Expression?])", getProperty("MDX_Function_Numeric_Aggregate_Desc"), keyMDXFunction, "Numeric")) {
            return false;
        }
        if (!insertFunction(conn, type, keyDBFunctionMDXFunction + ".Numeric.Avg", "Avg", "Avg(?Set?[, ?Numeric Expression?])", getProperty("MDX_Function_Numeric_Avg_Desc"), keyMDXFunction, "Numeric")) {
            return false;
        }
        // Alternatives inside a template are separated by " | ", as in EXCLUDEEMPTY |
        // INCLUDEEMPTY. The four "Count - ..." entries that follow are separate functions with
        // their own ids.
        if (!insertFunction(conn, type, keyDBFunctionMDXFunction + ".Numeric.Count", "Count", "Count(?Set?[, EXCLUDEEMPTY | INCLUDEEMPTY])", getProperty("MDX_Function_Numeric_Count_Desc"), keyMDXFunction, "Numeric")) {
            return false;
        }
        if (!insertFunction(conn, type, keyDBFunctionMDXFunction + ".Numeric.Count - Dimensions", "Count - Dimensions", "Dimensions.Count", getProperty("MDX_Function_Numeric_Count_Dimensions_Desc"), keyMDXFunction, "Numeric")) {
            return false;
        }
        if (!insertFunction(conn, type, keyDBFunctionMDXFunction + ".Numeric.Count - Levels", "Count - Levels", "?Dimension?|?Hierarchy?.Levels.Count", getProperty("MDX_Function_Numeric_Count_Levels_Desc"), keyMDXFunction, "Numeric")) {
            return false;
        }
        if (!insertFunction(conn, type, keyDBFunctionMDXFunction + ".Numeric.Count - Set", "Count - Set", "?Set?.Count", getProperty("MDX_Function_Numeric_Count_Set_Desc"), keyMDXFunction, "Numeric")) {
            return false;
        }
        if (!insertFunction(conn, type, keyDBFunctionMDXFunction + ".Numeric.Count - Tuple", "Count - Tuple", "?Tuple?.Count", getProperty("MDX_Function_Numeric_Count_Tuple_Desc"), keyMDXFunction, "Numeric")) {
            return false;
        }
        if (!insertFunction(conn, type, keyDBFunctionMDXFunction + ".Numeric.DistinctCount", "DistinctCount", "DistinctCount(?Set?)", getProperty("MDX_Function_Numeric_DistinctCount_Desc"), keyMDXFunction, "Numeric")) {
            return false;
        }
        // The template keeps its doubled space after the second comma as written; it is stored
        // exactly as given in both c_resalias and c_funcform.
        if (!insertFunction(conn, type, keyDBFunctionMDXFunction + ".Numeric.Iif", "Iif", "Iif(?Log Exp?, ?Num Exp1?,  ?Num Exp2?)", getProperty("MDX_Function_Numeric_Iif_Desc"), keyMDXFunction, "Numeric")) {
            return false;
        }
        if (!insertFunction(conn, type, keyDBFunctionMDXFunction + ".Numeric.Max", "Max", "Max(?Set?[, ?Numeric Expression?])", getProperty("MDX_Function_Numeric_Max_Desc"), keyMDXFunction, "Numeric")) {
            return false;
        }
        if (!insertFunction(conn, type, keyDBFunctionMDXFunction + ".Numeric.Median", "Median", "Median(?Set?[, ?Numeric Expression?])", getProperty("MDX_Function_Numeric_Median_Desc"), keyMDXFunction, "Numeric")) {
            return false;
        }
        if (!insertFunction(conn, type, keyDBFunctionMDXFunction + ".Numeric.Min", "Min", "Min(?Set?[, ?Numeric Expression?])", getProperty("MDX_Function_Numeric_Min_Desc"), keyMDXFunction, "Numeric")) {
            return false;
        }
        if (!insertFunction(conn, type, keyDBFunctionMDXFunction + ".Numeric.StrToValue", "StrToValue", "StrToValue(?String Expression?)", getProperty("MDX_Function_Numeric_StrToValue_Desc"), keyMDXFunction, "Numeric")) {
            return false;
        }
        if (!insertFunction(conn, type, keyDBFunctionMDXFunction + ".Numeric.Value", "Value", "?Member?.Value", getProperty("MDX_Function_Numeric_Value_Desc"), keyMDXFunction, "Numeric")) {
            return false;
        }


        // Set category, twenty-seven entries, the largest group. Every id here begins with
        // "K.Set." and every parent is "K.Set".
        if (!insertFunction(conn, type, keyDBFunctionMDXFunction + ".Set.AddCalculatedMembers", "AddCalculatedMembers", "AddCalculatedMembers(?Set?)", getProperty("MDX_Function_Set_AddCalculatedMembers_Desc"), keyMDXFunction, "Set")) {
            return false;
        }
        if (!insertFunction(conn, type, keyDBFunctionMDXFunction + ".Set.AllMembers - Hierarchy", "AllMembers - Hierarchy", "?Hierarchy?.AllMembers", getProperty("MDX_Function_Set_AllMembers_Hierarchy_Desc"), keyMDXFunction, "Set")) {
            return false;
        }
        if (!insertFunction(conn, type, keyDBFunctionMDXFunction + ".Set.AllMembers - Level", "AllMembers - Level", "?Level?.AllMembers", getProperty("MDX_Function_Set_AllMembers_Level_Desc"), keyMDXFunction, "Set")) {
            return false;
        }
        if (!insertFunction(conn, type, keyDBFunctionMDXFunction + ".Set.Ancestors - Distance", "Ancestors - Distance", "Ancestors(?Member?, ?Distance?)", getProperty("MDX_Function_Set_Ancestors_Distance_Desc"), keyMDXFunction, "Set")) {
            return false;
        }
        if (!insertFunction(conn, type, keyDBFunctionMDXFunction + ".Set.Ancestors - Level", "Ancestors - Level", "Ancestors(?Member?, ?Level?)", getProperty("MDX_Function_Set_Ancestors_Level_Desc"), keyMDXFunction, "Set")) {
            return false;
        }
        if (!insertFunction(conn, type, keyDBFunctionMDXFunction + ".Set.Ascendants", "Ascendants", "Ascendants(?Member?)", getProperty("MDX_Function_Set_Ascendants_Desc"), keyMDXFunction, "Set")) {
            return false;
        }
        if (!insertFunction(conn, type, keyDBFunctionMDXFunction + ".Set.BottomCount", "BottomCount", "BottomCount(?Set?, ?Count?[, ?Numeric Expression?])", getProperty("MDX_Function_Set_BottomCount_Desc"), keyMDXFunction, "Set")) {
            return false;
        }
        if (!insertFunction(conn, type, keyDBFunctionMDXFunction + ".Set.Children", "Children", "?Member?.Children", getProperty("MDX_Function_Set_Children_Desc"), keyMDXFunction, "Set")) {
            return false;
        }
        if (!insertFunction(conn, type, keyDBFunctionMDXFunction + ".Set.Crossjoin", "Crossjoin", "Crossjoin(?Set1?, ?Set2?)", getProperty("MDX_Function_Set_Crossjoin_Desc"), keyMDXFunction, "Set")) {
            return false;
        }
        if (!insertFunction(conn, type, keyDBFunctionMDXFunction + ".Set.Descendants - Distance", "Descendants - Distance", "Descendants(?Member?,?Distance?[, ?Desc_flags?])", getProperty("MDX_Function_Set_Descendants_Distance_Desc"), keyMDXFunction, "Set")) {
            return false;
        }
        if (!insertFunction(conn, type, keyDBFunctionMDXFunction + ".Set.Descendants - Level", "Descendants - Level", "Descendants(?Member?[, ?Level?[, ?Desc_flags?]])", getProperty("MDX_Function_Set_Descendants_Level_Desc"), keyMDXFunction, "Set")) {
            return false;
        }
        if (!insertFunction(conn, type, keyDBFunctionMDXFunction + ".Set.Except", "Except", "Except(?Set1?, ?Set2?[, ALL])", getProperty("MDX_Function_Set_Except_Desc"), keyMDXFunction, "Set")) {
            return false;
        }
        if (!insertFunction(conn, type, keyDBFunctionMDXFunction + ".Set.Filter", "Filter", "Filter(?Set?, ?Search Condition?)", getProperty("MDX_Function_Set_Filter_Desc"), keyMDXFunction, "Set")) {
            return false;
        }
        if (!insertFunction(conn, type, keyDBFunctionMDXFunction + ".Set.Generate", "Generate", "Generate(?Set1?, ?Set2?[, ALL])", getProperty("MDX_Function_Set_Generate_Desc"), keyMDXFunction, "Set")) {
            return false;
        }
        if (!insertFunction(conn, type, keyDBFunctionMDXFunction + ".Set.Head", "Head", "Head(?Set?[, ?Numeric Expression?])", getProperty("MDX_Function_Set_Head_Desc"), keyMDXFunction, "Set")) {
            return false;
        }
        if (!insertFunction(conn, type, keyDBFunctionMDXFunction + ".Set.Hierarchize", "Hierarchize", "Hierarchize(?Set?[, POST])", getProperty("MDX_Function_Set_Hierarchize_Desc"), keyMDXFunction, "Set")) {
            return false;
        }
        if (!insertFunction(conn, type, keyDBFunctionMDXFunction + ".Set.Intersect", "Intersect", "Intersect(?Set1?, ?Set2?[, ALL])", getProperty("MDX_Function_Set_Intersect_Desc"), keyMDXFunction, "Set")) {
            return false;
        }
        // The id, name and property key all use the spelling "Dimemsion". Because existence checks
        // match c_id and c_resid exactly, changing that spelling in the id would make a later run
        // miss the stored row and insert a second node and function row.
        if (!insertFunction(conn, type, keyDBFunctionMDXFunction + ".Set.Members - Dimemsion", "Members - Dimemsion", "?Dimension?.Members", getProperty("MDX_Function_Set_Members_Dimemsion_Desc"), keyMDXFunction, "Set")) {
            return false;
        }
        if (!insertFunction(conn, type, keyDBFunctionMDXFunction + ".Set.Members - Hierarchy", "Members - Hierarchy", "?Hierarchy?.Members", getProperty("MDX_Function_Set_Members_Hierarchy_Desc"), keyMDXFunction, "Set")) {
            return false;
        }
        if (!insertFunction(conn, type, keyDBFunctionMDXFunction + ".Set.Members - Level", "Members - Level", "?Level?.Members", getProperty("MDX_Function_Set_Members_Level_Desc"), keyMDXFunction, "Set")) {
            return false;
        }
        if (!insertFunction(conn, type, keyDBFunctionMDXFunction + ".Set.NameToSet", "NameToSet", "NameToSet(?Member Name?)", getProperty("MDX_Function_Set_NameToSet_Desc"), keyMDXFunction, "Set")) {
            return false;
        }
        // Braces group the two choices of sort expression and the final bracket lists the optional
        // order keywords; the template is kept as one string.
        if (!insertFunction(conn, type, keyDBFunctionMDXFunction + ".Set.Order", "Order", "Order(?Set?, {?String Expression? | ?Numeric Expression?}[, ASC | DESC | BASC | BDESC])", getProperty("MDX_Function_Set_Order_Desc"), keyMDXFunction, "Set")) {
            return false;
        }
        if (!insertFunction(conn, type, keyDBFunctionMDXFunction + ".Set.Siblings", "Siblings", "?Member?.Siblings", getProperty("MDX_Function_Set_Siblings_Desc"), keyMDXFunction, "Set")) {
            return false;
        }
        if (!insertFunction(conn, type, keyDBFunctionMDXFunction + ".Set.Subset", "Subset", "Subset(?Set?, ?Start?[, ?Count?])", getProperty("MDX_Function_Set_Subset_Desc"), keyMDXFunction, "Set")) {
            return false;
        }
        if (!insertFunction(conn, type, keyDBFunctionMDXFunction + ".Set.Tail", "Tail", "Tail(?Set?[, ?Count?])", getProperty("MDX_Function_Set_Tail_Desc"), keyMDXFunction, "Set")) {
            return false;
        }
        if (!insertFunction(conn, type, keyDBFunctionMDXFunction + ".Set.TopCount", "TopCount", "TopCount(?Set?, ?Count?[, ?Numeric Expression?])", getProperty("MDX_Function_Set_TopCount_Desc"), keyMDXFunction, "Set")) {
            return false;
        }
        if (!insertFunction(conn, type, keyDBFunctionMDXFunction + ".Set.Union", "Union", "Union(?Set1?, ?Set2?[, ALL])", getProperty("MDX_Function_Set_Union_Desc"), keyMDXFunction, "Set")) {
            return false;
        }


        // Generate and Iif also appear under Set and Numeric. The category segment keeps their ids
        // apart, for example K.Set.Generate and K.String.Generate, so the existence checks never
        // treat one as the other.
        if (!insertFunction(conn, type, keyDBFunctionMDXFunction + ".String.Generate", "Generate", "Generate(?Set?, ?String Expression?[, ?Delimiter?])", getProperty("MDX_Function_String_Generate_Desc"), keyMDXFunction, "String")) {
            return false;
        }
        if (!insertFunction(conn, type, keyDBFunctionMDXFunction + ".String.Iif", "Iif", "Iif(?Logical Expression?, ?String Expression1?,  ?String Expression2?)", getProperty("MDX_Function_String_Iif_Desc"), keyMDXFunction, "String")) {
            return false;
        }
        if (!insertFunction(conn, type, keyDBFunctionMDXFunction + ".String.MemberToStr", "MemberToStr", "MemberToStr(?Member?)", getProperty("MDX_Function_String_MemberToStr_Desc"), keyMDXFunction, "String")) {
            return false;
        }
        if (!insertFunction(conn, type, keyDBFunctionMDXFunction + ".String.Name - Dimension", "Name - Dimension", "?Dimension?.Name", getProperty("MDX_Function_String_Name_Dimension_Desc"), keyMDXFunction, "String")) {
            return false;
        }
        if (!insertFunction(conn, type, keyDBFunctionMDXFunction + ".String.Name - Hierarchy", "Name - Hierarchy", "?Hierarchy?.Name", getProperty("MDX_Function_String_Name_Hierarchy_Desc"), keyMDXFunction, "String")) {
            return false;
        }
        if (!insertFunction(conn, type, keyDBFunctionMDXFunction + ".String.Name - Level", "Name - Level", "?Level?.Name", getProperty("MDX_Function_String_Name_Level_Desc"), keyMDXFunction, "String")) {
            return false;
        }
        if (!insertFunction(conn, type, keyDBFunctionMDXFunction + ".String.Name - Member", "Name - Member", "?Member?.Name", getProperty("MDX_Function_String_Name_Member_Desc"), keyMDXFunction, "String")) {
            return false;
        }
        if (!insertFunction(conn, type, keyDBFunctionMDXFunction + ".String.Properties", "Properties", "?Member?.Properties(?String Expression?)", getProperty("MDX_Function_String_Properties_Desc"), keyMDXFunction, "String")) {
            return false;
        }
        if (!insertFunction(conn, type, keyDBFunctionMDXFunction + ".String.SetToStr", "SetToStr", "SetToStr(?Set?)", getProperty("MDX_Function_String_SetToStr_Desc"), keyMDXFunction, "String")) {
            return false;
        }
        if (!insertFunction(conn, type, keyDBFunctionMDXFunction + ".String.TupleToStr", "TupleToStr", "TupleToStr(?Tuple?)", getProperty("MDX_Function_String_TupleToStr_Desc"), keyMDXFunction, "String")) {
            return false;
        }
        if (!insertFunction(conn, type, keyDBFunctionMDXFunction + ".String.UniqueName - Dimension", "UniqueName - Dimension", "?Dimension?.UniqueName", getProperty("MDX_Function_String_UniqueName_Dimension_Desc"), keyMDXFunction, "String")) {
            return false;
        }
        if (!insertFunction(conn, type, keyDBFunctionMDXFunction + ".String.UniqueName - Hierarchy", "UniqueName - Hierarchy", "?Hierarchy?.UniqueName", getProperty("MDX_Function_String_UniqueName_Hierarchy_Desc"), keyMDXFunction, "String")) {
            return false;
        }
        if (!insertFunction(conn, type, keyDBFunctionMDXFunction + ".String.UniqueName - Level", "UniqueName - Level", "?Level?.UniqueName", getProperty("MDX_Function_String_UniqueName_Level_Desc"), keyMDXFunction, "String")) {
            return false;
        }
        if (!insertFunction(conn, type, keyDBFunctionMDXFunction + ".String.UniqueName - Member", "UniqueName - Member", "?Member?.UniqueName", getProperty("MDX_Function_String_UniqueName_Member_Desc"), keyMDXFunction, "String")) {
            return false;
        }
        // Reached only when every node and every function was either found or inserted without an
        // SQLException.
        return true;
    }

    /**
     * 插入一条数据库函数记录
     * @param conn Connection对象
     * @param type 数据库类型
     * @param functionId 函数ID
     * @param functionName 函数名
     * @param funForm 函数模板
     * @param funDesc 函数描述
     * @param dbType 数据库类型
     * @param funckind 函数种类
     * @return 记录已存在或插入成功返回true, 查询或插入失败返回false
     */
    private boolean insertFunction(Connection conn, DBType type, String functionId, String functionName, String funForm, String funDesc, String dbType, String funckind) {
    	
    	// 检查数据库是否已经存在记录
    	PreparedStatement ps = null;
    	// Existence check first: a row in t_dbfunction with this c_id means both the function row
    	// and, from an earlier run, normally its tree node are present, so the method returns true
    	// and inserts nothing.
    	ResultSet rs = null;
    	try {
    		String selectSql = "select 1 from t_dbfunction where c_id = ?";
    		ps = conn.prepareStatement(selectSql);
    		ps.setString(1, functionId);
    		rs = ps.executeQuery();
    		// Returning from inside try still runs the finally block, so the result set and
    		// statement are closed on this path too.
    		if (rs.next()) return true;
    	} catch (SQLException e) {
    		// A failed lookup is logged with this class's package name and the target version from
    		// getNewVersion, then reported as false so doUpgrade stops.
    		logger.error("Upgrade module0.0.29 '" + this.getClass().getPackage().getName() + "' to " + getNewVersion() + " fail.", e);
    		return false;
    	} finally {
    		// If prepareStatement or executeQuery threw, rs is still null and the exception from
    		// calling close on it is swallowed here, so the statement below is still closed.
    		try { rs.close(); } catch(Exception e2){}
    		closePreparedStatement(ps);
    	}
    	
        // The same property lookup as in doUpgrade is repeated here to rebuild K, and the closed
        // statement variable ps is reused for the insert further down.
        String keyDBFunctionMDXFunction = getProperty("MDX_DB_FUNCTIONSMDX_FUNCTIONS");
        // The tree node is written before the t_dbfunction row. If the later insert fails, the
        // node stays; on a rerun the t_dbfunction check above misses, insertTreeNode finds the
        // node and returns true, and the function row is retried. Function nodes use type
        // "DB_FUNCTION", and they are the only nodes given a description.
        if (!insertTreeNode(conn, type, functionId, functionName, funForm, keyDBFunctionMDXFunction + "." + funckind, funDesc, "DB_FUNCTION"))
            return false;
        
        // 向t_dbfunction表插入记录
        try{
	        // Six columns, filled in order by the six setString calls below; the argument order of
	        // this method maps one-to-one onto them.
	        String insertSql = "insert into t_dbfunction(c_id, c_funcname, c_funcform, c_funcdesc, c_dbtype, c_funckind) values(?, ?, ?, ?, ?, ?)";
	        ps = conn.prepareStatement(insertSql);
	        ps.setString(1, functionId);
	        ps.setString(2, functionName);
	        ps.setString(3, funForm);
	        ps.setString(4, funDesc);
	        // Whatever the caller passes is stored as is; doUpgrade passes the root node's name
	        // value for every function.
	        ps.setString(5, dbType);
	        ps.setString(6, funckind);
	        // Only SQLException is caught below, so any other runtime exception from these calls
	        // leaves the method instead of returning false.
	        ps.executeUpdate();
        }catch(SQLException e){
        	// Same log text as the lookup failure; the two cases can be told apart only by the
        	// logged exception.
        	logger.error("Upgrade module0.0.29 '" + this.getClass().getPackage().getName() + "' to " + getNewVersion() + " fail.", e);
        	return false ;
        } finally {
            closePreparedStatement(ps);
        }
        // True means a node exists for this function and its t_dbfunction row was written in this
        // call.
        return true;
    }

    /**
     * 增加一条树节点记录
     * @param conn Connection对象
     * @param type 数据库类型
     * @param resId 资源ID
     * @param resName 资源名
     * @param resAlias 资源别名
     * @param pid 父节点ID
     * @param resDesc 资源描述
     * @param resType 资源类型
     * @return 查询或插入失败返回false, 其余情况返回true
     */
    private boolean insertTreeNode(Connection conn, DBType type, String resId, String resName, String resAlias, String pid, String resDesc, String resType) {
    	
    	// 检查数据库是否已经存在记录
    	PreparedStatement ps = null;
    	// Existence check on c_resid: if any row matches, the node is kept as it is, with no
    	// update of name, parent or description, and true is returned.
    	ResultSet rs = null;
    	try {
    		String selectSql = "select 1 from t_restree where c_resid = ?";
    		ps = conn.prepareStatement(selectSql);
    		ps.setString(1, resId);
    		rs = ps.executeQuery();
    		// A duplicate id therefore never reaches the insert, which is what lets doUpgrade be
    		// run again after a partial failure.
    		if (rs.next()) return true;
    	} catch (SQLException e) {
    		logger.error("Upgrade module0.0.29 '" + this.getClass().getPackage().getName() + "' to " + getNewVersion() + " fail.", e);
    		return false;
    	} finally {
    		try { rs.close(); } catch(Exception e2){}
    		closePreparedStatement(ps);
    	}
    	
        // Ten columns and ten placeholders; the setter indexes below must stay aligned with this
        // column order.
        String insertTreeNode = "insert into t_restree(c_resid," +
                "c_resname," +
                "c_resalias," +
                "c_pid," +
                "c_restype," +
                "c_order," +
                "c_perm," +
                "c_resdesc," +
                "c_created," +
                "c_lastmodified) values(?,?,?,?,?,?,?,?,?,?)";
        // The statement closed in the finally above is replaced by a new one for the insert.
        try {
	        ps = conn.prepareStatement(insertTreeNode);
	        ps.setString(1, resId);
	        ps.setString(2, resName);
	        ps.setString(3, resAlias);
	        ps.setString(4, pid);
	        ps.setString(5, resType);
	        // Every node created here gets c_order 0, whatever its position in the calls of
	        // doUpgrade.
	        ps.setInt(6, 0);
	        // Every node receives the same fixed permission XML, with inherited set to true and
	        // user ADMIN; nothing varies it by node type.
	        ps.setString(7, "<?xml version=\"1.0\" encoding=\"UTF-8\"?><Permissions inherited=\"true\" user=\"ADMIN\" version=\"1.0\"/>");
	        // resDesc may be null, as it is for the root and category nodes; setString then stores
	        // SQL NULL in c_resdesc.
	        ps.setString(8, resDesc);
	        // Created and last-modified times come from two separate clock reads, so on the same
	        // row they may differ by a millisecond.
	        ps.setTimestamp(9, new Timestamp(System.currentTimeMillis()));
	        ps.setTimestamp(10, new Timestamp(System.currentTimeMillis()));
	        ps.executeUpdate();
        } catch (Exception e) {
	        // Unlike insertFunction, this catch takes any Exception, so a runtime failure during
	        // the insert is also logged and returned as false.
	        logger.error("Upgrade module0.0.29 '" + this.getClass().getPackage().getName() + "' to " + getNewVersion() + " fail.", e);
	        return false;
	    } finally {
	        // rs refers to the result set already closed by the earlier finally; any exception
	        // from closing it again is ignored, so the statement is still closed next.
	        try { rs.close(); } catch (Exception e) { }
	        closePreparedStatement(ps);
	    }
        // True is returned both when the node already existed and when it was inserted here.
        return true;
    }

    /**
     * Shared cleanup for both helpers: skips a null statement and swallows close errors, so a
     * close failure in a finally block never replaces the method's own result or exception.
     */
    private void closePreparedStatement(PreparedStatement ps) {
        if (ps != null) {
            try {
                ps.close();
            } catch (SQLException e) {
            }
        }
    }

    /**
     * The version this task upgrades to; besides being returned here, it appears in every failure
     * message the helpers log.
     */
    @Override
    public String getNewVersion() {
        return "0.0.30";
    }
}
