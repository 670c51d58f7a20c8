// Stand-in for the platform's MessageBoxResult: the button a message box was closed with.
package kd.bos.form;

public enum MessageBoxResult {
	Yes, No, OK, Cancel
}
