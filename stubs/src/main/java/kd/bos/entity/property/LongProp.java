// Stand-in for the platform's LongProp: a 64-bit integer field.
package kd.bos.entity.property;

public class LongProp extends FieldProp {

	public LongProp(String name) {
		super(name, Long.class);
		setDefaultValue(0L);
	}
}
