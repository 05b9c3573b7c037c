// Stand-in for the host framework's builtin data type Decimal: an exact decimal number, e.g. 42.0.
package rs.sol.soloist.server.builtindomains.builtindatatypes;

import java.math.BigDecimal;

import rs.sol.soloist.server.uml.concepts.reflection.IDataType;
import rs.sol.soloist.server.uml.concepts.reflection.MDataType;

public class Decimal extends DataValue {
	public static final IDataType CLASSIFIER = new MDataType("Decimal");

	public Decimal(BigDecimal value) {
		super(value);
	}

	public static Decimal fromString(String literal) {
		return new Decimal(new BigDecimal(literal.trim()));
	}
}
