// Stand-in for the platform's FlexEdit: the control of a flexible-dimension field; no form here has one.
package kd.bos.form.field;

import kd.bos.dataentity.metadata.IDataEntityProperty;
import kd.bos.entity.datamodel.IDataModel;
import kd.bos.form.BindingContext;

public class FlexEdit extends FieldEdit {

	public FlexEdit(IDataEntityProperty property) {
		super(property);
	}

	public String getEntryKey() {
		return null;
	}

	public Integer getFlexTypeId() {
		return null;
	}

	public IDataModel getFlexModel(int rowIndex) {
		return null;
	}

	public IDataModel getFlexModel(int rowIndex, int parentRowIndex) {
		return null;
	}

	public void splitUnlock(BindingContext context) {
	}
}
