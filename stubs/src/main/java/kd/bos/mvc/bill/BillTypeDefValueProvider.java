// Stand-in for the platform's BillTypeDefValueProvider: a bill model's default values. An org field
// following another org field defaults to that field's org on the changed row.
package kd.bos.mvc.bill;

import kd.bos.entity.datamodel.IDataModel;
import kd.bos.entity.datamodel.IDefValueProvider;
import kd.bos.entity.datamodel.events.ChangeData;
import kd.bos.entity.property.OrgProp;

public class BillTypeDefValueProvider implements IDefValueProvider {

	private Long billtypePk;

	public void setBilltypePk(Long billtypePk) {
		this.billtypePk = billtypePk;
	}

	@Override
	public Object getOrgDefValue(IDataModel model, OrgProp orgProp, ChangeData changeData) {
		if (orgProp.getOrgRelation().isEmpty()) {
			return null;
		}
		return changeData.getDataEntity().get(orgProp.getOrgRelation().get(0).getOrg().getNumber());
	}
}
