// Stand-in for the host framework's OQL error: a class or alias that is not defined.
package rs.sol.soloist.server.javaimpl.oql;

public class UndefinedOQLException extends OQLException {
	private static final long serialVersionUID = 1L;

	private final String name;

	public UndefinedOQLException(String name, int left, int right) {
		super(new StringBuilder().append("Undefined symbol: ").append(name).toString(), left, right);
		this.name = name;
	}

	public String getName() {
		return name;
	}
}
