// Stand-in for the host framework's tuple type: the types of a query's result columns.
package rs.sol.soloist.server.uml.queries;

import rs.sol.soloist.server.uml.concepts.reflection.IType;

public interface ITupleType {
	public int getColumnCount();

	public IType getTypeAt(int column);
}
