// Stand-in for the host framework's UML model element.
package rs.sol.soloist.server.uml.concepts.reflection;

import rs.sol.soloist.server.uml.visitors.VisitorAdapter;

public interface IMElement {
	public IMElement getOwner();

	public void accept(VisitorAdapter visitor);
}
