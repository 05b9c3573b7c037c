// Stand-in for the host framework's UML package.
package rs.sol.soloist.server.uml.concepts.reflection;

import java.util.List;

public interface IPackage extends INamespace {
	public List<IMElement> getOwnedElements();
}
