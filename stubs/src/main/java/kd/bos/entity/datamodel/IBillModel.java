// Stand-in for the platform's IBillModel: the model of a bill form, which loads and creates its bill.
package kd.bos.entity.datamodel;

import java.util.Set;
import java.util.function.Supplier;

import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.entity.operate.result.OperationResult;

public interface IBillModel extends IDataModel {

	void createNewData(Object dataEntity, Supplier<OperationResult> callback);

	void load(Object pkValue, Supplier<OperationResult> callback);

	void syncDataFromDB(Set<String> keys);

	void push(DynamicObject dataEntity);
}
