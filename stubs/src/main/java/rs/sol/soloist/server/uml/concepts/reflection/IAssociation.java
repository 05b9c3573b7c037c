// Stand-in for the host framework's UML association.
package rs.sol.soloist.server.uml.concepts.reflection;

import java.util.List;

public interface IAssociation extends INamedElement {
	public List<IProperty> getMemberEnds();
}
