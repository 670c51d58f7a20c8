// Stand-in for the platform's LongProp: a 64-bit integer field, also usable as primary key.
package kd.bos.entity.property;

public class LongProp extends FieldProp implements PKFieldProp {

	public LongProp(String name) {
		super(name, Long.class);
		setDefaultValue(0L);
	}
}
