// Stand-in for the platform's RaiseEventType: what set the rules off.
package kd.bos.entity.datamodel;

public enum RaiseEventType {
	Initialized, FieldChanged
}
