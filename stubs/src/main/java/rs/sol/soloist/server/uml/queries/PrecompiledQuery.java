// Stand-in for the host framework's precompiled query.
package rs.sol.soloist.server.uml.queries;

public interface PrecompiledQuery {
}
