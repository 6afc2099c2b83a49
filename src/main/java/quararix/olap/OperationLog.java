/*
 * Writes operation-log entries for the current user and session through the metadata service's log
 * module. It is a single shared instance. Each entry is written only when the log module enables
 * logging for the operation type's enum name, and the entry text is the type's localized message
 * plus the caller's detail.
 */
package quararix.olap;

import java.util.List;

import quararix.repository.IOperationLogModule;
import quararix.repository.OperationLogDetail;
import quararix.util.CatalogElementType;
import quararix.util.StringUtil;

public class OperationLog {
	/**
	 * Created eagerly when the class loads; the private constructor leaves this as the only
	 * instance.
	 */
	private static OperationLog operationLog = new OperationLog();
	
	public static OperationLog getInstance() {
		return operationLog;
	}
	
	private OperationLog() {}
	
	/**
	 * Every `resType` falls to the default branch, so this always writes the localized
	 * `Unrecognizedresourcetype` text as the detail under the given operation type.
	 */
	public void addOperationLog(CatalogElementType resType, String resId, String resAlias, String remark, OperationType operationType) {
		
		String logDetail = "";
		switch (resType) {
		default:
			logDetail = StringUtil.getLanguageValue("Unrecognizedresourcetype");
            this.addOperationLog(operationType, logDetail);
            return;
		}
	}
	
	/**
	 * 写操作日志
	 * @param type 操作类型
	 * @param detail 操作明细
	 */
	public void addOperationLog(OperationType type, String detail){
		IOperationLogModule operationLogModule = OlapMetadataService.getInstance().getLogModule();
    	// The user and session are read before the enable check, so these lookups run even when
    	// the entry is not written.
    	String userName = OlapMetadataService.getInstance().getStateModule().getCurrentUser().getName();
    	String userAlias = OlapMetadataService.getInstance().getStateModule().getCurrentUser().getAlias();
    	String sessionId = OlapMetadataService.getInstance().getStateModule().getSession().getId();
    	// Enablement is checked by the enum constant's name, while the stored operation text is
    	// the localized message from `getMsg`.
    	if (operationLogModule.isWirteLog(type.name())){
        	operationLogModule.addOperationLog(userName,userAlias, type.getMsg(), detail, sessionId);
    	}		
	}
	
	/**
	 * 写操作日志
	 * @param type  操作类型
	 * @param detail	操作明细
	 * @param details 操作详细信息	
	 */
	public void addOperationLog(OperationType type, String detail,List<OperationLogDetail> details){
		// Same as the two-argument form, but it also passes a list of detail rows to the log
		// module.
		IOperationLogModule operationLogModule = OlapMetadataService.getInstance().getLogModule();
    	String userName = OlapMetadataService.getInstance().getStateModule().getCurrentUser().getName();
    	String userAlias = OlapMetadataService.getInstance().getStateModule().getCurrentUser().getAlias();
    	String sessionId = OlapMetadataService.getInstance().getStateModule().getSession().getId();
    	if (operationLogModule.isWirteLog(type.name())){
        	operationLogModule.addOperationLog(userName,userAlias, type.getMsg(), detail, sessionId, details);
    	}		
	}
}
