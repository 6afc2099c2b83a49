/*
 * Holds one OlapDataset together with an OlapQueryBO and a client id, and persists the dataset
 * through the DAO from OlapDAOFactory. openDataset or setOlapDataset must run before the save,
 * update and accessor methods have a dataset to work on; the saves do nothing and getDatasetId and
 * getConfigs return null while none is held. updateDataset and setDatasetConfigs first assert
 * write permission on the catalog element, then write.
 */
package quararix.olap.query;

import org.apache.log4j.Logger;

import quararix.catalogtree.PurviewType;
import quararix.net.sf.json.JSONObject;
import quararix.olap.OlapMetadataService;
import quararix.olap.meta.Cube;
import quararix.olap.meta.OlapDAOFactory;
import quararix.olap.meta.OlapDataset;
import quararix.olap.meta.OlapQuery;

/**
 * olap数据集业务对象
 */
public class OlapDatasetBO {
	 private static Logger log = Logger.getLogger(OlapDatasetBO.class);

	 private OlapDataset olapDataset = null;
	 
	 /**
	  * Created eagerly for each instance; getCube and setOlapDataset work through it unless it is
	  * replaced by the setter.
	  */
	 private OlapQueryBO olapQueryBO = new OlapQueryBO();
	 
	 public OlapQueryBO getOlapQueryBO() {
		return olapQueryBO;
	}

	public void setOlapQueryBO(OlapQueryBO olapQueryBO) {
		this.olapQueryBO = olapQueryBO;
	}

	/**
	 * A fresh OlapQuery that setOlapDataset hands to the query status when one exists.
	 */
	private OlapQuery olapQuery = new OlapQuery();
	
	private String queryClientId = null;
	
	public String getQueryClientId() {
		return queryClientId;
	}

	public void setQueryClientId(String queryClientId) {
		this.queryClientId = queryClientId;
	}
	/**
	 * 保存olap数据集
	 */
	public void saveDataset()
	{
		if(olapDataset == null){
			return;
		}
		OlapDAOFactory.getOlapDatasetDAO().save(olapDataset);
	}
	
	public void saveDatasetAs()
	{
		if(olapDataset == null){
			return;
		}
		OlapDAOFactory.getOlapDatasetDAO().save(olapDataset);
	}
	
	public static OlapDataset loadOlapDataset(String olapDatasetId)
	{
		return (OlapDataset)OlapDAOFactory.getOlapDatasetDAO().load(olapDatasetId);
	}


	public OlapDataset getOlapDatasetById(String reportId) {
		return (OlapDataset)OlapDAOFactory.getOlapDatasetDAO().load(reportId);
	}

	public void openDataset(String id) {
		olapDataset = (OlapDataset)loadOlapDataset(id);
	}
	//更新OLAP数据集，并同步目录树中的别名和描述
	public void updateDataset() {
		//检查写入权限
		OlapMetadataService.getInstance().getCatalogTreeModule().assertAccessible(olapDataset.getId(), PurviewType.WRITE);
		//1.保存olap数据集信息
		OlapDAOFactory.getOlapDatasetDAO().update(olapDataset);
		//2.修改目录树信息
		OlapMetadataService.getInstance().getCatalogTreeModule().updateCatalogElement(olapDataset.getId(), olapDataset.getAlias(), olapDataset.getDesc());
	}
	//将javaDefineId\javaQueryId\olapQueryId,isUseMDXQuery整理成Json格式的Configs
	public void setDatasetConfigs(String reportId, String javaDefineId,String javaQueryId,String olapQueryId) {
		//检查写入权限
		OlapMetadataService.getInstance().getCatalogTreeModule().assertAccessible(reportId, PurviewType.WRITE);
		
		// The dataset is reloaded from storage and replaces the held one, so changes to a
		// previously held dataset are not part of this update.
		olapDataset = (OlapDataset)OlapDAOFactory.getOlapDatasetDAO().load(reportId);
		JSONObject jo = new JSONObject();
		jo.put("javaDefineId", javaDefineId);
		jo.put("javaQueryId", javaQueryId);
		jo.put("olapQueryId", olapQueryId);
		// Only useMDXQuery carries over from the old configs; any other keys are dropped. Old
		// configs {useMDXQuery:true, x:1} become the three ids plus useMDXQuery:true, and
		// optBoolean yields false when the key is absent.
		if(olapDataset.getConfigs()!=null){
			jo.put("useMDXQuery", JSONObject.fromString(olapDataset.getConfigs()).optBoolean("useMDXQuery"));
		}
		olapDataset.setConfigs(jo.toString());
		OlapDAOFactory.getOlapDatasetDAO().update(olapDataset);
	}
	//空实现
	public void setClientId(String clientId) {}
	
	public OlapDataset getOlapDataset() {
		return olapDataset;
	}

	public void setOlapDataset(OlapDataset olapDataset) {
		this.olapDataset = olapDataset;
		// With no query status, only the dataset is replaced.
		if(olapQueryBO.getQueryStatus()!=null){
			olapQueryBO.getQueryStatus().setOlapQuery(olapQuery);
		}
	}
	public String getDatasetId() {
		if(olapDataset == null){
			return null;
		}
		return olapDataset.getId();
	}
	public String getConfigs() {
		if(olapDataset == null){
			return null;
		}
		return olapDataset.getConfigs();
	}
	public String getDatasetName() {
		return olapDataset.getName();
	}
	public Cube getCube() {
		return olapQueryBO.getCube();
	}
}
