// Stand-in for the platform's MsgReplaceHolder: a part of a message, by start and end, to show as a field's caption.
package kd.bos.entity.validate;

public class MsgReplaceHolder {

	private int start;
	private int end;
	private String key;
	private boolean tip;

	public int getStart() {
		return start;
	}

	public void setStart(int start) {
		this.start = start;
	}

	public int getEnd() {
		return end;
	}

	public void setEnd(int end) {
		this.end = end;
	}

	public String getKey() {
		return key;
	}

	public void setKey(String key) {
		this.key = key;
	}

	public boolean isTip() {
		return tip;
	}

	public void setTip(boolean tip) {
		this.tip = tip;
	}
}
