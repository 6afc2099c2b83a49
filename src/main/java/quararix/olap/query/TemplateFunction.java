/*
 * Resolves report-template variables such as the current user's id, name or departments, the
 * report name, the date or time, a user property, or a parameter's display value. execute trims
 * and lower-cases the formula, then takes the first branch whose keyword the formula starts with,
 * so text after a keyword is ignored. setCurrentReport must be called first for the report-name
 * and parameter branches, which read olapQueryBO.
 */
package quararix.olap.query;

import java.text.SimpleDateFormat;
import java.util.Calendar;
import java.util.List;

import quararix.freequery.expression.function.GetUserProperty;
import quararix.olap.OlapMetadataService;
import quararix.param.IParameter;
import quararix.user.IDepartment;
import quararix.user.IUser;
import quararix.util.StringUtil;

/**
 * 对报表模板中类似 currentuserid 一类的模板变量解析
 *
 */

public class TemplateFunction {
	OlapQueryBO olapQueryBO;
	
	public void setCurrentReport(OlapQueryBO olapQueryBO){
		this.olapQueryBO = olapQueryBO;
	}
	
	
	/**
	 * 根据配置的表达式，获取该表达式的值
	 * @param formula
	 * @return
	 */
	public String execute(String formula) {
		IUser currentUser = OlapMetadataService.getInstance().getStateModule().getCurrentUser();
		String oldFormula = formula;
		 // Keyword matching uses the normalized copy; oldFormula keeps the original case, which is
		 // used to extract argument names and to build the unrecognized-formula result.
		 formula = formula.trim().toLowerCase();
		
		if(formula.startsWith("currentuserid")){
			return currentUser.getId();
		}else if(formula.startsWith("currentuseralias")){
			return currentUser.getAlias();
		}else if(formula.startsWith("currentusername")){
			return currentUser.getName();
		}else if(formula.startsWith("currentreportname")){
			// Falls back from alias to name, and then to the localized "Newreport" text when there
			// is no query or both values are empty.
			if (olapQueryBO.getOlapQuery()==null)
				return StringUtil.getLanguageValue("Newreport");
			String reportName = olapQueryBO.getOlapQuery().getAlias();
			if(!StringUtil.isNullOrEmpty(reportName))
				return reportName;
			 reportName = olapQueryBO.getOlapQuery().getName();
			if(!StringUtil.isNullOrEmpty(reportName))
				return reportName;
			return StringUtil.getLanguageValue("Newreport");
		}else if(formula.startsWith("currentusergroupname")){//返回当前用户第一个所属组的名称
			List<? extends IDepartment> groups = OlapMetadataService.getInstance().getUserManagerModule().getAllDepartmentsOfUser(currentUser.getId());
			if(groups!=null && groups.size()>=1){
				return groups.get(0).getName();
			}else{
				return null;
			}

		}else if(formula.startsWith("getuserproperty")){
			int start = formula.indexOf("(");
			int end = formula.indexOf(")");
			// Drops one character after '(' and one before ')', which are the quotes around the
			// argument. For getUserProperty('Dept'), '(' is at 15 and ')' is at 22, giving
			// substring(17, 21) = Dept in its original case.
			String propName = oldFormula.substring(start+2, end-1);	
			GetUserProperty fn = new GetUserProperty();
			fn.setPropName(propName);
			
			try {
				fn.execute();
				return fn.getResult().getSqlStr();
			} catch (Exception e) {
				// Any failure while evaluating the property yields null.
				return null;
			}
		}
		else if(formula.startsWith("currentuserdepartments")){
			List<? extends IDepartment> departmentList =OlapMetadataService.getInstance().getUserManagerModule().getDepartmentsOfUser(currentUser.getId());
			String ids ="";
			for(int i=0;i<departmentList.size();i++){
				// Builds a comma-separated id list such as "d1,d2"; with no departments the result
				// is the empty string.
				ids = ids==""?departmentList.get(i).getId():ids+","+departmentList.get(i).getId();
			}
			return ids;
		}else if(formula.startsWith("currentuserdefaultdepartmentid")){
			IDepartment department = OlapMetadataService.getInstance().getUserManagerModule().getDefaultDepartment(currentUser.getId());
			if(department!=null){
				return department.getId();
			}else{
				return null;
			}
		}else if(formula.startsWith("currentuserdefaultdepartmentname")){
			IDepartment department = OlapMetadataService.getInstance().getUserManagerModule().getDefaultDepartment(currentUser.getId());
			if(department!=null){
				return department.getName();
			}else{
				return null;
			}
		}else if(formula.startsWith("currentuserdefaultdepartmentalias")){
			IDepartment department = OlapMetadataService.getInstance().getUserManagerModule().getDefaultDepartment(currentUser.getId());
			if(department!=null){
				return department.getAlias();
			}else{
				return null;
			}
		}else if(formula.startsWith("currenttime")){
			// Month and day are not zero-padded, and the trailing space in the pattern is part of
			// the returned text; currentdate uses the same style.
			return new SimpleDateFormat("yyyy-M-d HH:mm:ss ").format(Calendar.getInstance().getTime() );
		}else if(formula.startsWith("currentdate")){
			return new SimpleDateFormat("yyyy-M-d ").format(Calendar.getInstance().getTime() );
		}else if(formula.startsWith("getparamvalue")){
			int start = formula.indexOf("(");
			int end = formula.indexOf(")");
			// Requires the ')' to sit at least three positions after '(', as in a quoted name.
			// getParamValue('A') gives start 13 and end 17, so substring(15, 16) = A, while ()
			// returns "" here.
			if(start > end - 3){
				return "";
			}
			String paramName = oldFormula.substring(start+2, end-1);

			IParameter param = null;
			// A name containing a dot is first tried as an output parameter id. If a parameter is
			// found, its display value is read by id; otherwise, and for any name without a dot,
			// it is read by name.
			if(paramName.indexOf(".") >= 0){
				String paramId = paramName;
				param = olapQueryBO.getOutputParameterById(paramId);
			}
			if(param != null){
				return olapQueryBO.getParameterDisplayValueById(paramName);
			}
			return olapQueryBO.getParameterDisplayValueByName(paramName);
		}
		
		return oldFormula;//若公式无法识别，则返回公式本身
	}
}
