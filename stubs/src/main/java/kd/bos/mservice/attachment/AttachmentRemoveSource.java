// Stand-in for the platform's AttachmentRemoveSource: whether removed attachments belong to the header, an entry or a sub-entry.
package kd.bos.mservice.attachment;

public enum AttachmentRemoveSource {
	HEAD, ENTRY, SUB_ENTRY
}
