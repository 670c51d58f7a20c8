// Stand-in for the platform's EntityOperate: an operation on the page's entity. Its invokeOperation calls the
// entity's operation (callEntityOperate); after it, afterOperationClose shows the outcome. On a list it runs
// remotely, on the selected rows.
package kd.bos.form.operate;

import kd.bos.entity.MainEntityType;
import kd.bos.entity.operate.result.OperationResult;
import kd.bos.list.IListView;

public class EntityOperate extends FormOperate {

	@Override
	protected boolean beforeInvokeOperation(OperationResult result) {
		if (!super.beforeInvokeOperation(result)) {
			return false;
		}
		if (getView() instanceof IListView
				&& checkRightInListForm(getView().getModel().getDataEntityType(), result) == 0) {
			getView().showOperationResult(result);
			return false;
		}
		return true;
	}

	/** The list's rights check: every user has the right here. */
	protected int checkRightInListForm(MainEntityType mainEntityType, OperationResult result) {
		return 1;
	}

	protected void doPermission(OperationResult result, String permissionItemId, long orgId) {
		// every user has the right
	}

	@Override
	protected OperationResult invokeOperation() {
		return callEntityOperate();
	}

	public OperationResult callEntityOperate() {
		return new OperationResult();
	}

	@Override
	protected void afterInvokeOperation(OperationResult result) {
		afterOperationClose(result);
	}

	protected void afterOperationClose(OperationResult result) {
	}

	protected boolean isRemoteInvoke() {
		return getView() instanceof IListView;
	}

	@Override
	public boolean needSelectData() {
		return true;
	}

	protected String getScene(Object view) {
		return "pc";
	}
}
