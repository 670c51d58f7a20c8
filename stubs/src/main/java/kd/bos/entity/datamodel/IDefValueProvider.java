// Stand-in for the platform's IDefValueProvider: the default values of a model's fields.
package kd.bos.entity.datamodel;

import kd.bos.entity.datamodel.events.ChangeData;
import kd.bos.entity.property.OrgProp;

public interface IDefValueProvider {

	Object getOrgDefValue(IDataModel model, OrgProp orgProp, ChangeData changeData);
}
