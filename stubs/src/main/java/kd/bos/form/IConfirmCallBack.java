// Stand-in for the platform's IConfirmCallBack: a plug-in told how a confirm it asked was answered.
package kd.bos.form;

import kd.bos.form.events.MessageBoxClosedEvent;

public interface IConfirmCallBack {

	void confirmCallBack(MessageBoxClosedEvent e);
}
