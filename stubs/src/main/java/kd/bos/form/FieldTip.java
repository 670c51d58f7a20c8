// Stand-in for the platform's FieldTip: a tip shown at a field.
package kd.bos.form;

import kd.bos.form.fieldtip.DeleteRule;

/**
 * Only field key and tip have getters; success, level, type and rule are write-only.
 */
public class FieldTip {

	public enum FieldTipsLevel {
		Info, Warning, Error
	}

	public enum FieldTipsTypes {
		others
	}

	private String fieldKey;
	private String tip;
	private boolean success;
	private FieldTipsLevel level;
	private FieldTipsTypes tipsType;
	private DeleteRule deleteRule;

	public String getFieldKey() {
		return fieldKey;
	}

	public void setFieldKey(String fieldKey) {
		this.fieldKey = fieldKey;
	}

	public String getTip() {
		return tip;
	}

	public void setTip(String tip) {
		this.tip = tip;
	}

	public void setSuccess(boolean success) {
		this.success = success;
	}

	public void setLevel(FieldTipsLevel level) {
		this.level = level;
	}

	public void setTipsType(FieldTipsTypes tipsType) {
		this.tipsType = tipsType;
	}

	public void setDeleteRule(DeleteRule deleteRule) {
		this.deleteRule = deleteRule;
	}
}
