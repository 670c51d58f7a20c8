// Stand-in for the platform's ITreeModel: what a list's tree groups by.
package kd.bos.list;

import kd.bos.entity.property.GroupProp;

public interface ITreeModel {

	GroupProp getGroupProp();
}
