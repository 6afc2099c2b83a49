package quararix.olap.meta;

import java.beans.IntrospectionException;
import java.beans.PropertyDescriptor;
import java.beans.SimpleBeanInfo;

import quararix.util.JSONFields;

/**
 * The bean properties of a hierarchy are its JSON fields: its dimension lists the hierarchy again,
 * so a hierarchy written as a bean (OlapMetadataService.getAllHierarchy) would never end.
 */
public class DimensionHierarchyBeanInfo extends SimpleBeanInfo {
	@Override
	public PropertyDescriptor[] getPropertyDescriptors() {
		// Assumes DimensionHierarchy keeps its @JSONFields annotation; without it this line throws
		// NullPointerException.
		String[] fields = DimensionHierarchy.class.getAnnotation(JSONFields.class).fields();
		PropertyDescriptor[] descriptors = new PropertyDescriptor[fields.length];
		try {
			// Each field needs a getter and a setter named after it. Otherwise
			// IntrospectionException is raised and rethrown as IllegalStateException.
			for (int i = 0; i < fields.length; i++)
				descriptors[i] = new PropertyDescriptor(fields[i], DimensionHierarchy.class);
		} catch (IntrospectionException e) {
			throw new IllegalStateException(e);
		}
		return descriptors;
	}
}
