// Stand-in for the host framework's UML type.
package rs.sol.soloist.server.uml.concepts.reflection;

public interface IType extends INamedElement {
}
