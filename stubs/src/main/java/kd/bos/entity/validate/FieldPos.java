// Stand-in for the platform's FieldPos: a message that points at fields.
package kd.bos.entity.validate;

import java.util.ArrayList;
import java.util.List;

/**
 * Plain holder of a full message, a tip and its replace holders.
 */
public class FieldPos {

	private String fullMsg;
	private String tip;
	private List<MsgReplaceHolder> msgReplaceHolders = new ArrayList<>();

	public String getFullMsg() {
		return fullMsg;
	}

	public void setFullMsg(String fullMsg) {
		this.fullMsg = fullMsg;
	}

	public String getTip() {
		return tip;
	}

	public void setTip(String tip) {
		this.tip = tip;
	}

	public List<MsgReplaceHolder> getMsgReplaceHolders() {
		return msgReplaceHolders;
	}

	public void setMsgReplaceHolders(List<MsgReplaceHolder> msgReplaceHolders) {
		this.msgReplaceHolders = msgReplaceHolders;
	}
}
