// Stand-in for the host framework's builtin data type Date: yyyy-MM-dd.
package rs.sol.soloist.server.builtindomains.builtindatatypes;

import java.time.LocalDate;

import rs.sol.soloist.server.uml.concepts.reflection.IDataType;
import rs.sol.soloist.server.uml.concepts.reflection.MDataType;

public class Date extends DataValue {
	public static final IDataType CLASSIFIER = new MDataType("Date");

	public Date(LocalDate value) {
		super(value);
	}

	public static Date fromString(String literal) {
		return new Date(LocalDate.parse(literal.trim()));
	}
}
