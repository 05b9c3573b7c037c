// Stand-in for the host framework's model: an attribute or an association end.
package rs.sol.soloist.server.uml.concepts.reflection;

import rs.sol.soloist.server.uml.visitors.VisitorAdapter;

public class MProperty extends MElement implements IProperty {
	private final IType type;
	private final Multiplicity multiplicity;
	private final boolean ordered;
	private final boolean unique;
	private final boolean navigable;
	private IAssociation association;
	private IProperty opposite;

	public MProperty(String uqName, IType type, Multiplicity multiplicity, boolean ordered, boolean unique,
			boolean navigable) {
		super(uqName);
		this.type = type;
		this.multiplicity = multiplicity;
		this.ordered = ordered;
		this.unique = unique;
		this.navigable = navigable;
	}

	void associate(IAssociation association, IProperty opposite) {
		this.association = association;
		this.opposite = opposite;
	}

	public IClass getUMLClass() {
		return (getOwner() instanceof IClass) ? (IClass) getOwner() : null;
	}

	public IClassifier getFeaturingClassifier() {
		return getUMLClass();
	}

	public IType getType() {
		return type;
	}

	public Multiplicity getMultiplicity() {
		return multiplicity;
	}

	public boolean isSingleValued() {
		return !multiplicity.isMultiValued();
	}

	public boolean isOrdered() {
		return ordered;
	}

	public boolean isUnique() {
		return unique;
	}

	public boolean isAssociationEnd() {
		return association != null;
	}

	public boolean isNavigable() {
		return navigable;
	}

	public IAssociation getAssociation() {
		return association;
	}

	public IProperty getOpposite() {
		return opposite;
	}

	public void accept(VisitorAdapter visitor) {
		if (isAssociationEnd()) visitor.visitAssociationEnd(this);
		else visitor.visitAttribute(this);
	}
}
