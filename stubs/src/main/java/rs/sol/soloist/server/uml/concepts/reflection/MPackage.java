// Stand-in for the host framework's model: a package.
package rs.sol.soloist.server.uml.concepts.reflection;

import java.util.ArrayList;
import java.util.List;

import rs.sol.soloist.server.uml.visitors.VisitorAdapter;

public class MPackage extends MElement implements IPackage {
	private final List<IMElement> ownedElements = new ArrayList<IMElement>();

	public MPackage(String uqName) {
		super(uqName);
	}

	public void add(MElement element) {
		element.setOwner(this);
		ownedElements.add(element);
	}

	public List<IMElement> getOwnedElements() {
		return ownedElements;
	}

	public void accept(VisitorAdapter visitor) {
		visitor.visitPackage(this);
	}
}
