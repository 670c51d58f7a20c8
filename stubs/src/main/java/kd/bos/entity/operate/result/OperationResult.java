// Stand-in for the platform's OperationResult: what an operation did: success, the keys it succeeded on, its errors.
package kd.bos.entity.operate.result;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

import com.alibaba.fastjson.annotation.JSONField;

import kd.bos.entity.validate.FieldPos;
import kd.bos.entity.validate.ValidateResult;
import kd.bos.entity.validate.ValidateResultCollection;

public class OperationResult {

	private boolean success = true;
	private boolean showMessage = true;
	private boolean needWfAssignPersons;
	private String message;
	private int messageType;
	private int billCount;
	private String custShowFormId;
	private List<Object> successPkIds = new ArrayList<>();
	private List<OperateErrorInfo> allErrorInfo = new ArrayList<>();
	private ValidateResultCollection validateResult = new ValidateResultCollection();
	private Map<String, String> customData = new HashMap<>();
	private Map<Object, String> billNos = new HashMap<>();
	private List<FieldPos> promptField = new ArrayList<>();

	public boolean isSuccess() {
		return success;
	}

	public void setSuccess(boolean success) {
		this.success = success;
	}

	public boolean isShowMessage() {
		return showMessage;
	}

	public void setShowMessage(boolean showMessage) {
		this.showMessage = showMessage;
	}

	public boolean isNeedWfAssignPersons() {
		return needWfAssignPersons;
	}

	public void setNeedWfAssignPersons(boolean needWfAssignPersons) {
		this.needWfAssignPersons = needWfAssignPersons;
	}

	public String getMessage() {
		return message;
	}

	public void setMessage(String message) {
		this.message = message;
	}

	public int getMessageType() {
		return messageType;
	}

	public void setMessageType(int messageType) {
		this.messageType = messageType;
	}

	public int getBillCount() {
		return billCount;
	}

	public void setBillCount(int billCount) {
		this.billCount = billCount;
	}

	public String getCustShowFormId() {
		return custShowFormId;
	}

	public void setCustShowFormId(String custShowFormId) {
		this.custShowFormId = custShowFormId;
	}

	public List<Object> getSuccessPkIds() {
		return successPkIds;
	}

	public void setSuccessPkIds(List<Object> successPkIds) {
		this.successPkIds = successPkIds;
	}

	public List<OperateErrorInfo> getAllErrorInfo() {
		return allErrorInfo;
	}

	public void setAllErrorInfo(List<OperateErrorInfo> allErrorInfo) {
		this.allErrorInfo = allErrorInfo;
	}

	public void addErrorInfo(OperateErrorInfo errorInfo) {
		allErrorInfo.add(errorInfo);
	}

	public ValidateResultCollection getValidateResult() {
		return validateResult;
	}

	public void setValidateResult(ValidateResultCollection validateResult) {
		this.validateResult = validateResult;
	}

	public Map<String, String> getCustomData() {
		return customData;
	}

	public void setCustomData(Map<String, String> customData) {
		this.customData = customData;
	}

	public Map<Object, String> getBillNos() {
		return billNos;
	}

	public void setBillNos(Map<Object, String> billNos) {
		this.billNos = billNos;
	}

	public List<FieldPos> getPromptField() {
		return promptField;
	}

	public void setPromptField(List<FieldPos> promptField) {
		this.promptField = promptField;
	}

	/** The operation's errors and the validators' errors together. */
	@JSONField(serialize = false)
	public List<IOperateInfo> getAllErrorOrValidateInfo() {
		List<IOperateInfo> infos = new ArrayList<>(allErrorInfo);
		for (ValidateResult result : validateResult.getValidateErrors()) {
			infos.addAll(result.getAllErrorInfo());
		}
		return infos;
	}

	/** Adds another run's outcome to this one: it succeeds only when both did. */
	public void mergeOperateResult(OperationResult other) {
		success = success && other.success;
		billCount += other.billCount;
		successPkIds.addAll(other.successPkIds);
		allErrorInfo.addAll(other.allErrorInfo);
		validateResult.getValidateErrors().addAll(other.validateResult.getValidateErrors());
		billNos.putAll(other.billNos);
		customData.putAll(other.customData);
		if (message == null) {
			message = other.message;
		}
	}
}
