// Stand-in for the host framework's UML multiplicity.
package rs.sol.soloist.server.uml.concepts.reflection;

public class Multiplicity {
	public static final int UNLIMITED = -1;

	private final int lower;
	private final int upper;

	public Multiplicity(int lower, int upper) {
		this.lower = lower;
		this.upper = upper;
	}

	public boolean isMultiValued() {
		return upper != 1;
	}

	/**
	 * 1, 0..1, 0..* and the like.
	 */
	public static String toString(IProperty property) {
		Multiplicity m = property.getMultiplicity();
		String upper = (m.upper == UNLIMITED) ? "*" : String.valueOf(m.upper);
		if (String.valueOf(m.lower).equals(upper)) return upper;
		return new StringBuilder().append(m.lower).append("..").append(upper).toString();
	}
}
