// Stand-in for the platform's ItemClassProp: a field referring to a record of the base-data type that another field names.
package kd.bos.entity.property;

public class ItemClassProp extends FieldProp {

	private final String typePropName;

	public ItemClassProp(String name, String typePropName) {
		super(name, Object.class);
		this.typePropName = typePropName;
	}

	public String getTypePropName() {
		return typePropName;
	}
}
