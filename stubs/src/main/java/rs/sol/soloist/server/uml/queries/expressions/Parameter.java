// Stand-in for the host framework's query parameter: #name#, typed by the expression it meets.
package rs.sol.soloist.server.uml.queries.expressions;

import java.util.Map;

import rs.sol.soloist.server.uml.concepts.reflection.IType;
import rs.sol.soloist.server.uml.concepts.reflection.Multiplicity;
import rs.sol.soloist.server.uml.queries.QueryDefinition;

public class Parameter extends Expression {
	private final String name;

	public Parameter(String name) {
		super(null);
		this.name = name;
	}

	/**
	 * The parameters of the query by name, in order of appearance.
	 */
	public static Map<String, Parameter> getParameters(QueryDefinition qd) {
		return qd.getParameters();
	}

	public String getName() {
		return name;
	}

	@Override
	public void setType(IType type) {
		super.setType(type);
	}

	public Multiplicity getMultiplicity() {
		return new Multiplicity(1, 1);
	}

	@Override
	public String toString() {
		return new StringBuilder().append("#").append(name).append("#").toString();
	}
}
