/*
 * Creates parameter objects for OLAP parameters by id, with one query object per cube that all its
 * parameters share. SAP-backed cubes get a parameter with no query object. Otherwise the cube's
 * query object is built once and cached, each parameter's default value is parsed into it, and the
 * parameter is registered with its query status and panel. close closes every cached query object.
 */
package quararix.olap;

import java.util.HashMap;
import java.util.Map;

import quararix.freequery.client.simplereport.IParameterProxy;
import quararix.olap.meta.Cube;
import quararix.olap.meta.OlapDAOFactory;
import quararix.olap.meta.OlapParameter;
import quararix.olap.meta.OutputOlapParameter;
import quararix.olap.query.OlapQueryBO;
import quararix.olap.util.OlapDataSourceType;
import quararix.param.IParameter;
import quararix.param.IParameterPanel;

public class OlapParameterProxy implements IParameterProxy {

	/**
	 * Keyed by cube id.
	 */
	private Map<String, OlapQueryBO > queryBoMap = new HashMap<String, OlapQueryBO >(); //cube-domain
	private IParameterPanel panel;
	
	@Override
	public IParameter createParameter(String id) {
		OlapParameter ap = (OlapParameter) OlapDAOFactory.getOlapParameterDAO().load(id);
		Cube cube = ap.getCube();
		if (cube.getDataSource().getType() == OlapDataSourceType.SAP) {
			OutputOlapParameter p = new OutputOlapParameter(null, ap);
			return p;
		}
		// 同一个Cube的参数共用一个OlapQueryBO
		OlapQueryBO bo = queryBoMap.get(cube.getId());
		if (bo == null) {
			bo = new OlapQueryBO();
			bo.setCube(cube);
			bo.init(cube);
			bo.setPaging(0);
			bo.setColumnPaging(0);
			// The panel is captured only when a cube's query object is first built, so setPanel
			// must come before the first createParameter for that cube.
			bo.setParameterPanel(this.panel);
			queryBoMap.put(cube.getId(), bo);
		}
		// Runs on every call, so each parameter's default MDX is parsed into the shared query
		// object after those of earlier parameters of the same cube.
		bo.parseMDXDefine(ap.getDefaultValue());
		OutputOlapParameter p = new OutputOlapParameter(bo, ap);
		bo.getQueryStatus().addOutputParameter(p);
		bo.getParameterPanel().addParameter(p);
		return p;
	}

	public void close() {
		for (OlapQueryBO bo : queryBoMap.values()) {
			bo.close();
		}
	}

	public IParameterPanel getPanel() {
		return panel;
	}

	public void setPanel(IParameterPanel panel) {
		this.panel = panel;
	}

}
