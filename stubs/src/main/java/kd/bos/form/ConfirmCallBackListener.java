// Stand-in for the platform's ConfirmCallBackListener: which plug-in a confirm's answer goes to, under which id.
package kd.bos.form;

public class ConfirmCallBackListener {

	private final String callBackId;
	private final Object plugin;

	public ConfirmCallBackListener(String callBackId, Object plugin) {
		this.callBackId = callBackId;
		this.plugin = plugin;
	}

	public String getCallBackId() {
		return callBackId;
	}

	public Object getPlugin() {
		return plugin;
	}
}
