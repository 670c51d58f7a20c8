// Stand-in for the platform's IAttachmentModelProxy: the attachment panels' attachments of bills.
package kd.bos.mservice.svc.attach;

import java.util.List;

public interface IAttachmentModelProxy {

	void batchRemove(String entityId, List<Object> billPkIds);
}
