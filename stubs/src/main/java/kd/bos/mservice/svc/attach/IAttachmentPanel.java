// Stand-in for the platform's IAttachmentPanel: marks a control holding a bill's attachments.
package kd.bos.mservice.svc.attach;

public interface IAttachmentPanel {
}
