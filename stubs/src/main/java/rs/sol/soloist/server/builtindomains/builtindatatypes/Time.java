// Stand-in for the host framework's builtin data type Time: HH:mm:ss or HH:mm:ss.SSS.
package rs.sol.soloist.server.builtindomains.builtindatatypes;

import java.time.LocalTime;

import rs.sol.soloist.server.uml.concepts.reflection.IDataType;
import rs.sol.soloist.server.uml.concepts.reflection.MDataType;

public class Time extends DataValue {
	public static final IDataType CLASSIFIER = new MDataType("Time");

	public Time(LocalTime value) {
		super(value);
	}

	public static Time fromString(String literal) {
		return new Time(LocalTime.parse(literal.trim()));
	}
}
