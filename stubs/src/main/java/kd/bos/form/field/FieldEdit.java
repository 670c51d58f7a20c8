// Stand-in for the platform's FieldEdit: the control editing a field.
package kd.bos.form.field;

import kd.bos.dataentity.entity.LocaleString;
import kd.bos.dataentity.metadata.IDataEntityProperty;
import kd.bos.form.control.Control;

public class FieldEdit extends Control {

	private final IDataEntityProperty property;

	public FieldEdit(IDataEntityProperty property) {
		super(property.getName());
		this.property = property;
	}

	public IDataEntityProperty getProperty() {
		return property;
	}

	public String getFieldKey() {
		return property.getName();
	}

	public LocaleString getDisplayName() {
		return property.getDisplayName();
	}
}
