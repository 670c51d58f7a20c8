// Stand-in for the platform's 64-bit primary-key field: a LongProp that is an entity's primary key.
package kd.bos.entity.property;

public class LongPKFieldProp extends LongProp implements PKFieldProp {

	public LongPKFieldProp(String name) {
		super(name);
	}
}
