/*
 * Audit operation for bill and list views. It runs the audit locally on the view's current data
 * entity; on success it updates operation fields, notifies list views and adjusts the edit mutex.
 * The mutex is released when every field with a required lock stays locked after audit; otherwise
 * a modify lock is requested unless the page cache shows one is held. With intent locks on, audit
 * needs an existing intent and afterwards releases and applies intent locks. It may then chain to
 * the entity's single new operation, depending on the user's save and submit options.
 */
package kd.bos.entity.operate;

import java.util.HashMap;
import java.util.List;
import java.util.Map;

import kd.bos.bill.BillOperationStatus;
import kd.bos.bill.IBillView;
import kd.bos.context.RequestContext;
import kd.bos.data.ParameterHelper;
import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.dataentity.utils.StringUtils;
import kd.bos.entity.operate.result.OperationResult;
import kd.bos.form.IClientViewProxy;
import kd.bos.form.IConfirmCallBack;
import kd.bos.form.IPageCache;
import kd.bos.form.MessageBoxResult;
import kd.bos.form.container.FormRoot;
import kd.bos.form.events.ClosedCallBackEvent;
import kd.bos.form.events.MessageBoxClosedEvent;
import kd.bos.form.operate.MutexHelper;
import kd.bos.form.operate.OperateUtils;
import kd.bos.list.IListView;
import kd.bos.service.operation.OperationServiceImpl;

/**
 * IBillView的默认“审核”操作
 */
public class Audit extends DefaultEntityOperate implements IConfirmCallBack {
	private static final String AUDITOP = "auditop";

	@Override
	protected boolean needCheckDBDataVersion() {
		// The parameter may arrive as a Boolean or as text; text is parsed, so only "true" in any
		// case enables the check, and a missing value means false.
		Object enable = this.getParameter().getOrDefault("checkFormDataVersion", false);
		return enable instanceof Boolean ? (Boolean)enable : Boolean.parseBoolean(enable.toString());
	}

	@Override
	protected OperationResult callBillOperationService() {
		setTempAttachmentOption();
		setModelTableOption();
		DynamicObject dataEntity = this.getView().getModel().getDataEntity(true);
		OperationServiceImpl operationService = new OperationServiceImpl();
		OperationResult opResult = operationService.localInvokeOperation(this.getOperateKey(),
																	new DynamicObject[] { dataEntity }, this.getOption());
		// Cache clearing, field update and list notification happen only when at least one key
		// succeeded; a failed audit returns its result untouched.
		if (opResult != null && (!opResult.getSuccessPkIds().isEmpty())) {
			clearAttsCache();
			updateOperationFields(opResult);
			notifyListViewChanged();
		}
		return opResult;
	}

	@Override
	protected void afterInvokeOperation(final OperationResult opResult) {
		try {
			if (opResult != null && (!opResult.getSuccessPkIds().isEmpty())) {
				IClientViewProxy service = this.getView().getService(IClientViewProxy.class);
				FormRoot rootControl = (FormRoot) getView().getRootControl();
				boolean hasAllLockedControl = MutexHelper.allFieldWithRequiredLock(service, rootControl.getItems(),
						BillOperationStatus.AUDIT, getView().getModel().getDataEntityType());
				if (hasAllLockedControl) {
					MutexHelper.release(getView());
				} else {
					IPageCache pageCache = getView().getPageCache();
					String mutexEntityKey = pageCache.get("MUTEX_ENTITY_KEY");
					String mutexOperationKey = pageCache.get("MUTEX_OPER_KEY");
					String mutexObjId = pageCache.get("MUTEX_OBJ_ID");
					// All three cache entries must show a held modify lock on an object; if any is
					// blank or the key differs, modify is requested again.
					if (!StringUtils.isBlank(mutexObjId) && !StringUtils.isBlank(mutexEntityKey)
							&& StringUtils.equals("modify", mutexOperationKey)) {
						// do nothing - has lock
					} else {
						requestMutex("modify");
					}
				}
			}
			super.afterInvokeOperation(opResult);
		} catch (Exception e) {
			// Before rethrowing, a successful audit shown in a bill view still has its model cache
			// updated.
			if (opResult != null && opResult.isSuccess() && getView() instanceof IBillView) {
				this.getView().getModel().updateCache();
			}
			throw e;
		}
	}

