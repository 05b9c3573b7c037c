// Stand-in for the host framework's builtin data type Real: a double, e.g. 42.0 or 6.022E+23.
package rs.sol.soloist.server.builtindomains.builtindatatypes;

import rs.sol.soloist.server.uml.concepts.reflection.IDataType;
import rs.sol.soloist.server.uml.concepts.reflection.MDataType;

public class Real extends DataValue {
	public static final IDataType CLASSIFIER = new MDataType("Real");

	public Real(Double value) {
		super(value);
	}

	public static Real fromString(String literal) {
		return new Real(Double.valueOf(literal.trim()));
	}
}
