/*
 * Browses the example model through the SHOW CLASSES, DESC and SHOW commands and checks each HTML
 * page by fragments: links, headings and table cells. The checks rely on the example model and
 * data, such as Person 1 being Ann Baker with purchases 1 and 2.
 */
package rs.sol.fastoql.oqlexplorer;

import static org.junit.Assert.assertTrue;
import static rs.sol.fastoql.oqlexplorer.Explorer.contains;
import static rs.sol.fastoql.oqlexplorer.Explorer.link;
import static rs.sol.fastoql.oqlexplorer.Explorer.q;

import org.junit.Test;

public class ModelBrowsingTest {
	@Test
	public void showClassesNestsSubclassesUnderTheirParent() throws Exception {
		String page = q("show classes");
		contains(page, "Class hierarchy:", link("desc example::crm::Category"), link("desc example::sales::Category"),
				link("desc example::sales::Purchase"));
		String party = "title=\"example::crm::Party\"><em>Party</em></a>\n<ul>\n<li>";
		contains(page, party);
		// Party's entry is followed directly by a nested list; the slice up to that list's first
		// </ul> must link both subclasses.
		String nested = page.substring(page.indexOf(party), page.indexOf("</ul>", page.indexOf(party)));
		contains(nested, link("desc example::crm::Company"), link("desc example::crm::Person"));
	}

	@Test
	public void descOfAClassByItsNameInAnyCase() throws Exception {
		// Command and name match in any case; the page repeats the name as typed.
		String page = q("DESCRIBE person");
		contains(page, "Found 1 element(s) named person.",
				"Class Person in package <a href=\"/oql?q=desc+example%3A%3Acrm&hide=0\"", "<p class=\"doc\">(no documentation)</p>",
				"Properties (owned by example::crm::Person)", "<td>birthDate</td>",
				"Properties (inherited from example::crm::Party)", "<td>purchases</td>", "[0..*]", "{ordered}",
				"Opposite end: <a", "Example queries:", link("SELECT p\nFROM example::crm::Person p"),
				link("SELECT p, p.active, p.category, p.name, p.birthDate\nFROM Person p"));
		String hierarchy = page.substring(page.indexOf("Hierarchy: "));
		// In the Hierarchy line the ancestor Party comes before Person.
		assertTrue(hierarchy.indexOf("<em>Party</em>") < hierarchy.indexOf(">Person</a>"));
		contains(q("desc example::crm::Party"), "Someone who buys: a person or a company.<br/>Every party may",
				"Subclasses: <a", "title=\"example::crm::Person\">Person</a>");
	}

	@Test
	public void descOfEachOtherKindOfElement() throws Exception {
		// Attributes, association ends, associations, packages, data types, enumerations and
		// enumeration values each get their own heading.
		contains(q("desc amount"), "Attribute: example::sales::Purchase::amount", "[0..1]", "The price paid, in EUR.",
				"Owned by: <a");
		contains(q("desc example::sales::Purchase::buyer"), "Association end: example::sales::Purchase::buyer",
				"<td>[1]</td>", "Opposite end: <a", "title=\"example::crm::Party::purchases\">purchases</a>", "Association: <a");
		contains(q("desc purchases_buyer"), "Association: example::crm::purchases_buyer", "<th>Owner</th>",
				"<td>buyer</td>", "<td>purchases</td>");
		contains(q("desc category_purchase"), "<td>category</td>", "<td>purchase</td>", "<td>(null)</td>");
		contains(q("desc example"), "Package: example", "Subpackages: ", "title=\"example::crm\">crm</a>",
				"Customers and how they are grouped.");
		contains(q("desc example::sales"), "Types: ", "title=\"example::sales::Purchase\">Purchase</a>",
				"title=\"example::sales::Status\">Status</a>");
		contains(q("desc Date"), "Data type: rs::sol::soloist::server::builtindomains::builtindatatypes::Date",
				"Format: yyyy-MM-dd");
		contains(q("desc Integer"), "Range: -2147483648 to 2147483647");
		contains(q("desc example::sales::Status"), "Enumeration: example::sales::Status", "Where a purchase stands.",
				"title=\"example::sales::Status::NEW\">NEW</a>", ">PAID</a></td><td>Paid and not yet shipped.</td>");
		contains(q("desc paid"), "Enumeration value: example::sales::Status::PAID", "Enumeration: <a");
	}

	@Test
	public void aSharedNameListsEveryElementClassesFirst() throws Exception {
		String page = q("desc CATEGORY");
		// CATEGORY matches two classes and two association ends.
		contains(page, "Found 4 element(s) named CATEGORY.");
		// Splitting on the desc div leaves the page prefix in parts[0] and the four descriptions
		// after it, classes first.
		String[] parts = page.split("<div class=\"desc\">");
		assertTrue(parts[1].contains("Class Category in package") && parts[2].contains("Class Category in package"));
		assertTrue(parts[3].contains("Association end: ") && parts[4].contains("Association end: "));
	}

	@Test
	public void descOfAnUnknownNameSuggestsNearbyNames() throws Exception {
		// A near-miss name lists links to similar names; DESC with no name shows the syntax.
		contains(q("desc Purchse"), "No elements named Purchse have been found.", "Did you mean:",
				link("desc example::sales::Purchase"), link("desc example::crm::Party"));
		contains(q("desc"), "Describe what? Syntax is: DESC name");
	}

	@Test
	public void showOfAnObjectGroupsItsSlotsByAncestor() throws Exception {
		String page = q("SHOW Person 1");
		contains(page, "Object found.", "with id = 1", "<em>Party</em></a>::</th>", ">Person</a>::</th>",
				"<td class=\"value\">Ann Baker</td>", "<td class=\"value\">1980-04-12</td>",
				link("show example::crm::Category 1"), link("show example::sales::Purchase 1"),
				link("show example::sales::Purchase 2"));
		// A purchase links to its buyer as a Party and shows its status value.
		contains(q("show example::sales::Purchase 3"), "Object found.", link("show example::crm::Party 3"),
				"<td class=\"value\">NEW</td>");
	}

	@Test
	public void showErrors() throws Exception {
		contains(q("show Person"), "Show what? Syntax is: SHOW CLASSES or SHOW OBJECT class id");
		contains(q("show Person one"), "Cannot parse ids in show Person one");
		contains(q("show Nobody 1"), "Undefined symbol: Nobody");
		// Id 1 is a Person, so looking it up as a Company finds nothing.
		contains(q("show example::crm::Company 1"), "There is no object with id = 1");
	}
}
