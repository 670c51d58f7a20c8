// Stand-in for the platform's operation service: the one place where stored data changes. It applies an
// operation by its type in the entity's metadata: save stores (a new key when empty, a bill number when asked
// for), submit turns status A into B, audit B into C, delete removes a saved bill, donothing changes nothing.
// A bill in the wrong status, or not saved yet, gets an error naming it.
package kd.bos.service.operation;

import java.util.ArrayList;
import java.util.List;
import java.util.Map;
import java.util.Objects;

import kd.bos.dataentity.OperateOption;
import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.dataentity.entity.LocaleString;
import kd.bos.dataentity.utils.StringUtils;
import kd.bos.entity.BillEntityType;
import kd.bos.entity.EntityMetadataCache;
import kd.bos.entity.MainEntityType;
import kd.bos.entity.operate.result.OperationResult;
import kd.bos.entity.property.PKFieldProp;
import kd.bos.entity.validate.ErrorLevel;
import kd.bos.entity.validate.ValidateResult;
import kd.bos.entity.validate.ValidationErrorInfo;
import kd.bos.servicehelper.BusinessDataServiceHelper;
import kd.bos.servicehelper.DBServiceHelper;

public class OperationServiceImpl {

	/** Runs the operation on the stored data entities of these keys. */
	public OperationResult localInvokeOperation(String operationKey, String entityNumber, Object[] pks,
			OperateOption option) {
		List<DynamicObject> dataEntities = new ArrayList<>();
		for (Object pk : pks) {
			DynamicObject dataEntity = BusinessDataServiceHelper.loadSingle(pk, entityNumber);
			if (dataEntity != null) {
				dataEntities.add(dataEntity);
			}
		}
		return localInvokeOperation(operationKey, dataEntities.toArray(new DynamicObject[0]), option);
	}

	/**
	 * Runs the operation on these data entities, changing them in place. Inside a batch run (option batchOpExecute)
	 * the call is one transaction: when a data entity fails, none is changed.
	 */
	public OperationResult localInvokeOperation(String operationKey, DynamicObject[] dataEntities,
			OperateOption option) {
		OperationResult result = new OperationResult();
		result.setBillCount(dataEntities.length);
		if (dataEntities.length == 0) {
			return result;
		}
		takeTime();
		MainEntityType type = (MainEntityType) dataEntities[0].getDataEntityType();
		Map<String, Object> opMeta = EntityMetadataCache.getDataEntityOperate(type.getName(), operationKey);
		String opType = opMeta == null ? operationKey : (String) opMeta.get("type");
		ValidateResult errors = new ValidateResult();
		for (int i = 0; i < dataEntities.length; i++) {
			String error = check(opType, type, dataEntities[i]);
			if (error != null) {
				errors.addErrorInfo(new ValidationErrorInfo("", dataEntities[i].getPkValue(), i, 0, opType,
						opName(opMeta, operationKey), String.format(error, billNo(type, dataEntities[i])),
						ErrorLevel.Error));
			}
		}
		boolean wholeBatchFails = !errors.getAllErrorInfo().isEmpty()
				&& "true".equals(option.getVariableValue("batchOpExecute", "false"));
		for (DynamicObject dataEntity : dataEntities) {
			boolean failed = errors.getAllErrorInfo().stream().anyMatch(e -> Objects.equals(e.getPkValue(), dataEntity.getPkValue()));
			if (!failed && !wholeBatchFails) {
				apply(opType, type, dataEntity, option);
				result.getSuccessPkIds().add(dataEntity.getPkValue());
				result.getBillNos().put(dataEntity.getPkValue(), billNo(type, dataEntity));
			}
		}
		if (!errors.getAllErrorInfo().isEmpty()) {
			result.setSuccess(false);
			result.getValidateResult().addValidateError(opType, errors);
		}
		return result;
	}

	/** A call takes the time the host setting kd.bos.operation.millis says (none by default), as a real one would. */
	private static void takeTime() {
		try {
			Thread.sleep(Long.getLong("kd.bos.operation.millis", 0L));
		} catch (InterruptedException e) {
			Thread.currentThread().interrupt();
		}
	}

	private static String status(MainEntityType type, DynamicObject dataEntity) {
		String statusKey = type instanceof BillEntityType ? ((BillEntityType) type).getBillStatus() : null;
		return statusKey == null ? null : dataEntity.getString(statusKey);
	}

	/** Why the operation can't run on the data entity (a text with %s for its bill number), or null. */
	private static String check(String opType, MainEntityType type, DynamicObject dataEntity) {
		boolean unsaved = ((PKFieldProp) type.getPrimaryKey()).getValueComparator().compareValue(dataEntity.getPkValue());
		String status = status(type, dataEntity);
		if (unsaved && !"save".equals(opType)) {
			return "请先保存单据。";
		}
		switch (opType) {
		case "save":
		case "donothing":
			return null;
		case "submit":
			return "A".equals(status) ? null : "%s：单据不是暂存状态，不能提交。";
		case "audit":
			return "B".equals(status) ? null : "%s：单据不是已提交状态，不能审核。";
		case "delete":
			return status == null || "A".equals(status) ? null : "%s：单据已提交或已审核，不能删除。";
		default:
			return "%s：操作" + opType + "不能在服务端执行。";
		}
	}

	private static void apply(String opType, MainEntityType type, DynamicObject dataEntity, OperateOption option) {
		String statusKey = type instanceof BillEntityType ? ((BillEntityType) type).getBillStatus() : null;
		switch (opType) {
		case "save":
			if (((PKFieldProp) type.getPrimaryKey()).getValueComparator().compareValue(dataEntity.getPkValue())) {
				dataEntity.set(type.getPrimaryKey().getName(), DBServiceHelper.genGlobalLongId());
			}
			String billNoKey = type instanceof BillEntityType ? ((BillEntityType) type).getBillNo() : null;
			if (billNoKey != null && StringUtils.isBlank(dataEntity.get(billNoKey))
					&& "true".equals(option.getVariableValue("autogeneratebillno", "false"))) {
				dataEntity.set(billNoKey, type.getName().toUpperCase() + "-" + dataEntity.getPkValue());
			}
			break;
		case "submit":
			dataEntity.set(statusKey, "B");
			break;
		case "audit":
			dataEntity.set(statusKey, "C");
			break;
		case "delete":
			BusinessDataServiceHelper.remove(type.getName(), dataEntity.getPkValue());
			return;
		default:
			return;
		}
		BusinessDataServiceHelper.store(dataEntity);
		dataEntity.getDataEntityState().setFromDatabase(true);
	}

	private static String billNo(MainEntityType type, DynamicObject dataEntity) {
		String billNoKey = type instanceof BillEntityType ? ((BillEntityType) type).getBillNo() : null;
		return billNoKey == null ? String.valueOf(dataEntity.getPkValue()) : dataEntity.getString(billNoKey);
	}

	@SuppressWarnings("unchecked")
	private static String opName(Map<String, Object> opMeta, String operationKey) {
		Object name = opMeta == null ? null : opMeta.get("name");
		LocaleString text = name instanceof Map ? LocaleString.fromMap((Map<String, String>) name) : null;
		return text != null ? text.toString() : name != null ? name.toString() : operationKey;
	}
}
