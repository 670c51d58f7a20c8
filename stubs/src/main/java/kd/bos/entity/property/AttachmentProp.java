// Stand-in for the platform's attachment field: its value is rows that refer to bos_attachment records by
// fbasedataid_id.
package kd.bos.entity.property;

import kd.bos.dataentity.entity.DynamicObjectCollection;
import kd.bos.dataentity.metadata.dynamicobject.DynamicObjectType;
import kd.bos.mservice.svc.attach.IAttachmentProp;

public class AttachmentProp extends FieldProp implements IAttachmentProp {

	private final DynamicObjectType itemType = new DynamicObjectType("attachment_ref");

	public AttachmentProp(String name) {
		super(name, DynamicObjectCollection.class);
		itemType.registerProperty(new LongProp("fbasedataid_id"), false);
	}

	/** The type of the rows of the field's value. */
	public DynamicObjectType getItemType() {
		return itemType;
	}
}
