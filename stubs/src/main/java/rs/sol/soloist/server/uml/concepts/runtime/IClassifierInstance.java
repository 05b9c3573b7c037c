// Stand-in for the host framework's runtime value of a classifier: a data value or an object.
package rs.sol.soloist.server.uml.concepts.runtime;

public interface IClassifierInstance {
}
