// Stand-in for the host framework's OQL error: a navigation through a property that the term's class does not have.
package rs.sol.soloist.server.javaimpl.oql;

import rs.sol.soloist.server.uml.queries.expressions.Expression;

public class HopOQLException extends OQLException {
	private static final long serialVersionUID = 1L;

	private final Expression term;
	private final String property;

	public HopOQLException(Expression term, String property, int left, int right) {
		super(new StringBuilder().append(term.getType().getUQName()).append(" has no property ").append(property).toString(),
				left, right);
		this.term = term;
		this.property = property;
	}

	public Expression getTerm() {
		return term;
	}

	public String getProperty() {
		return property;
	}
}
