// Stand-in for the platform's operation service: the one place where stored data changes. It applies an
// operation by its type in the entity's metadata: save stores (a new key when empty, a bill number when asked
// for), submit turns status A into B, audit B into C, delete removes a saved bill, donothing changes nothing.
// A bill in the wrong status, or not saved yet, gets an error naming it.
package kd.bos.service.operation;

import java.util.ArrayList;
import java.util.List;
import java.util.Map;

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

	/** Runs the operation on these data entities, changing them in place. */
	public OperationResult localInvokeOperation(String operationKey, DynamicObject[] dataEntities,
			OperateOption option) {
		OperationResult result = new OperationResult();
		result.setBillCount(dataEntities.length);
		if (dataEntities.length == 0) {
			return result;
		}
		MainEntityType type = (MainEntityType) dataEntities[0].getDataEntityType();
		Map<String, Object> opMeta = EntityMetadataCache.getDataEntityOperate(type.getName(), operationKey);
		String opType = opMeta == null ? operationKey : (String) opMeta.get("type");
		ValidateResult errors = new ValidateResult();
		for (int i = 0; i < dataEntities.length; i++) {
			DynamicObject dataEntity = dataEntities[i];
			String error = apply(opType, type, dataEntity, option);
			if (error == null) {
				result.getSuccessPkIds().add(dataEntity.getPkValue());
				result.getBillNos().put(dataEntity.getPkValue(), billNo(type, dataEntity));
			} else {
				errors.addErrorInfo(new ValidationErrorInfo("", dataEntity.getPkValue(), i, 0, opType,
						opName(opMeta, operationKey), String.format(error, billNo(type, dataEntity)),
						ErrorLevel.Error));
			}
		}
		if (!errors.getAllErrorInfo().isEmpty()) {
			result.setSuccess(false);
			result.getValidateResult().addValidateError(opType, errors);
		}
		return result;
	}

	/** Applies the operation to one data entity; an error text (with %s for the bill number) when it can't. */
	private static String apply(String opType, MainEntityType type, DynamicObject dataEntity, OperateOption option) {
		String statusKey = type instanceof BillEntityType ? ((BillEntityType) type).getBillStatus() : null;
		String status = statusKey == null ? null : dataEntity.getString(statusKey);
		boolean unsaved = ((PKFieldProp) type.getPrimaryKey()).getValueComparator().compareValue(dataEntity.getPkValue());
		if (unsaved && !"save".equals(opType)) {
			return "请先保存单据。";
		}
		switch (opType) {
		case "save":
			if (unsaved) {
				dataEntity.set(type.getPrimaryKey().getName(), DBServiceHelper.genGlobalLongId());
			}
			String billNoKey = type instanceof BillEntityType ? ((BillEntityType) type).getBillNo() : null;
			if (billNoKey != null && StringUtils.isBlank(dataEntity.get(billNoKey))
					&& "true".equals(option.getVariableValue("autogeneratebillno", "false"))) {
				dataEntity.set(billNoKey, type.getName().toUpperCase() + "-" + dataEntity.getPkValue());
			}
			break;
		case "submit":
			if (!"A".equals(status)) {
				return "%s：单据不是暂存状态，不能提交。";
			}
			dataEntity.set(statusKey, "B");
			break;
		case "audit":
			if (!"B".equals(status)) {
				return "%s：单据不是已提交状态，不能审核。";
			}
			dataEntity.set(statusKey, "C");
			break;
		case "delete":
			if (statusKey != null && !"A".equals(status)) {
				return "%s：单据已提交或已审核，不能删除。";
			}
			BusinessDataServiceHelper.remove(type.getName(), dataEntity.getPkValue());
			return null;
		case "donothing":
			return null;
		default:
			return "%s：操作" + opType + "不能在服务端执行。";
		}
		BusinessDataServiceHelper.store(dataEntity);
		dataEntity.getDataEntityState().setFromDatabase(true);
		return null;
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
