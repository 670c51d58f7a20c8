// Stand-in for the platform's CloseCallBack: the class told, under an action id, when a page it opened closes.
package kd.bos.form;

public class CloseCallBack {

	private final String className;
	private final String actionId;

	public CloseCallBack(String className, String actionId) {
		this.className = className;
		this.actionId = actionId;
	}

	public String getClassName() {
		return className;
	}

	public String getActionId() {
		return actionId;
	}
}
