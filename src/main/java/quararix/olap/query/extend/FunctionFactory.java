/*
 * Turns a saved function description, either a DOM element or a JSON object, into the matching
 * AbstractFunction subclass. It compares the function name against a fixed set of names and
 * delegates to that class's own fromXML or fromJSONObject. Both methods cover the same nine names
 * in the same order.
 */
package quararix.olap.query.extend;

import org.w3c.dom.Element;

import quararix.net.sf.json.JSONObject;
import quararix.olap.query.OlapQueryBO;

public class FunctionFactory {
	/**
	 * Reads the name from the attribute FunctionName. A null node, an absent attribute or an
	 * unknown name yields null. Kibbee and CorrespondingPeriodValue are matched through their
	 * FUNCTIONTYPE constants and the rest by literal strings, so changing a constant changes what
	 * saved documents must contain.
	 */
	public static AbstractFunction fromXML(OlapQueryBO bo, Element node) {
		AbstractFunction func = null;
		if(node != null){
			String functionName = node.getAttribute("FunctionName");
			if(functionName.equals("Proportion")){		//占比
				func = ProportionFunction.fromXML(bo, node);
			}else if(functionName.equals("Rank")){	//排名
				func = RankFunction.fromXML(bo, node);
			}else if(functionName.equals("PrevValue")){	//前项
				func = PrevValueFunction.fromXML(bo, node);
			}else if(functionName.equals("ChainCompare")){	//环比
				func = ChainCompareFunction.fromXML(bo, node);
			}else if(functionName.equals(KibbeeFunction.FUNCTIONTYPE)){			//定比
				func = KibbeeFunction.fromXML(bo, node);
			}else if(functionName.equals(CorrespondingPeriodValueFunction.FUNCTIONTYPE)){	//同期
				func = CorrespondingPeriodValueFunction.fromXML(bo, node);
			}else if(functionName.equals("CorrespondingPeriodCompare")){			//同比
				func = CorrespondingPeriodCompareFunction.fromXML(bo, node);
			}else if(functionName.equals("PrevValueGrowthRate")){			//增长率
				func = PrevValueGrowthRateFunction.fromXML(bo, node);
			}else if(functionName.equals("PeriodValueGrowthRate")){			//同比增长率
				func = PeriodValueGrowthRateFunction.fromXML(bo, node);
			}
		}
		return func;
	}
	
	/**
	 * Reads the key functionName, which starts with a lower-case f unlike the XML attribute. A
	 * null object or an unknown name yields null. The key must be present and hold a string, since
	 * equals is called on its value.
	 */
	public static AbstractFunction fromJSONObject(OlapQueryBO bo, JSONObject jobj) {
		AbstractFunction func = null;
		if(jobj != null){
			String functionName = (String)jobj.get("functionName");
			if(functionName.equals("Proportion")){			//占比
				func = ProportionFunction.fromJSONObject(bo, jobj);
			}else if(functionName.equals("Rank")){			//排名
				func = RankFunction.fromJSONObject(bo, jobj);
			}else if(functionName.equals("PrevValue")){		//前项
				func = PrevValueFunction.fromJSONObject(bo, jobj);
			}else if(functionName.equals("ChainCompare")){	//环比
				func = ChainCompareFunction.fromJSONObject(bo, jobj);
			}else if(functionName.equals(KibbeeFunction.FUNCTIONTYPE)){			//定比
				func = KibbeeFunction.fromJSONObject(bo, jobj);
			}else if(functionName.equals(CorrespondingPeriodValueFunction.FUNCTIONTYPE)){	//同期
				func = CorrespondingPeriodValueFunction.fromJSONObject(bo, jobj);
			}else if(functionName.equals("CorrespondingPeriodCompare")){			//同比
				func = CorrespondingPeriodCompareFunction.fromJSONObject(bo, jobj);
			}else if(functionName.equals("PrevValueGrowthRate")){			//增长率
				func = PrevValueGrowthRateFunction.fromJSONObject(bo, jobj);
			}else if(functionName.equals("PeriodValueGrowthRate")){			//同比增长率
				func = PeriodValueGrowthRateFunction.fromJSONObject(bo, jobj);
			}
		}
		return func;
	}
}
