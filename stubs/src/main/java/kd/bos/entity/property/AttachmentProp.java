// Stand-in for the platform's attachment field: its value is rows that refer to bos_attachment records
// (fbasedataid_id, and the record itself as fbasedataid).
package kd.bos.entity.property;

import kd.bos.dataentity.metadata.ICollectionProperty;
import kd.bos.dataentity.metadata.dynamicobject.DynamicObjectType;
import kd.bos.dataentity.metadata.dynamicobject.DynamicProperty;
import kd.bos.mservice.svc.attach.IAttachmentProp;

public class AttachmentProp extends DynamicProperty implements ICollectionProperty, IAttachmentProp {

	private final DynamicObjectType itemType = new DynamicObjectType("attachment_ref");

	public AttachmentProp(String name) {
		super(name, DynamicObjectType.class);
		itemType.registerProperty(new LongProp("fbasedataid_id"), false);
		itemType.registerProperty(new BasedataProp("fbasedataid", "bos_attachment"), false);
	}

	@Override
	public DynamicObjectType getItemType() {
		return itemType;
	}
}
