// Stand-in for the platform's ValidationErrorInfo: a validation error of one data entity (by its index and row).
package kd.bos.entity.validate;

import kd.bos.entity.operate.result.OperateErrorInfo;

/**
 * The full constructor drops displayToFieldKey and passes code, level and key upward.
 */
public class ValidationErrorInfo extends OperateErrorInfo {

	private int dataEntityIndex;
	private int rowIndex;

	public ValidationErrorInfo() {
	}

	public ValidationErrorInfo(String displayToFieldKey, Object pkValue, int dataEntityIndex, int rowIndex,
			String errorCode, String title, String message, ErrorLevel level) {
		super(errorCode, level, pkValue);
		this.dataEntityIndex = dataEntityIndex;
		this.rowIndex = rowIndex;
		setTitle(title);
		setMessage(message);
	}

	public int getDataEntityIndex() {
		return dataEntityIndex;
	}

	public void setDataEntityIndex(int dataEntityIndex) {
		this.dataEntityIndex = dataEntityIndex;
	}

	public int getRowIndex() {
		return rowIndex;
	}

	public void setRowIndex(int rowIndex) {
		this.rowIndex = rowIndex;
	}
}
