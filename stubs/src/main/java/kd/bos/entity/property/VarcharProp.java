// Stand-in for the platform's VarcharProp: a text field.
package kd.bos.entity.property;

public class VarcharProp extends FieldProp {

	public VarcharProp(String name) {
		super(name, String.class);
	}
}
