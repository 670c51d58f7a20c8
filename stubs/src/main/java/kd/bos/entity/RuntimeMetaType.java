// Stand-in for the platform's RuntimeMetaType: the parts of a form's runtime metadata.
package kd.bos.entity;

public enum RuntimeMetaType {
	Control;

	public int getValue() {
		return ordinal();
	}
}
