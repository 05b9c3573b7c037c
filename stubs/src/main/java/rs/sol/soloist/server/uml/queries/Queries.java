// Stand-in for the host framework's query services.
package rs.sol.soloist.server.uml.queries;

import rs.sol.soloist.server.javaimpl.oql.OQLCompiler;

public class Queries {
	public static OQLCompiler getOQLCompilerImpl() {
		return new OQLCompiler();
	}
}
