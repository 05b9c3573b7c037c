// Stand-in for the host framework's precompiled query with positional SQL parameters.
package rs.sol.soloist.server.javaimpl.queries;

import java.util.Map;

import rs.sol.soloist.server.uml.queries.PrecompiledQuery;
import rs.sol.soloist.server.uml.queries.expressions.Parameter;

public abstract class BasicPrecompiledQuery implements PrecompiledQuery {
	/**
	 * The OQL parameter behind each SQL parameter, by its index from 1.
	 */
	public abstract Map<Integer, Parameter> getParameterMapping();
}
