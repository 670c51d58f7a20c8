// Stand-in for the platform's VarcharProp: a text field, also usable as primary key.
package kd.bos.entity.property;

public class VarcharProp extends FieldProp implements PKFieldProp {

	public VarcharProp(String name) {
		super(name, String.class);
	}
}
