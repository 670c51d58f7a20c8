package kd.bos.entity.operate;

import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.entity.operate.result.OperationResult;
import kd.bos.service.operation.OperationServiceImpl;

/**
 * The save operation of a bill form: it saves the bill of the page through the operation service;
 * a list has nothing to save.
 */
public class Save extends DefaultEntityOperate {

	@Override
	protected OperationResult callBillOperationService() {
		DynamicObject dataEntity = getView().getModel().getDataEntity(true);
		OperationResult result = new OperationServiceImpl().localInvokeOperation(getOperateKey(),
				new DynamicObject[] { dataEntity }, getOption());
		updateOperationFields(result);
		return result;
	}
}
