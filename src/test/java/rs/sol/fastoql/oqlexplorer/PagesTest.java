/*
 * Checks the explorer's page frame: the prompt and form when no command is given, init parameters
 * set through system properties, HELP, and the hide mask, each bit of which removes one part of
 * the page.
 */
package rs.sol.fastoql.oqlexplorer;

import static rs.sol.fastoql.oqlexplorer.Explorer.contains;
import static rs.sol.fastoql.oqlexplorer.Explorer.lacks;
import static rs.sol.fastoql.oqlexplorer.Explorer.q;

import org.junit.Test;

public class PagesTest {
	private static final String BRANDING = "<div id=\"branding\">";
	private static final String FORM = "<textarea";

	@Test
	public void noCommandShowsThePromptAndTheForm() throws Exception {
		String page = Explorer.get(Explorer.port(), null, null);
		contains(page, "Please, enter a query (e.g. <a href=\"/oql?q=help&hide=0\">HELP</a>).",
				"<form method=\"GET\" action=\"/oql\">", FORM, BRANDING, "<style>", "<title>FastOQL Explorer</title>");
	}

	@Test
	public void initParametersSetTitleMethodAndStylesheet() throws Exception {
		// ExampleLauncher copies these properties into init parameters, so a separate server is
		// started. Clearing them in finally keeps later servers on the defaults.
		System.setProperty("title", "Shop model");
		System.setProperty("method", "POST");
		System.setProperty("stylesheet", "/shop.css");
		int port;
		try {
			port = Explorer.start();
		}
		finally {
			System.clearProperty("title");
			System.clearProperty("method");
			System.clearProperty("stylesheet");
		}
		String page = Explorer.get(port, null, null);
		contains(page, "<title>Shop model</title>", "<form method=\"POST\"",
				"<link href=\"/shop.css\" type=\"text/css\" rel=\"stylesheet\">");
		// A stylesheet link replaces the inline style block.
		lacks(page, "<style>");
	}

	@Test
	public void helpInAnyCaseListsTheCommandsAndTheSyntax() throws Exception {
		// Case, surrounding spaces and trailing semicolons are tolerated.
		String page = q(" hElP;; ");
		contains(page, "Available commands: ", "<dt>HELP</dt>", "SHOW CLASSES</a></dt>", "<dt>DESC <em>name</em></dt>",
				"<pre>SELECT [DISTINCT] expression", "[LIMIT size | LIMIT ALL]", "Integer: 42, 0x2A");
	}

	@Test
	public void eachHideFlagRemovesItsPartOnly() throws Exception {
		String query = "SELECT p FROM Purchase p";
		String[] parts = { FORM, BRANDING, "<p>Success. </p>", "<p>SQL:</p>", "<p>Query execution time: " };
		for (int flag = 0; flag < parts.length; flag++) {
			// Bit 1 << flag hides parts[flag] only, and the page's links carry the same mask.
			String page = q(query, "hide", String.valueOf(1 << flag));
			for (int other = 0; other < parts.length; other++) {
				if (other == flag) lacks(page, parts[other]);
				else contains(page, parts[other]);
			}
			contains(page, "&hide=" + (1 << flag) + "\"");
		}
		contains(q("SELECT p FROM Purchse p"), "Did you mean:");
		// Bit 32 hides the suggestions after a compile error.
		lacks(q("SELECT p FROM Purchse p", "hide", "32"), "Did you mean:");
		// 63 sets all six bits, yet the rows are still shown.
		String all = q(query, "hide", "63");
		lacks(all, parts);
		contains(all, "Result (5 rows)");
	}

	@Test
	public void hideThatIsNotANumberIsIgnored() throws Exception {
		// A mask that does not parse acts as 0, so links carry hide=0.
		contains(q("HELP", "hide", "all"), FORM, BRANDING, "Available commands: ", "&hide=0\"");
	}
}
