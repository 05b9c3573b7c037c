// Stand-in for the host framework's element filter.
package rs.sol.soloist.server.uml.concepts;

public interface IFilter<T> {
	public boolean accept(T obj);
}
