// Stand-in for the host framework's UML classifier.
package rs.sol.soloist.server.uml.concepts.reflection;

import java.util.List;

public interface IClassifier extends IType, INamespace {
	/**
	 * A fresh list, which the caller may change.
	 */
	public List<IClassifier> getDirectChildren();
}
