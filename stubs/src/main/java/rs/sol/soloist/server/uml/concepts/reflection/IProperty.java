// Stand-in for the host framework's UML property: an attribute or an association end.
package rs.sol.soloist.server.uml.concepts.reflection;

public interface IProperty extends INamedElement {
	/**
	 * The class that owns this property; null for an end that its association owns.
	 */
	public IClass getUMLClass();

	public IClassifier getFeaturingClassifier();

	public IType getType();

	public Multiplicity getMultiplicity();

	public boolean isSingleValued();

	public boolean isOrdered();

	public boolean isUnique();

	public boolean isAssociationEnd();

	public boolean isNavigable();

	public IAssociation getAssociation();

	public IProperty getOpposite();
}
