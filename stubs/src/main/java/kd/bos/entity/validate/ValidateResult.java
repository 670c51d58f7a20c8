// Stand-in for the platform's ValidateResult: the errors one validator found.
package kd.bos.entity.validate;

import java.util.ArrayList;
import java.util.List;

import kd.bos.entity.operate.result.OperateErrorInfo;

/**
 * Keeps error infos in a list; addErrorInfo only appends.
 */
public class ValidateResult {

	private List<OperateErrorInfo> allErrorInfo = new ArrayList<>();

	public void addErrorInfo(ValidationErrorInfo errorInfo) {
		allErrorInfo.add(errorInfo);
	}

	public List<OperateErrorInfo> getAllErrorInfo() {
		return allErrorInfo;
	}

	public void setAllErrorInfo(List<OperateErrorInfo> allErrorInfo) {
		this.allErrorInfo = allErrorInfo;
	}
}
