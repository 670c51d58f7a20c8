// Stand-in for the platform's EmbedSubEntryType: a sub-entry shown inside its parent entry.
package kd.bos.entity;

public class EmbedSubEntryType extends SubEntryType {

	public EmbedSubEntryType(String name) {
		super(name);
	}
}
