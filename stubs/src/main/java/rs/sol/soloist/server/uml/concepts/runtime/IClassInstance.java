// Stand-in for the host framework's runtime object of a class.
package rs.sol.soloist.server.uml.concepts.runtime;

public interface IClassInstance extends IClassifierInstance {
}
