// Stand-in for the platform's FormRoot: the root control of a form.
package kd.bos.form.container;

public class FormRoot extends Container {

	public FormRoot() {
		super("root");
	}
}
