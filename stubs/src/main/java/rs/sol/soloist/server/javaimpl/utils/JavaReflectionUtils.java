// Stand-in for the host framework's Java reflection helpers: model classes are Java classes of the same name.
package rs.sol.soloist.server.javaimpl.utils;

import java.lang.reflect.Method;

public class JavaReflectionUtils {
	public static String javaClassNameForUMLClassName(String umlClassName) {
		return umlClassName.replace("::", ".");
	}

	public static Method findMethodOfClass(Class<?> cls, String name, Class<?>[] parameterTypes)
			throws NoSuchMethodException {
		return cls.getMethod(name, parameterTypes);
	}
}
