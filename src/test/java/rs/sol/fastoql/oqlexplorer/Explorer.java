/*
 * Test helper that starts the example explorer at most once per JVM, remembering it in a lazily
 * set static port, and sends GET requests to /oql. Every request must answer 200. Each page is
 * read as one string, and the check helpers name the part that is missing or unexpected.
 */
package rs.sol.fastoql.oqlexplorer;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

import java.net.HttpURLConnection;
import java.net.URL;
import java.net.URLEncoder;
import java.util.Scanner;

import org.eclipse.jetty.server.Server;
import org.eclipse.jetty.server.ServerConnector;

import example.ExampleLauncher;

/**
 * The example explorer, started once on a free port, and its pages over HTTP.
 */
class Explorer {
	private static int port;

	static int start() throws Exception {
		// Port 0 lets the server pick a free port; the port actually bound is read from the first
		// connector.
		Server server = ExampleLauncher.start(0);
		return ((ServerConnector) server.getConnectors()[0]).getLocalPort();
	}

	/**
	 * GET /oql?q=command with more parameters given as name, value, name, value...
	 */
	static String q(String command, String... parameters) throws Exception {
		return get(port(), "q", command, parameters);
	}

	static synchronized int port() throws Exception {
		// Zero means no server yet; synchronized stops concurrent callers from starting two.
		if (port == 0) port = start();
		return port;
	}

	static String get(int port, String name, String value, String... more) throws Exception {
		StringBuilder url = new StringBuilder().append("http://localhost:").append(port).append("/oql");
		// With a null name no query string is added and value is not encoded. The more array must
		// hold name and value pairs, since an odd count reads past its end.
		if (name != null) url.append("?").append(name).append("=").append(URLEncoder.encode(value, "UTF-8"));
		for (int i = 0; i < more.length; i += 2)
			url.append("&").append(more[i]).append("=").append(URLEncoder.encode(more[i + 1], "UTF-8"));
		HttpURLConnection connection = (HttpURLConnection) new URL(url.toString()).openConnection();
		assertEquals(200, connection.getResponseCode());
		// The \A delimiter makes the whole body one token; an empty body gives "".
		Scanner scanner = new Scanner(connection.getInputStream(), "UTF-8").useDelimiter("\\A");
		return scanner.hasNext() ? scanner.next() : "";
	}

	static void contains(String page, String... parts) {
		for (String part : parts)
			assertTrue(new StringBuilder().append("missing: ").append(part).append("\n").append(page).toString(),
					page.contains(part));
	}

	static void lacks(String page, String... parts) {
		for (String part : parts)
			assertFalse(new StringBuilder().append("unexpected: ").append(part).toString(), page.contains(part));
	}

	/**
	 * A link that runs the given command, as the page writes it.
	 */
	static String link(String command) throws Exception {
		// The hide value is left open, so the link matches whatever mask the page carries.
		return new StringBuilder().append("href=\"/oql?q=").append(URLEncoder.encode(command, "UTF-8")).append("&hide=")
				.toString();
	}
}
