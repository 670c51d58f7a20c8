// Stand-in for the platform's MuliLangTextProp: a text field with a text per language.
package kd.bos.entity.property;

public class MuliLangTextProp extends FieldProp {

	public MuliLangTextProp(String name) {
		super(name, String.class);
	}
}
