// Example host application's domain model: the status of a purchase, stored by name.
package example.sales;

import rs.sol.soloist.server.uml.concepts.runtime.IClassifierInstance;

public enum Status implements IClassifierInstance {
	NEW, PAID, SHIPPED;

	public static Status fromString(String literal) {
		return valueOf(literal);
	}
}
