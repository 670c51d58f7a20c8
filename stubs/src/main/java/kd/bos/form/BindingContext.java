// Stand-in for the platform's BindingContext: the data entity and row a control is bound to.
package kd.bos.form;

public class BindingContext {

	public BindingContext(Object dataEntity, int rowIndex) {
	}
}