	@Override
	protected void afterOperationClose(OperationResult result) {
		super.afterOperationClose(result);
		// 意向锁模式下，审核完成后检查是否有单据可申请自由意向锁
		if (MutexHelper.isOpenIntentLocks()) {
			MutexHelper.releaseAndApplyIntent(getView(), new StringBuilder());
		}
	}

	@Override
	protected boolean beforeInvokeOperation(OperationResult result) {
		if (MutexHelper.isOpenIntentLocks()) {
			// When intent locks are on and no intent exists for auditop, the operation stops
			// before the superclass checks run.
			if (!checkIntentExist(AUDITOP)) {
				return false;
			}
		}
		boolean canContinue = super.beforeInvokeOperation(result);
		if (!canContinue) {
			getOperateLog().info("Audit.beforeInvokeOperation：super.beforeInvokeOperation return false");
			return false;
		}
		return true;
	}

	@Override
	public void confirmCallBack(MessageBoxClosedEvent e) {
		if (StringUtils.equals(e.getCallBackId(), AUDITOP)) {
			if (e.getResult() == MessageBoxResult.Yes) {
				getView().invokeOperation("refresh");
			}
		} else if (StringUtils.equals(e.getCallBackId(), "savevalidator_refreshactionid")) {
			// The refresh choice is handed to SaveValidatorCloseCallBack as a closed event
			// carrying opType refresh.
			SaveValidatorCloseCallBack cb = new SaveValidatorCloseCallBack();
			Map<String, Object> data = new HashMap<>(1);
			data.put("opType", "refresh");
			ClosedCallBackEvent event = new ClosedCallBackEvent(this.getView(), "savevalidator_refreshactionid", data);
			event.setView(getView());
			cb.closedCallBack(event);
		}
	}

	@Override
	protected void invokeNextOperation(OperationResult opResult) {
		String nextOp = "";
		if (!(getView() instanceof IListView)) {
			long userId = RequestContext.get().getCurrUserId();
			String entityId = this.getEntityId();
			DynamicObject opDyObj = ParameterHelper.getUserOption(userId, entityId);
			if (opDyObj != null) {
				boolean submitAndAudit = (Boolean) opDyObj.get("submitandaudit");
				boolean submitAndNew = (Boolean) opDyObj.get("submitandnew");
				boolean saveAndSubmit = (Boolean) opDyObj.get("saveandsubmit");
				boolean saveAndNew = (Boolean) opDyObj.get("saveandnew");
				
				Map<String, List<String>> allOperates = OperateUtils.getAllOperate(entityId);
				List<String> newOperate = allOperates.get("new");
				Object sourceOperateType = getView().getFormShowParameter().getCustomParam("source_operate_type");
				
				// Each branch needs exactly one new operation on the entity. For example, source
				// submit with submitandaudit and submitandnew set picks that operation; source
				// save needs submitandaudit and saveandsubmit plus either submitandnew or
				// saveandnew.
				if (submitAndAudit && submitAndNew && saveAndSubmit
						&& "save".equals(sourceOperateType)
						&& newOperate != null && newOperate.size() == 1) {
					nextOp = newOperate.get(0);
				} else if (submitAndAudit && submitAndNew
						&& "submit".equals(sourceOperateType)
						&& newOperate != null && newOperate.size() == 1) {
					nextOp = newOperate.get(0);
				} else if (submitAndAudit && saveAndSubmit && saveAndNew
						&& "save".equals(sourceOperateType)
						&& newOperate != null && newOperate.size() == 1) {
					nextOp = newOperate.get(0);
				}
			}
		}
		if (StringUtils.isNotBlank(nextOp)) {
			getView().invokeOperation(nextOp);
		} else {
			super.invokeNextOperation(opResult);
		}

		// The source marker is cleared after every audit, so a later operation does not see it.
		getView().getFormShowParameter().setCustomParam("source_operate_type", null);
	}

}
