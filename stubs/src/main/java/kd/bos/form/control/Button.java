// Stand-in for the platform's Button: a control the user clicks.
package kd.bos.form.control;

public class Button extends Control {

	public Button(String key) {
		super(key);
	}
}
