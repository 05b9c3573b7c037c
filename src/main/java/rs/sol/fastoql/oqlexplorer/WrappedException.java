package rs.sol.fastoql.oqlexplorer;

/**
 * WrappedException - An unchecked exception with a message, or around a caught exception.
 */
public class WrappedException extends RuntimeException {
	private static final long serialVersionUID = 1L;

	public WrappedException(String message) {
		super(message);
	}

	public WrappedException(Throwable cause) {
		super(cause);
	}
}
