/*
 * Runs MDX text against a cube's XMLA data source and wraps the answer as an XMLA_Result.
 * getXMLA_Model builds a model from the cube's connection settings and puts a new XMLA_SOAP
 * connection into the model's private soap field by reflection. getResultByMdx calls it, reads
 * that same field back, optionally appends SAP variable defaults to the MDX, and hands model,
 * connection, catalog and query to XMLA_Result. The two-argument overload always appends
 * variables.
 */
package quararix.olap.query;

import com.tonbeller.jpivot.xmla.XMLA_Model;
import com.tonbeller.jpivot.xmla.XMLA_Result;
import com.tonbeller.jpivot.xmla.XMLA_SOAP;

import java.lang.reflect.Field;
import java.util.List;

import quararix.olap.OlapDatasourceUtil;
import quararix.olap.OlapMetadataService;
import quararix.olap.meta.ConnectionInfo;
import quararix.olap.meta.Cube;
import quararix.olap.meta.OlapDAOFactory;
import quararix.olap.meta.Variable;
import quararix.olap.util.OlapDataSourceType;
import quararix.util.StringUtil;

public class MDXUtil {
	public static XMLA_Result getResultByMdx(Cube cube,String mdx) throws Exception {
		return getResultByMdx(cube, mdx, true);
	}
	
	public static XMLA_Result getResultByMdx(Cube cube,String mdx,boolean appendVariable) throws Exception {
		//初始化XMLA_Model
		XMLA_Model m = getXMLA_Model(cube);
		// The connection stored by getXMLA_Model is read back by reflection from the private soap
		// field.
		Field soapField = m.getClass().getDeclaredField("soap");
		soapField.setAccessible(true);
		XMLA_SOAP soap = (XMLA_SOAP) soapField.get(m);
		
		if (appendVariable) {
			/**
			 * SAP 数据源：把 Cube 变量的默认值附加到 MDX 中
			 */
			String exp = "";
			if (cube.getDataSource().getType() == OlapDataSourceType.SAP) {
				List<Variable> variableList = OlapDAOFactory.getVariableDAO().getVariableByCubeId(cube.getId());
				for (Variable v : variableList) {
					String key = v.getName();
					// For variables A and B with defaults X and Y the clause becomes " SAP
					// VARIABLES  A INCLUDING X  B INCLUDING Y "; non-SAP sources and SAP cubes
					// without variables leave the MDX untouched.
					exp += " " + key + " INCLUDING " + v.getDefaultValue() + " ";
				}
			}
			if (!StringUtil.isNullOrEmpty(exp)) {
				mdx += " SAP VARIABLES " + exp;
			}
		}
	
		XMLA_Result modelResult = null;
		modelResult = new XMLA_Result(m, soap, cube.getDataSource().getCatalog(), mdx);
		return modelResult;
	}
	
	public static XMLA_Model getXMLA_Model(Cube cube) throws Exception {
		ConnectionInfo connectionInfo = OlapDatasourceUtil.toConnectionInfo(cube.getDataSource());
		XMLA_Model m = new XMLA_Model();
		m.setLocale(OlapMetadataService.getInstance().getLocale());
		m.setDsId(cube.getDataSource().getId());
		m.setCatalog(connectionInfo.getCatalog());
		m.setDataSource(connectionInfo.getXmlDataSource());
		m.setUri(connectionInfo.getUrl());
		m.setUser(connectionInfo.getUserName());
		m.setPassword(connectionInfo.getPassword());
		m.setDsType(connectionInfo.getType());

		// A minimal query naming only the cube; getResultByMdx passes its own MDX straight to
		// XMLA_Result instead.
		m.setMdxQuery("select from [" + cube.getName() + "]");	
		XMLA_SOAP soap = new XMLA_SOAP(m.getUri(), m.getUser(), m.getPassword(), m.getDataSource(), true,m.getDsType(), m.getLocale());
		soap.setDsId(cube.getDataSource().getId());
		Field soapField = m.getClass().getDeclaredField("soap");
		soapField.setAccessible(true);
		soapField.set(m, soap);
		
		return m;
	}	
}
