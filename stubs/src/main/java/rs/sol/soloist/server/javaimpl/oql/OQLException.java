// Stand-in for the host framework's OQL compile error: its message, and the offsets in the OQL text of the word at fault.
package rs.sol.soloist.server.javaimpl.oql;

public class OQLException extends Exception {
	private static final long serialVersionUID = 1L;

	private final int left;
	private final int right;

	public OQLException(String message, int left, int right) {
		super(message);
		this.left = left;
		this.right = right;
	}

	/**
	 * Offset of the first character.
	 */
	public int getLeft() {
		return left;
	}

	/**
	 * Offset just past the last character.
	 */
	public int getRight() {
		return right;
	}
}
