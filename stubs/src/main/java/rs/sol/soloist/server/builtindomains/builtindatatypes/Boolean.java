// Stand-in for the host framework's builtin data type Boolean: true or false, in any case.
package rs.sol.soloist.server.builtindomains.builtindatatypes;

import rs.sol.soloist.server.uml.concepts.reflection.IDataType;
import rs.sol.soloist.server.uml.concepts.reflection.MDataType;

public class Boolean extends DataValue {
	public static final IDataType CLASSIFIER = new MDataType("Boolean");

	public Boolean(java.lang.Boolean value) {
		super(value);
	}

	public static Boolean fromString(String literal) {
		String s = literal.trim();
		if (!s.equalsIgnoreCase("true") && !s.equalsIgnoreCase("false"))
			throw new IllegalArgumentException(new StringBuilder().append("Not a Boolean: ").append(literal).toString());
		return new Boolean(java.lang.Boolean.valueOf(s));
	}
}
