// Stand-in for the platform's TypesContainer: makes an object of a class named by a string.
package kd.bos.dataentity;

public class TypesContainer {

	public static Object createInstance(String className) {
		try {
			return Class.forName(className).getDeclaredConstructor().newInstance();
		} catch (ReflectiveOperationException e) {
			throw new IllegalArgumentException(e);
		}
	}
}
