// Stand-in for the host framework's model: the base of the element classes behind its UML reflection interfaces.
package rs.sol.soloist.server.uml.concepts.reflection;

public abstract class MElement implements INamedElement {
	private final String uqName;
	private MElement owner;
	private String documentation;

	protected MElement(String uqName) {
		this.uqName = uqName;
	}

	public String getFQName() {
		if (owner == null) return uqName;
		return new StringBuilder().append(owner.getFQName()).append("::").append(uqName).toString();
	}

	public String getUQName() {
		return uqName;
	}

	public IMElement getOwner() {
		return owner;
	}

	public void setOwner(MElement owner) {
		this.owner = owner;
	}

	public IPackage getOwningPackage() {
		for (MElement o = owner; o != null; o = o.owner)
			if (o instanceof IPackage) return (IPackage) o;
		return null;
	}

	public String getDocumentation() {
		return documentation;
	}

	public void setDocumentation(String documentation) {
		this.documentation = documentation;
	}

	@Override
	public String toString() {
		return getFQName();
	}
}
