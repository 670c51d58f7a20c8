// Stand-in for the platform's OperationServiceHelper: runs an operation on stored data entities through the operation service.
package kd.bos.servicehelper.operation;

import kd.bos.dataentity.OperateOption;
import kd.bos.entity.operate.result.OperationResult;
import kd.bos.service.operation.OperationServiceImpl;

public class OperationServiceHelper {

	public static OperationResult executeOperate(String operationKey, String entityNumber, Object[] pks,
			OperateOption option) {
		return new OperationServiceImpl().localInvokeOperation(operationKey, entityNumber, pks, option);
	}
}
