// Stand-in for the platform's FilterField: the field a filter row compares: the bill's field and the property of it compared.
package kd.bos.entity.filter;

import kd.bos.dataentity.entity.LocaleString;
import kd.bos.dataentity.metadata.IDataEntityProperty;
import kd.bos.dataentity.metadata.IDataEntityType;
import kd.bos.entity.MainEntityType;

public class FilterField {

	private final IDataEntityProperty srcFieldProp;
	private final IDataEntityProperty fieldProp;
	private final String fullFieldName;

	public FilterField(IDataEntityProperty srcFieldProp, IDataEntityProperty fieldProp, String fullFieldName) {
		this.srcFieldProp = srcFieldProp;
		this.fieldProp = fieldProp;
		this.fullFieldName = fullFieldName;
	}

	public IDataEntityProperty getSrcFieldProp() {
		return srcFieldProp;
	}

	public IDataEntityProperty getFieldProp() {
		return fieldProp;
	}

	public String getFullFieldName() {
		return fullFieldName;
	}

	public LocaleString getCaption() {
		return srcFieldProp.getDisplayName();
	}

	/** The field's name in queries: prefixed with its entry's key for an entry field. */
	public static String buildPropORMFullName(IDataEntityProperty property) {
		IDataEntityType owner = property.getParent();
		return owner == null || owner instanceof MainEntityType ? property.getName()
				: owner.getName() + "." + property.getName();
	}
}
