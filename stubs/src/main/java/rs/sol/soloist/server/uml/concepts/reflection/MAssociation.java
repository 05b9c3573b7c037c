// Stand-in for the host framework's model: an association between two ends.
package rs.sol.soloist.server.uml.concepts.reflection;

import java.util.Arrays;
import java.util.List;

import rs.sol.soloist.server.uml.visitors.VisitorAdapter;

public class MAssociation extends MElement implements IAssociation {
	private final List<IProperty> memberEnds;

	public MAssociation(MProperty end, MProperty other) {
		super(new StringBuilder().append(end.getUQName()).append("_").append(other.getUQName()).toString());
		this.memberEnds = Arrays.<IProperty> asList(end, other);
		end.associate(this, other);
		other.associate(this, end);
	}

	public List<IProperty> getMemberEnds() {
		return memberEnds;
	}

	public void accept(VisitorAdapter visitor) {
		visitor.visitAssociation(this);
	}
}
