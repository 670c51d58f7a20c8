// Stand-in for the platform's ApiResult: the answer of a web API call.
package kd.bos.entity.api;

public class ApiResult {

	private boolean success;
	private String message;
	private String errorCode;
	private int httpStatus;
	private Object data;

	public static ApiResult success(Object data) {
		ApiResult result = new ApiResult();
		result.setSuccess(true);
		result.setData(data);
		return result;
	}

	public boolean getSuccess() {
		return success;
	}

	public void setSuccess(boolean success) {
		this.success = success;
	}

	public String getMessage() {
		return message;
	}

	public void setMessage(String message) {
		this.message = message;
	}

	public String getErrorCode() {
		return errorCode;
	}

	public void setErrorCode(String errorCode) {
		this.errorCode = errorCode;
	}

	public int getHttpStatus() {
		return httpStatus;
	}

	public void setHttpStatus(int httpStatus) {
		this.httpStatus = httpStatus;
	}

	public Object getData() {
		return data;
	}

	public void setData(Object data) {
		this.data = data;
	}
}
