package quararix.freequery.metadata;

import java.util.ArrayList;
import java.util.List;

import quararix.freequery.repository.Parameter;

/**
 * A parameter a business view puts out: it copies the stored parameter its query uses, under the
 * id "OutputParameter.viewId.parameterId", and lists that stored parameter's id as its child.
 */
public class OutputParameter extends Parameter {
	private final List<String> children = new ArrayList<String>();

	public OutputParameter(String viewId, Parameter param) {
		// Prefixing the view id keeps the ids distinct per view: view v1 with parameter p2 gives
		// "OutputParameter.v1.p2".
		setId("OutputParameter." + viewId + "." + param.getId());
		// Each field is read once here, so later setter calls on param do not change this copy.
		setName(param.getName());
		setAlias(param.getAlias());
		setDesc(param.getDesc());
		setDataSource(param.getDataSource());
		setDataType(param.getDataType());
		setDefaultType(param.getDefaultType());
		setDefaultValue(param.getDefaultValue());
		setStandbyType(param.getStandbyType());
		setStandByValue(param.getStandByValue());
		setRootValue(param.getRootValue());
		setComponentDefine(param.getComponentDefine());
		// The child is the stored parameter's own id, not the prefixed one.
		children.add(param.getId());
	}

	public List<String> getChildren() {
		return children;
	}
}
