// Stand-in for the host framework's tagged values: the documentation that the model reader gave each element.
package rs.sol.soloist.server.uml.concepts;

import rs.sol.soloist.server.uml.concepts.reflection.IMElement;
import rs.sol.soloist.server.uml.concepts.reflection.MElement;

public class TaggedValues {
	public static String getDocumentation(IMElement el) {
		return (el instanceof MElement) ? ((MElement) el).getDocumentation() : null;
	}
}
