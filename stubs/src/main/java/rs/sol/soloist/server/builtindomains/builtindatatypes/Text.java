// Stand-in for the host framework's builtin data type Text: any text.
package rs.sol.soloist.server.builtindomains.builtindatatypes;

import rs.sol.soloist.server.uml.concepts.reflection.IDataType;
import rs.sol.soloist.server.uml.concepts.reflection.MDataType;

public class Text extends DataValue {
	public static final IDataType CLASSIFIER = new MDataType("Text");

	public Text(String value) {
		super(value);
	}

	public static Text fromString(String literal) {
		return new Text(literal);
	}
}
