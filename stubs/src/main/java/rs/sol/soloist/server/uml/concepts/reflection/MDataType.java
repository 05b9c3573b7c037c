// Stand-in for the host framework's model: a data type.
package rs.sol.soloist.server.uml.concepts.reflection;

import java.util.ArrayList;
import java.util.List;

import rs.sol.soloist.server.uml.visitors.VisitorAdapter;

public class MDataType extends MElement implements IDataType {
	public MDataType(String uqName) {
		super(uqName);
	}

	public List<IClassifier> getDirectChildren() {
		return new ArrayList<IClassifier>();
	}

	public void accept(VisitorAdapter visitor) {
		visitor.visitDataType(this);
	}
}
