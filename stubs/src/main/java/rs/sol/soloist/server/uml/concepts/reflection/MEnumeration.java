// Stand-in for the host framework's model: an enumeration and its literals.
package rs.sol.soloist.server.uml.concepts.reflection;

import java.util.ArrayList;
import java.util.List;

import rs.sol.soloist.server.uml.visitors.VisitorAdapter;

public class MEnumeration extends MDataType implements IEnumeration {
	private final List<INamedElement> literals = new ArrayList<INamedElement>();

	public MEnumeration(String uqName) {
		super(uqName);
	}

	public MEnumerationLiteral addLiteral(String name) {
		MEnumerationLiteral literal = new MEnumerationLiteral(name);
		literal.setOwner(this);
		literals.add(literal);
		return literal;
	}

	public List<INamedElement> getMembers() {
		return literals;
	}

	@Override
	public void accept(VisitorAdapter visitor) {
		visitor.visitEnumeration(this);
	}

	public static class MEnumerationLiteral extends MElement implements IEnumerationLiteral {
		private MEnumerationLiteral(String uqName) {
			super(uqName);
		}

		public IEnumeration getEnumeration() {
			return (IEnumeration) getOwner();
		}

		public void accept(VisitorAdapter visitor) {
			visitor.visitEnumerationLiteral(this);
		}
	}
}
