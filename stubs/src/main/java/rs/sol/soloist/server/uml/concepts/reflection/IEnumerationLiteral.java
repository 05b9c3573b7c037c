// Stand-in for the host framework's UML enumeration literal.
package rs.sol.soloist.server.uml.concepts.reflection;

public interface IEnumerationLiteral extends INamedElement {
	public IEnumeration getEnumeration();
}
