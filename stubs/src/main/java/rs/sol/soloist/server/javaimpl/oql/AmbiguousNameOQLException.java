// Stand-in for the host framework's OQL error: a class name that classes in several packages share.
package rs.sol.soloist.server.javaimpl.oql;

import java.util.List;

public class AmbiguousNameOQLException extends OQLException {
	private static final long serialVersionUID = 1L;

	private final List<String> alternatives;

	public AmbiguousNameOQLException(String name, List<String> alternatives, int left, int right) {
		super(new StringBuilder().append("Ambiguous name ").append(name).append(": it may be any of ").append(alternatives)
				.toString(), left, right);
		this.alternatives = alternatives;
	}

	/**
	 * The FQ names of the classes that share the name.
	 */
	public List<String> getAlternatives() {
		return alternatives;
	}
}
