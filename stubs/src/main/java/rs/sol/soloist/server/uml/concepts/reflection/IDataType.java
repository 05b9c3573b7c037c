// Stand-in for the host framework's UML data type.
package rs.sol.soloist.server.uml.concepts.reflection;

public interface IDataType extends IClassifier {
}
