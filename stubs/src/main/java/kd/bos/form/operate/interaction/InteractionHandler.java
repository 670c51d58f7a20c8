// Stand-in for the platform's InteractionHandler: asks the user about an operation's warnings; no operation here warns.
package kd.bos.form.operate.interaction;

import kd.bos.dataentity.OperateOption;
import kd.bos.entity.operate.result.OperationResult;
import kd.bos.form.ConfirmCallBackListener;
import kd.bos.form.IFormView;

public class InteractionHandler {

	public static boolean doInteraction(IFormView view, OperationResult result, OperateOption option,
			ConfirmCallBackListener listener) {
		return false;
	}
}
