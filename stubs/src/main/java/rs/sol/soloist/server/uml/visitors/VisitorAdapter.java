// Stand-in for the host framework's model visitor: every method does nothing until a subclass overrides it.
package rs.sol.soloist.server.uml.visitors;

import rs.sol.soloist.server.uml.concepts.reflection.IAssociation;
import rs.sol.soloist.server.uml.concepts.reflection.IClass;
import rs.sol.soloist.server.uml.concepts.reflection.IDataType;
import rs.sol.soloist.server.uml.concepts.reflection.IEnumeration;
import rs.sol.soloist.server.uml.concepts.reflection.IEnumerationLiteral;
import rs.sol.soloist.server.uml.concepts.reflection.IMElement;
import rs.sol.soloist.server.uml.concepts.reflection.IPackage;
import rs.sol.soloist.server.uml.concepts.reflection.IProperty;

public class VisitorAdapter {
	public void visitDataType(IDataType dt) {
	}

	public void visitEnumeration(IEnumeration en) {
	}

	public void visitEnumerationLiteral(IEnumerationLiteral val) {
	}

	public void visitClass(IClass cls) {
	}

	public void visitAssociation(IAssociation assoc) {
	}

	public void visitAttribute(IProperty attr) {
	}

	public void visitAssociationEnd(IProperty assocEnd) {
	}

	public void visitPackage(IPackage pck) {
	}

	public void visitMElement(IMElement el) {
	}
}
