// Stand-in for the host framework's builtin data types: the base of their values, each carrying its Java value.
package rs.sol.soloist.server.builtindomains.builtindatatypes;

import rs.sol.soloist.server.uml.concepts.runtime.IClassifierInstance;

public abstract class DataValue implements IClassifierInstance {
	private final Object value;

	protected DataValue(Object value) {
		this.value = value;
	}

	public Object getValue() {
		return value;
	}

	@Override
	public String toString() {
		return String.valueOf(value);
	}
}
