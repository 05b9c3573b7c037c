// Stand-in for the host framework's builtin data type Integer: 42, 0x2A, x'2A' (hex), 052 (octal), 0b101010, b'101010' (binary).
package rs.sol.soloist.server.builtindomains.builtindatatypes;

import rs.sol.soloist.server.uml.concepts.reflection.IDataType;
import rs.sol.soloist.server.uml.concepts.reflection.MDataType;

public class Integer extends DataValue {
	public static final IDataType CLASSIFIER = new MDataType("Integer");

	public Integer(java.lang.Integer value) {
		super(value);
	}

	public static Integer fromString(String literal) {
		String s = literal.trim();
		String sign = "";
		if (s.startsWith("-") || s.startsWith("+")) {
			sign = s.substring(0, 1);
			s = s.substring(1);
		}
		int radix = 10;
		String lower = s.toLowerCase();
		if ((lower.startsWith("x'") || lower.startsWith("b'")) && lower.endsWith("'") && (lower.length() > 3)) {
			radix = lower.startsWith("x") ? 16 : 2;
			s = s.substring(2, s.length() - 1);
		}
		else if ((lower.startsWith("0x") || lower.startsWith("0b")) && (lower.length() > 2)) {
			radix = lower.startsWith("0x") ? 16 : 2;
			s = s.substring(2);
		}
		else if (lower.startsWith("0") && (lower.length() > 1)) {
			radix = 8;
			s = s.substring(1);
		}
		return new Integer(java.lang.Integer.valueOf(new StringBuilder().append(sign).append(s).toString(), radix));
	}
}
