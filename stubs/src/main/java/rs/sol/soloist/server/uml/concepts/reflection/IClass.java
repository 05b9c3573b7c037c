// Stand-in for the host framework's UML class.
package rs.sol.soloist.server.uml.concepts.reflection;

import java.util.List;

public interface IClass extends IClassifier {
	public boolean isAbstract();

	public List<IProperty> getOwnedProperties();

	/**
	 * The inherited properties, from the root class down, then the owned ones.
	 */
	public List<IProperty> getAllProperties();

	public boolean conformsTo(IClassifier other);
}
