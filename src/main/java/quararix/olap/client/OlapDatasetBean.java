/*
 * Pairs one query bean with a client-side dataset id. Both fields start null, and the setter
 * stores the query bean reference as given.
 */
package quararix.olap.client;

public class OlapDatasetBean {
	private OlapQueryBean olapQueryBean;
	private String datasetClientId;
	
	public OlapQueryBean getOlapQueryBean() {
		return olapQueryBean;
	}
	public void setOlapQueryBean(OlapQueryBean olapQueryBean) {
		this.olapQueryBean = olapQueryBean;
	}
	public String getDatasetClientId() {
		return datasetClientId;
	}
	public void setDatasetClientId(String datasetClientId) {
		this.datasetClientId = datasetClientId;
	}
	
	

}
