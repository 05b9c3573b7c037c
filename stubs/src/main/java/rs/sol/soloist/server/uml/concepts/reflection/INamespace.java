// Stand-in for the host framework's UML namespace.
package rs.sol.soloist.server.uml.concepts.reflection;

public interface INamespace extends INamedElement {
}
