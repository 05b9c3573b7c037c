// Stand-in for the host framework's model: a class, mapped to a table.
package rs.sol.soloist.server.uml.concepts.reflection;

import java.util.ArrayList;
import java.util.List;

import rs.sol.soloist.server.uml.visitors.VisitorAdapter;

public class MClass extends MElement implements IClass {
	private final boolean isAbstract;
	private final String table;
	private MClass parent;
	private final List<IClassifier> children = new ArrayList<IClassifier>();
	private final List<IProperty> ownedProperties = new ArrayList<IProperty>();

	public MClass(String uqName, boolean isAbstract, String table) {
		super(uqName);
		this.isAbstract = isAbstract;
		this.table = table;
	}

	public boolean isAbstract() {
		return isAbstract;
	}

	public String getTable() {
		return table;
	}

	public MClass getParent() {
		return parent;
	}

	public void setParent(MClass parent) {
		this.parent = parent;
		parent.children.add(this);
	}

	public List<IClassifier> getDirectChildren() {
		return new ArrayList<IClassifier>(children);
	}

	public void addProperty(MProperty property) {
		property.setOwner(this);
		ownedProperties.add(property);
	}

	public List<IProperty> getOwnedProperties() {
		return ownedProperties;
	}

	public List<IProperty> getAllProperties() {
		List<IProperty> all = (parent == null) ? new ArrayList<IProperty>() : parent.getAllProperties();
		all.addAll(ownedProperties);
		return all;
	}

	public boolean conformsTo(IClassifier other) {
		for (MClass c = this; c != null; c = c.parent)
			if (c == other) return true;
		return false;
	}

	public void accept(VisitorAdapter visitor) {
		visitor.visitClass(this);
	}
}
