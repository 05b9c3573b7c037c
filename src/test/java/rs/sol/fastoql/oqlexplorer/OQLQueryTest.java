/*
 * Runs OQL queries against the example data through the explorer and checks both the result table
 * and the SQL shown, including how constants and parameters are bound. cells() reads td cells row
 * after row, so a count of 6 means rows times columns. Further tests cover prompting for
 * parameters and typing them, compile errors with suggestions and offsets, literal forms, and each
 * kind of condition.
 */
package rs.sol.fastoql.oqlexplorer;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static rs.sol.fastoql.oqlexplorer.Explorer.contains;
import static rs.sol.fastoql.oqlexplorer.Explorer.lacks;
import static rs.sol.fastoql.oqlexplorer.Explorer.link;
import static rs.sol.fastoql.oqlexplorer.Explorer.q;

import java.net.URLDecoder;
import java.util.ArrayList;
import java.util.List;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

import org.junit.Test;

public class OQLQueryTest {
	/**
	 * Non-greedy, so each match stops at the nearest </td>; header th cells never match.
	 */
	private static final Pattern CELL = Pattern.compile("<td>(.*?)</td>");

	/**
	 * The cells of the result table, row after row.
	 */
	private static List<String> cells(String page) {
		List<String> cells = new ArrayList<String>();
		// Search starts at the result table, so earlier cells are skipped; a page without the
		// table makes indexOf return -1 and substring throw.
		Matcher m = CELL.matcher(page.substring(page.indexOf("<table class=\"result_table\">")));
		while (m.find())
			cells.add(m.group(1));
		return cells;
	}

	@Test
	public void selectsObjectsAndValuesThroughAToOneInOrder() throws Exception {
		String page = q("SELECT p, p.amount AS amt, p.buyer.name FROM Purchase p "
				+ "WHERE p.buyer.category.name = 'Retail' ORDER BY p.amount DESC");
		// Unlabelled columns are headed by position and type. 'Retail' is the only constant, so it
		// is bound as :c0.
		contains(page, "<p>Success. </p>", "Result (2 rows)", "<th>_0: Purchase</th>", "<th>amt</th>", "<th>_2: Text</th>",
				"<p>SQL:</p>", "= :c0)", "OQL to QueryDefinition time: ", "Query execution time: ");
		// The literal appears only as a bound value, never in the SQL text.
		lacks(page.substring(page.indexOf("<p>SQL:</p>")), "'Retail'");
		List<String> cells = cells(page);
		// Two rows of three columns; ORDER BY amount DESC puts Purchase 1, at 25.50, first.
		assertEquals(6, cells.size());
		contains(cells.get(0), link("show example::sales::Purchase 1"), ">Purchase [1]</a>");
		assertEquals("25.50", cells.get(1));
		assertEquals("Ann Baker", cells.get(2));
		contains(cells.get(3), ">Purchase [2]</a>");
	}

	@Test
	public void bothExampleQueriesOfAClassReturnEveryRowOfIt() throws Exception {
		String desc = q("desc Party");
		// The first two links inside the shortcuts div are the example queries; the group captures
		// the encoded q value up to & or a quote.
		Matcher m = Pattern.compile("<li><a href=\"/oql\\?q=([^&\"]*)&").matcher(desc.substring(desc.indexOf("<div class=\"shortcuts\">")));
		for (int i = 0; i < 2; i++) {
			assertTrue(m.find());
			String page = q(URLDecoder.decode(m.group(1), "UTF-8"));
			contains(page, "Success. ", "Result (4 rows)", "Party [1]", "Party [4]");
		}
	}

	@Test
	public void navigatesACollectionWithDistinctLimitAndOffset() throws Exception {
		String page = q("SELECT DISTINCT b.name FROM Party b, b.purchases p WHERE p.status = Status 'PAID' "
				+ "ORDER BY b.name LIMIT 2 OFFSET 1");
		// The WHERE constant is c0, so LIMIT and OFFSET get c1 and c2.
		contains(page, "Result (2 rows)", "DISTINCT", "LIMIT :c1", "OFFSET :c2");
		// OFFSET 1 skips the first name in order, and LIMIT 2 keeps the next two.
		assertEquals("[Delta Books, Echo Music]", cells(page).toString());
	}

