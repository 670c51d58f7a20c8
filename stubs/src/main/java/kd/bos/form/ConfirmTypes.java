// Stand-in for the platform's ConfirmTypes: the kinds of confirm box.
package kd.bos.form;

public enum ConfirmTypes {
	Default, Delete
}
