// Stand-in for the platform's attachment service: attachments are records of the entity bos_attachment in the
// store (id, ffileid: the file's path, fbilltype: the bill's entity, finterid: the bill's key for an attachment
// panel's file). Bills' attachment fields refer to them by id.
package kd.bos.mservice.svc.attach;

import java.util.List;

import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.entity.EntityMetadataCache;
import kd.bos.mservice.attachment.AttachmentRemoveSource;
import kd.bos.orm.query.QFilter;
import kd.bos.servicehelper.BusinessDataServiceHelper;

public class AttachmentServiceImpl implements IAttachmentModelProxy, IAttachmentFieldModelProxy {

	static final String ATTACHMENT = "bos_attachment";

	/** Removes the attachment panels' files of the bills. */
	@Override
	public void batchRemove(String entityId, List<Object> billPkIds) {
		QFilter filter = new QFilter("fbilltype", "=", entityId).and("finterid", "in", billPkIds);
		for (DynamicObject attachment : BusinessDataServiceHelper.query(ATTACHMENT, filter.toArray())) {
			BusinessDataServiceHelper.remove(ATTACHMENT, attachment.getPkValue());
		}
	}

	@Override
	public boolean checkIfHasAttProp(String formId) {
		return EntityMetadataCache.getDataEntityType(formId).getAllFields().values().stream()
				.anyMatch(IAttachmentProp.class::isInstance);
	}

	/** Removes the files that attachment fields referred to. */
	@Override
	public void batchRemoveAtt(String entityId, String tableName, Object[] attPkIds, Object[] ownerIds,
			AttachmentRemoveSource source, boolean removeFile) {
		for (Object attPkId : attPkIds) {
			BusinessDataServiceHelper.remove(ATTACHMENT, attPkId);
		}
	}
}
