// Stand-in for the host framework's constant: a value that its data type's fromString parsed.
package rs.sol.soloist.server.uml.queries.expressions;

import rs.sol.soloist.server.uml.concepts.reflection.IType;
import rs.sol.soloist.server.uml.concepts.runtime.IClassifierInstance;

public class Constant extends Expression {
	private final IClassifierInstance value;

	public Constant(IClassifierInstance value, IType type) {
		super(type);
		this.value = value;
	}

	public IClassifierInstance getValue() {
		return value;
	}
}
