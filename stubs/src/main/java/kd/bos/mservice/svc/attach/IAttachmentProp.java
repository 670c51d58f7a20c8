// Stand-in for the platform's IAttachmentProp: marks a field holding attachments.
package kd.bos.mservice.svc.attach;

public interface IAttachmentProp {
}
