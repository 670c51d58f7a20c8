// Stand-in for the platform's ChangeData: one changed row with the old and new value.
package kd.bos.entity.datamodel.events;

import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.entity.datamodel.RowDataEntity;

public class ChangeData extends RowDataEntity {

	public ChangeData(int rowIndex, DynamicObject dataEntity, Object oldValue, Object newValue) {
		super(rowIndex, dataEntity);
	}

	/** Rows are not told apart by their parent row here: no sub-entry row is changed on its own. */
	public int getParentRowIndex() {
		return -1;
	}
}
