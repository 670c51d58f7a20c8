// Stand-in for the platform's GroupFieldsUniqueValidateResult: the errors of a check that a group of fields is unique.
package kd.bos.entity.validate;

import java.util.ArrayList;
import java.util.List;

public class GroupFieldsUniqueValidateResult extends ValidateResult {

	private List<String> fieldKeys = new ArrayList<>();
	private List<String> fieldCaptions = new ArrayList<>();

	public boolean isShowUniqueResult() {
		return true;
	}

	public List<String> getFieldKeys() {
		return fieldKeys;
	}

	public void setFieldKeys(List<String> fieldKeys) {
		this.fieldKeys = fieldKeys;
	}

	public List<String> getFieldCaptions() {
		return fieldCaptions;
	}

	public void setFieldCaptions(List<String> fieldCaptions) {
		this.fieldCaptions = fieldCaptions;
	}
}
