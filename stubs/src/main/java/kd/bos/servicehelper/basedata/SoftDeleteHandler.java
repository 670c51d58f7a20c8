// Stand-in for the platform's SoftDeleteHandler: deletes base data softly, disabling the records (enable = "0")
// instead of removing them.
package kd.bos.servicehelper.basedata;

import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.entity.operate.result.OperationResult;
import kd.bos.servicehelper.BusinessDataServiceHelper;

public class SoftDeleteHandler {

	public SoftDeleteHandler(String entityNumber, String operationKey) {
	}

	public OperationResult process(String entityNumber, Object[] pks) {
		OperationResult result = new OperationResult();
		result.setBillCount(pks.length);
		for (Object pk : pks) {
			DynamicObject dataEntity = BusinessDataServiceHelper.loadSingle(pk, entityNumber);
			if (dataEntity != null) {
				dataEntity.set("enable", "0");
				BusinessDataServiceHelper.store(dataEntity);
				result.getSuccessPkIds().add(pk);
			}
		}
		return result;
	}
}
