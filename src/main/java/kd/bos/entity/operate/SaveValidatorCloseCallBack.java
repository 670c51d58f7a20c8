package kd.bos.entity.operate;

import java.util.Map;

import kd.bos.form.events.ClosedCallBackEvent;

/**
 * Told when the page that reports a changed bill (save validator feedback) closes, or its confirm is
 * answered: when it returns {"opType": "refresh"}, the bill of the page is loaded again.
 */
public class SaveValidatorCloseCallBack {

	public void closedCallBack(ClosedCallBackEvent e) {
		Object data = e.getReturnData();
		if (data instanceof Map && "refresh".equals(((Map<?, ?>) data).get("opType"))) {
			e.getView().invokeOperation("refresh");
		}
	}
}
