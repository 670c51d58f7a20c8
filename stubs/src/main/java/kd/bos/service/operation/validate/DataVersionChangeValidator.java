// Stand-in for the platform's DataVersionChangeValidator: whether a page's bill is still the stored one, by its status.
package kd.bos.service.operation.validate;

import java.util.Objects;
import java.util.function.Function;

import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.entity.BillEntityType;
import kd.bos.servicehelper.BusinessDataServiceHelper;

public class DataVersionChangeValidator {

	/** True when the stored bill has the status the page shows, or is not stored. */
	public static Function<DynamicObject, Boolean> getBillStatusValidator() {
		return dataEntity -> {
			if (!(dataEntity.getDataEntityType() instanceof BillEntityType)) {
				return true;
			}
			String statusKey = ((BillEntityType) dataEntity.getDataEntityType()).getBillStatus();
			DynamicObject stored = BusinessDataServiceHelper.loadSingle(dataEntity.getPkValue(),
					dataEntity.getDataEntityType().getName());
			return stored == null || statusKey == null || Objects.equals(stored.get(statusKey), dataEntity.get(statusKey));
		};
	}
}
