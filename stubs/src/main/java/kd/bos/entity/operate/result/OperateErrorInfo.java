// Stand-in for the platform's OperateErrorInfo: an error of an operation, with the places in its message to show as field captions.
package kd.bos.entity.operate.result;

import java.util.ArrayList;
import java.util.List;

import kd.bos.entity.validate.ErrorLevel;
import kd.bos.entity.validate.MsgReplaceHolder;

public class OperateErrorInfo extends OperateInfo {

	private List<MsgReplaceHolder> msgReplaceHolders = new ArrayList<>();

	public OperateErrorInfo() {
	}

	public OperateErrorInfo(String errorCode, ErrorLevel level, Object pkValue) {
		setErrorCode(errorCode);
		setLevel(level);
		setPkValue(pkValue);
	}

	public void setErrorLevel(String level) {
		setLevel(ErrorLevel.valueOf(level));
	}

	public List<MsgReplaceHolder> getMsgReplaceHolders() {
		return msgReplaceHolders;
	}

	public void setMsgReplaceHolders(List<MsgReplaceHolder> msgReplaceHolders) {
		this.msgReplaceHolders = msgReplaceHolders;
	}
}
