// Stand-in for the host framework's compiled OQL expression: typed by the model.
package rs.sol.soloist.server.uml.queries.expressions;

import rs.sol.soloist.server.uml.concepts.reflection.IType;

public abstract class Expression {
	private IType type;

	protected Expression(IType type) {
		this.type = type;
	}

	public IType getType() {
		return type;
	}

	protected void setType(IType type) {
		this.type = type;
	}
}