	@Test
	public void aggregatesByGroupWithHaving() throws Exception {
		String page = q("select p.buyer, count(*) as n, sum(p.amount) from Purchase p group by p.buyer having count(*) > 1");
		contains(page, "<th>n</th>", "<th>_2: Decimal</th>", "GROUP BY", "HAVING");
		List<String> cells = cells(page);
		assertEquals(6, cells.size());
		contains(cells.get(0), ">Party [1]</a>");
		// Each row is buyer, count and sum, so indices 1–2 and 4–5 hold the numbers of the two
		// groups.
		assertEquals("[2, 37.50]", cells.subList(1, 3).toString());
		assertEquals("[2, 540.00]", cells.subList(4, 6).toString());
	}

	@Test
	public void parametersAreAskedForParsedAndBound() throws Exception {
		String query = "SELECT p FROM Purchase p WHERE p.quantity >= #least# AND p.status = #status#";
		String page = q(query);
		// With no values given, each parameter is listed with its inferred type and nothing runs.
		contains(page, "Please, provide parameter values.", "<td>least</td>\n<td>Integer</td>",
				"<td>status</td>\n<td>Status</td>");
		lacks(page, "Result (");
		// Values arrive as request parameters named after the parameters; the HTML-escaped SQL
		// shows them bound by name.
		page = q(query, "least", "5", "status", "Status::PAID");
		contains(page, "Success. ", "Result (2 rows)", "Purchase [4]", "Purchase [5]", "&gt;= :least", "= :status");
		// A value that does not parse brings back the form with a message and no SQL.
		page = q(query, "least", "five", "status", "PAID");
		contains(page, "Please, provide parameter values.", "<th>Message</th>", "five");
		lacks(page, "Result (", "<p>SQL:</p>");
	}

	@Test
	public void compileErrorsSuggestWhatCouldStandInstead() throws Exception {
		contains(q("SELECT p FROM Purchse p"), "Undefined symbol: Purchse", "Did you mean:",
				link("SELECT p FROM Purchase p"), link("SELECT p FROM Party p"));
		contains(q("SELECT p FROM Purchase p WHERE p.buyer.nmae = 'x'"), "Party has no property nmae",
				link("SELECT p FROM Purchase p WHERE p.buyer.name = 'x'"),
				link("SELECT p FROM Purchase p WHERE p.buyer.active = 'x'"));
		contains(q("SELECT c.name FROM Category c"), "Ambiguous name Category",
				link("SELECT c.name FROM example::crm::Category c"), link("SELECT c.name FROM example::sales::Category c"));
		// Dividing by zero compiles but fails when run, so the error appears beside the SQL, with
		// the zero bound as :c0.
		String page = q("SELECT p.quantity / 0 FROM Purchase p");
		contains(page, "<p class=\"error\">", "<p>SQL:</p>", "/ :c0)");
		lacks(page, "Success. ");
	}

	@Test
	public void constantsOfEveryForm() throws Exception {
		// The list mixes hexadecimal, octal and binary forms; only quantities present in the data
		// come back, sorted.
		String page = q("SELECT p.quantity FROM Purchase p WHERE p.quantity IN (0x2A, X'28', 052, 0b1010, b'101', 2) "
				+ "ORDER BY p.quantity");
		assertEquals("[2, 5, 10, 40]", cells(page).toString());
		// p = 1 compares the object's id with 1, so one row of twelve columns comes back.
		page = q("SELECT p.amount + 1.5, 6.022E+23, real '2', decimal '1.10', currency '3', date '2026-01-02', "
				+ "time '10:11:12', timestamp '2026-01-02 10:11:12.5', datetime '2026-01-02 10:11:12', true, Status 'NEW', 'it''s' "
				+ "FROM Purchase p WHERE p = 1");
		contains(page, "<th>_0: Decimal</th>", "<th>_1: Real</th>", "<th>_2: Real</th>", "<th>_3: Decimal</th>",
				"<th>_5: Date</th>", "<th>_6: Time</th>", "<th>_7: DateTime</th>", "<th>_9: Boolean</th>",
				"<th>_10: Status</th>", "<th>_11: Text</th>");
		assertEquals("[27.00, 6.022E23, 2.0, 1.10, 3, 2026-01-02, 10:11:12, 2026-01-02 10:11:12.5, 2026-01-02 10:11:12.0, "
				+ "true, NEW, it's]", cells(page).toString());
		page = q("SELECT 'a<b>c' FROM Purchase p WHERE p.quantity < 2");
		assertEquals("[a&lt;b&gt;c]", cells(page).toString());
		// Text is HTML-escaped in cells and SQL; the SELECT constant is rendered first as :c0, so
		// the WHERE constant 2 becomes :c1.
		contains(page, "(t0.quantity &lt; :c1)");
		// 089 is rejected as an Integer, and month 13 as a Date.
		contains(q("SELECT p FROM Purchase p WHERE p.quantity = 089"), "Not a valid Integer: 089");
		contains(q("SELECT p FROM Purchase p WHERE p.placed = date '2026-13-01'"), "Not a valid Date: 2026-13-01");
	}

