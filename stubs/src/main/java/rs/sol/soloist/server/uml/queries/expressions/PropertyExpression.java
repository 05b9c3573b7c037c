// Stand-in for the host framework's property navigation: source.property, single-valued.
package rs.sol.soloist.server.uml.queries.expressions;

import rs.sol.soloist.server.uml.concepts.reflection.IProperty;

public class PropertyExpression extends Expression {
	private final Expression source;
	private final IProperty property;

	public PropertyExpression(Expression source, IProperty property) {
		super(property.getType());
		this.source = source;
		this.property = property;
	}

	public Expression getSource() {
		return source;
	}

	public IProperty getProperty() {
		return property;
	}
}
