/*
 * Checks the links OQLServletURLs builds. The command is form-encoded into q, a nonzero hide mask
 * follows it, and the format f comes last: html by default for query(), left out when url() gets
 * null.
 */
package rs.sol.fastoql.oqlexplorer;

import static org.junit.Assert.assertEquals;

import org.junit.Test;

public class OQLServletURLsTest {
	private static final String SERVICE = "http://localhost:8080/oql";

	@Test
	public void linksHideNothingByDefault() {
		OQLServletURLs urls = new OQLServlet.URLs(SERVICE);
		assertEquals(SERVICE + "?q=HELP", urls.help());
		assertEquals(SERVICE + "?q=SHOW+42", urls.show(42));
		assertEquals(SERVICE + "?q=SHOW+CLASSES", urls.showClasses());
		assertEquals(SERVICE + "?q=DESC+example%3A%3Acrm%3A%3AParty", urls.desc("example::crm::Party"));
		assertEquals(SERVICE + "?q=SELECT+p%2C+p.name+FROM+Party+p+WHERE+p.name+%3D+%27%C5%A0%27&f=html",
				urls.query("SELECT p, p.name FROM Party p WHERE p.name = 'Š'"));
		assertEquals(SERVICE + "?q=SELECT+p+FROM+Party+p&f=xls", urls.query("SELECT p FROM Party p", OQLServletURLs.XLS));
		assertEquals(SERVICE + "?q=SELECT+p+FROM+Party+p", urls.url("SELECT p FROM Party p", null));
	}

	@Test
	public void aHideMaskComesBetweenCommandAndFormat() {
		// An anonymous subclass sets both flags, whose joint mask appears as hide=10, and borrows
		// the servlet's encoding.
		OQLServletURLs urls = new OQLServletURLs(SERVICE, OQLServletURLs.HIDE_BRANDING | OQLServletURLs.HIDE_SQL) {
			@Override
			protected String encode(String value) {
				return new OQLServlet.URLs(SERVICE).encode(value);
			}
		};
		assertEquals(SERVICE + "?q=HELP&hide=10", urls.help());
		assertEquals(SERVICE + "?q=SHOW+42&hide=10", urls.show(42));
		assertEquals(SERVICE + "?q=DESC+Party&hide=10", urls.desc("Party"));
		assertEquals(SERVICE + "?q=SELECT+p+FROM+Party+p&hide=10&f=html", urls.query("SELECT p FROM Party p"));
		assertEquals(SERVICE + "?q=SELECT+p+FROM+Party+p&hide=10", urls.url("SELECT p FROM Party p", null));
	}
}
