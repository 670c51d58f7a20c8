// Stand-in for the platform's FormOperate: one run of an operation on a page. The page builds it, hands it the
// operation's metadata, option and the list's selection, and calls execute(): a confirm where the operation asks
// for one, the checks, then invokeOperation, then afterInvokeOperation.
package kd.bos.form.operate;

import java.util.HashMap;
import java.util.Map;

import kd.bos.dataentity.OperateOption;
import kd.bos.dataentity.entity.LocaleString;
import kd.bos.entity.datamodel.ListSelectedRow;
import kd.bos.entity.datamodel.ListSelectedRowCollection;
import kd.bos.entity.operate.result.OperationResult;
import kd.bos.form.ConfirmCallBackListener;
import kd.bos.form.ConfirmTypes;
import kd.bos.form.IConfirmCallBack;
import kd.bos.form.IFormView;
import kd.bos.form.MessageBoxOptions;
import kd.bos.form.MessageBoxResult;
import kd.bos.form.events.MessageBoxClosedEvent;
import kd.bos.list.IListView;
import kd.bos.logging.Log;
import kd.bos.logging.LogFactory;

public class FormOperate implements IConfirmCallBack {

	private static final String OPERATION_CONFIRM = "operationconfirm";

	private IFormView view;
	private OperateOption option = OperateOption.create();
	private ListSelectedRowCollection listSelectedData = new ListSelectedRowCollection();
	private ListSelectedRow listFocusRow;
	private String entityId;
	private String operateKey;
	private String type;
	private LocaleString operateName;
	private String permissionItemId;
	private Map<String, Object> parameter = new HashMap<>();
	private boolean cancelRefresh;
	private ConfirmTypes confirmTypes = ConfirmTypes.Default;

	/** Host: the page, option and selection the operation runs with. */
	public void setContext(IFormView view, String entityId, OperateOption option,
			ListSelectedRowCollection listSelectedData, ListSelectedRow listFocusRow) {
		this.view = view;
		this.entityId = entityId;
		if (option != null) {
			this.option = option;
		}
		if (listSelectedData != null) {
			this.listSelectedData = listSelectedData;
		}
		this.listFocusRow = listFocusRow;
	}

	@SuppressWarnings("unchecked")
	public void initialize(Map<String, Object> opMeta) {
		operateKey = (String) opMeta.get("key");
		type = (String) opMeta.get("type");
		operateName = LocaleFromOpMeta(opMeta, "name");
		permissionItemId = (String) opMeta.get("permission");
		Object opParameter = opMeta.get("parameter");
		parameter = opParameter instanceof Map ? new HashMap<>((Map<String, Object>) opParameter) : new HashMap<>();
	}

	@SuppressWarnings("unchecked")
	protected LocaleString LocaleFromOpMeta(Map<String, Object> opMeta, String key) {
		Object value = opMeta.get(key);
		if (value instanceof Map) {
			return LocaleString.fromMap((Map<String, String>) value);
		}
		return value == null ? null : new LocaleString(value.toString());
	}

	/**
	 * After a confirm, when the operation asks for one (a delete), the checks and the operation. The answer stays in
	 * the option, so a re-invocation that carries it (the batch run's result) is not asked again.
	 */
	public OperationResult execute() {
		OperationResult result = new OperationResult();
		if (confirmTypes == ConfirmTypes.Delete && !Boolean.parseBoolean(option.getVariableValue(OPERATION_CONFIRM))) {
			view.showConfirm("确认要删除所选数据吗？", null, MessageBoxOptions.YesNo, confirmTypes,
					new ConfirmCallBackListener(OPERATION_CONFIRM, this), null);
			result.setSuccess(false);
			return result;
		}
		if (!beforeInvokeOperation(result)) {
			result.setSuccess(false);
			return result;
		}
		result = invokeOperation();
		afterInvokeOperation(result);
		return result;
	}

	/** The user's answer to the operation's confirm: yes runs it. */
	@Override
	public void confirmCallBack(MessageBoxClosedEvent e) {
		if (OPERATION_CONFIRM.equals(e.getCallBackId()) && e.getResult() == MessageBoxResult.Yes) {
			option.setVariableValue(OPERATION_CONFIRM, String.valueOf(true));
			execute();
		}
	}

	/** The page's checks: rows must be selected on a list, and the user must have the right. */
	protected boolean beforeInvokeOperation(OperationResult result) {
		if (needSelectData() && view instanceof IListView && listSelectedData.isEmpty()) {
			view.showTipNotification("请选择要执行的数据。");
			return false;
		}
		return hasRight(result) != 0;
	}

	protected OperationResult invokeOperation() {
		return new OperationResult();
	}

	/** A failed operation's message is shown. */
	protected void afterInvokeOperation(OperationResult result) {
		if (result != null && !result.isSuccess() && result.getMessage() != null) {
			view.showTipNotification(result.getMessage());
		}
	}

	/** The function right is not checked here: every user has it. */
	protected int hasRight(OperationResult result) {
		return 1;
	}

	public boolean needSelectData() {
		return false;
	}

	public IFormView getView() {
		return view;
	}

	public OperateOption getOption() {
		return option;
	}

	public String getEntityId() {
		return entityId;
	}

	public String getOperateKey() {
		return operateKey;
	}

	public String getType() {
		return type;
	}

	public LocaleString getOperateName() {
		return operateName;
	}

	protected String getPermissionItemId() {
		return permissionItemId;
	}

	public String getPermissionEntityId() {
		return option.getVariableValue("permissionentityid");
	}

	public Map<String, Object> getParameter() {
		return parameter;
	}

	public ListSelectedRowCollection getListSelectedData() {
		return listSelectedData;
	}

	public ListSelectedRow getListFocusRow() {
		return listFocusRow;
	}

	public void setCancelRefresh(boolean cancelRefresh) {
		this.cancelRefresh = cancelRefresh;
	}

	public void setConfirmTypes(ConfirmTypes confirmTypes) {
		this.confirmTypes = confirmTypes;
	}

	protected Log getOperateLog() {
		return LogFactory.getLog(getClass());
	}
}
