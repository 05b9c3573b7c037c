// Stand-in for the host framework's UML enumeration.
package rs.sol.soloist.server.uml.concepts.reflection;

import java.util.List;

public interface IEnumeration extends IDataType {
	public List<INamedElement> getMembers();
}
