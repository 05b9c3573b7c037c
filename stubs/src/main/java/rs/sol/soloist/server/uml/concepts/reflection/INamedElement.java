// Stand-in for the host framework's UML named element.
package rs.sol.soloist.server.uml.concepts.reflection;

public interface INamedElement extends IMElement {
	public String getFQName();

	public String getUQName();

	public IPackage getOwningPackage();
}
