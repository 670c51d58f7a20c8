// Stand-in for the platform's OperateInfo: one message of an operation, with its level and the key of its data entity.
package kd.bos.entity.operate.result;

import kd.bos.entity.validate.ErrorLevel;

public class OperateInfo implements IOperateInfo {

	private Object pkValue;
	private String message;
	private String title;
	private String errorCode;
	private ErrorLevel level = ErrorLevel.Error;

	@Override
	public Object getPkValue() {
		return pkValue;
	}

	public void setPkValue(Object pkValue) {
		this.pkValue = pkValue;
	}

	@Override
	public String getMessage() {
		return message;
	}

	public void setMessage(String message) {
		this.message = message;
	}

	public String getTitle() {
		return title;
	}

	public void setTitle(String title) {
		this.title = title;
	}

	public String getErrorCode() {
		return errorCode;
	}

	public void setErrorCode(String errorCode) {
		this.errorCode = errorCode;
	}

	@Override
	public ErrorLevel getLevel() {
		return level;
	}

	public void setLevel(ErrorLevel level) {
		this.level = level;
	}

	@Override
	public String toString() {
		return (pkValue == null ? "" : pkValue + ": ") + message;
	}
}
