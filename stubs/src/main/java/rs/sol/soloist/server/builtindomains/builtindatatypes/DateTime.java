// Stand-in for the host framework's builtin data type DateTime: yyyy-MM-dd HH:mm:ss or yyyy-MM-dd HH:mm:ss.SSS.
package rs.sol.soloist.server.builtindomains.builtindatatypes;

import java.time.LocalDateTime;

import rs.sol.soloist.server.uml.concepts.reflection.IDataType;
import rs.sol.soloist.server.uml.concepts.reflection.MDataType;

public class DateTime extends DataValue {
	public static final IDataType CLASSIFIER = new MDataType("DateTime");

	public DateTime(LocalDateTime value) {
		super(value);
	}

	public static DateTime fromString(String literal) {
		return new DateTime(LocalDateTime.parse(literal.trim().replace(' ', 'T')));
	}
}
