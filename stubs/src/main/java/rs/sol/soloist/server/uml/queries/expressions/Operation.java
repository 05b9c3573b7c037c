// Stand-in for the host framework's operation: an operator (+, =, AND, LIKE, COUNT, ...) with its operands.
package rs.sol.soloist.server.uml.queries.expressions;

import java.util.Arrays;
import java.util.List;

import rs.sol.soloist.server.uml.concepts.reflection.IType;

public class Operation extends Expression {
	private final String operator;
	private final List<Expression> operands;

	public Operation(String operator, IType type, Expression... operands) {
		super(type);
		this.operator = operator;
		this.operands = Arrays.asList(operands);
	}

	public String getOperator() {
		return operator;
	}

	public List<Expression> getOperands() {
		return operands;
	}
}
