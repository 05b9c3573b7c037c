// Stand-in for the host framework's database mapper: the table that Hibernate maps a class to.
package rs.sol.soloist.server.javaimpl.db.mapping;

import rs.sol.soloist.server.uml.concepts.reflection.IClass;
import rs.sol.soloist.server.uml.concepts.reflection.MClass;

public class SOLoistDBMapper {
	private static final SOLoistDBMapper INSTANCE = new SOLoistDBMapper();

	public static SOLoistDBMapper getInstance() {
		return INSTANCE;
	}

	/**
	 * @return the table name, or null for a class without a table
	 */
	public String getClassTable(IClass cls) {
		return (cls instanceof MClass) ? ((MClass) cls).getTable() : null;
	}
}