	@Test
	public void conditions() throws Exception {
		String[][] cases = {
				{ "p.quantity == 10 OR p.quantity = 40", "[3, 4]" },
				{ "p.quantity != 10 AND p.quantity <> 40 AND NOT p.quantity > 2", "[1, 2]" },
				{ "p.quantity < 5 OR p.quantity >= 40", "[1, 2, 3]" },
				{ "p.quantity <= 5 AND (p.status = Status 'PAID' OR p.status = Status 'NEW')", "[1, 5]" },
				{ "p.placed BETWEEN date '2026-02-01' AND date '2026-03-05'", "[2, 3, 4]" },
				{ "p.placed NOT BETWEEN date '2026-02-01' AND date '2026-03-05'", "[1, 5]" },
				{ "p.buyer.name LIKE '%o%'", "[3, 4, 5]" },
				{ "p.buyer.name NOT LIKE '%o%'", "[1, 2]" },
				{ "p.status IN (Status 'NEW', Status 'SHIPPED')", "[2, 3]" },
				{ "p.status NOT IN (Status 'PAID')", "[2, 3]" },
				{ "p.category IS NULL", "[5]" },
				{ "p.category IS NOT NULL AND p.buyer.category IS NULL", "[4]" },
				{ "p.amount * 2 > 100 + p.quantity MOD 3", "[3, 4, 5]" } };
		for (String[] c : cases) {
			// Each case runs with ORDER BY p, ids are read from the Purchase [n] links, and the
			// condition text is the failure message.
			Matcher m = Pattern.compile("Purchase \\[(\\d+)\\]").matcher(q("SELECT p FROM Purchase p WHERE " + c[0] + " ORDER BY p"));
			List<String> ids = new ArrayList<String>();
			while (m.find())
				ids.add(m.group(1));
			assertEquals(c[0], c[1], ids.toString());
		}
	}

	@Test
	public void parametersAreTypedByTheExpressionTheyMeet() throws Exception {
		String page = q("SELECT p FROM Purchase p WHERE p.amount > #a# AND p.placed BETWEEN #b# AND #c# "
				+ "AND #d# LIKE p.buyer.name AND p.quantity * #e# > #f# AND #g# = #g# AND p.buyer = #h#");
		Matcher m = Pattern.compile("<td>(\\w+)</td>\n<td>(\\w+)</td>").matcher(page);
		StringBuilder types = new StringBuilder();
		while (m.find())
			types.append(m.group(1)).append(":").append(m.group(2)).append(" ");
		// Each parameter takes the type of what it meets: a property, the other bound of BETWEEN,
		// or the other side of a comparison. #g#, compared only with itself, is Text.
		assertEquals("a:Decimal b:Date c:Date d:Text e:Integer f:Integer g:Text h:Party ", types.toString());
	}

	@Test
	public void compileErrorsPointAtTheWordAtFault() throws Exception {
		contains(q("SELECT p.name FROM example::crm::Persn p"), "Undefined symbol: example::crm::Persn",
				link("SELECT p.name FROM Person p"));
		contains(q("SELECT x.name FROM Party p"), "Undefined symbol: x");
		contains(q("SELECT \"p\".nam FROM Party \"p\""), link("SELECT \"p\".name FROM Party \"p\""));
		contains(q("SELECT p FROM Party p, p.purchses x"), link("SELECT p FROM Party p, p.purchases x"));
		// Offsets count characters from 0: "SELECT p" has 8, so offset 8 is its end, and in the
		// next query p follows ORDER at character 47.
		contains(q("SELECT p"), "Expected FROM at offset 8, found the end of the query.");
		contains(q("SELECT p FROM Party p WHERE p.name = 'x' ORDER p.name"), "Expected BY at offset 47, found p.");
		contains(q("SELECT p FROM Party p WHERE p.name = 'x"), "Unterminated quotes.");
		contains(q("SELECT p.purchases FROM Party p"), "purchases is multi-valued");
		contains(q("SELECT p FROM Party p UNION SELECT p FROM Person p"), "UNION is not supported.");
		contains(q("SELECT p:Person.birthDate FROM Party p"), "Downcasts (term:Class) are not supported.");
	}
}
