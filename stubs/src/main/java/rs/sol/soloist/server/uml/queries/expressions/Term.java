// Stand-in for the host framework's FROM term: a class, or a navigation from an earlier term through a property.
package rs.sol.soloist.server.uml.queries.expressions;

import rs.sol.soloist.server.uml.concepts.reflection.IClass;
import rs.sol.soloist.server.uml.concepts.reflection.IProperty;

public class Term extends Expression {
	private final String alias;
	private final Term source;
	private final IProperty property;

	public Term(IClass type, String alias, Term source, IProperty property) {
		super(type);
		this.alias = alias;
		this.source = source;
		this.property = property;
	}

	public String getAlias() {
		return alias;
	}

	/**
	 * The term navigated from, or null for a class.
	 */
	public Term getSource() {
		return source;
	}

	public IProperty getProperty() {
		return property;
	}
}
