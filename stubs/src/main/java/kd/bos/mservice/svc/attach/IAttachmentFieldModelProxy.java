// Stand-in for the platform's IAttachmentFieldModelProxy: the attachments held in bills' attachment fields.
package kd.bos.mservice.svc.attach;

import kd.bos.mservice.attachment.AttachmentRemoveSource;

public interface IAttachmentFieldModelProxy {

	boolean checkIfHasAttProp(String formId);

	void batchRemoveAtt(String entityId, String tableName, Object[] attPkIds, Object[] ownerIds,
			AttachmentRemoveSource source, boolean removeFile);
}
