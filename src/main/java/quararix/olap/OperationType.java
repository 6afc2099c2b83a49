/*
 * Lists the loggable OLAP operation kinds, each tied to a message key that is turned into
 * localized text on request. `OperationLog` uses the constant name to decide whether logging is
 * enabled and uses the localized message as the operation text.
 */
package quararix.olap;

import quararix.util.StringUtil;

public enum OperationType {
    OLAP_REPORT_CREATE(									//新建多维分析
    		"CreateOlapAnalysis"),						
    OLAP_REPORT_UPDATE(									//修改多维分析
    		"Modifiedmultidimensionalanalysis"),		
    OLAP_REPORT_DELETE(									//删除多维分析
    		"Deletemultidimensionalanalysis"),	
    OLAP_REPORT_OPEN(									//浏览MultidimensionAlanalysis
    		"BrowsesMultidimensionAlanalysis"),	
    /**
     * OLAP_DATASET_OPEN and OLAP_DATASET_UPDATE share the key `OlapDataset`, so they produce the
     * same message text and differ only by constant name.
     */
    OLAP_DATASET_OPEN(									//浏览多维数据集
	 "OlapDataset"),
	OLAP_DATASET_UPDATE(									//修改多维数据集
	"OlapDataset"),
	OLAP_REPORT_DISCOVER(									//浏览MultidimensionAlanalysis
	"DiscoverMultidimensionAlanalysis"),
    EXPORT_OLAP_REPORT(									//导出多维分析
    		"Exportmultidimensionalanalysis"),	
    OLAP_DATASOURCE_CREATE(								//新建多维数据源
    		"Anewmultidimensionaldatasource"),		
    OLAP_DATASOURCE_UPDATE(								//修改多维数据源
    		"Modifymultidimensionaldatasource"),		
    OLAP_DATASOURCE_DELETE(								//删除多维数据源
    		"Deletemultidimensionaldatasource"),	
    OLAP_CUBE_ADD(										//添加多维数据集
    		"Addcube"),		
    OLAP_CUBE_DELETE(									//删除多维数据集
    		"Deletecube"),	
    OLAP_CUBE_SYNCHRONIZATION(							//同步多维数据集
    		"SyncCubes"),	
    OLAP_CUSTOM_MEMBER_CREATE(							//新建全局计算成员
    		"Newglobalcustommember"),
    OLAP_CUSTOM_MEMBER_UPDATE(							//修改全局计算成员
    		"Modifyglobalcustommember"),
    OLAP_CUSTOM_MEMBER_DELETE(							//删除全局计算成员
    		"Deleteglobalcustommember"),
    OLAP_NAMED_SET_CREATE(								//新建全局命名集
    		"Newglobalnamedset"),
    OLAP_NAMED_SET_UPDATE(								//修改全局命名集
    		"Modifyglobalnamedsets"),
    OLAP_NAMED_SET_DELETE(								//删除全局命名集
    		"Deleteglobalnamedset"),
    OLAP_PARAM_CREATE(									//新建多维参数
    		"Newparameters"),
    OLAP_PARAM_UPDATE(									//修改多维参数
    		"Modifyparameter"),
    OLAP_PARAM_DELETE(									//删除多维参数
    		"Deleteparameter"),
    OLAP_WARNING_STYLE_CREATE("Newalarmformat");		//新建多维预警样式	
    
    /**
     * Resource key, not display text; it is resolved through `StringUtil.getLanguageValue` each
     * time a message is requested.
     */
    private final String msgKey;
	
	
	private OperationType() {
		this.msgKey = null;
	}
	
	private OperationType(String msgKey){
		this.msgKey = msgKey;
	}
	
	/**
	 * Returns null when there is no key, and otherwise the text for the current language, which is
	 * looked up on every call.
	 */
	public String getMsg(){
		return this.msgKey == null ? null : StringUtil.getLanguageValue(this.msgKey);
	}
	
	/**
	 * Combines the constant name and the message, for example `OLAP_CUBE_ADD:` followed by the
	 * localized `Addcube` text; with no message it returns the bare name.
	 */
	public String getDetail(){
		String msg = this.getMsg();
		return this.name() +( msg == null ? "" : (":" + msg));
	}
}
