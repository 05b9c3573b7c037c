// Stand-in for the host framework's model reflection helpers.
package rs.sol.soloist.modelreader;

import rs.sol.soloist.server.uml.concepts.reflection.IClassifier;
import rs.sol.soloist.server.uml.concepts.reflection.MClass;

public class ReflectionUtils {
	/**
	 * @return the superclass, or null for a root class
	 */
	public static IClassifier getParent(IClassifier cls) {
		return (cls instanceof MClass) ? ((MClass) cls).getParent() : null;
	}
}
