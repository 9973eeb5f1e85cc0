/* Stand-in for the ERP host platform's TypesContainer: creates an object of a class given by name. */
package kd.bos.dataentity;

public class TypesContainer {
	public static Object createInstance(String typeName) {
		try {
			return Class.forName(typeName).getConstructor().newInstance();
		} catch (ReflectiveOperationException e) {
			throw new IllegalArgumentException("cannot create an instance of " + typeName, e);
		}
	}
}
