/*
 * Serves an HTML explorer that takes a typed command, dispatches it by its leading keyword and
 * renders the result as one HTML page holding a form that can be edited and resubmitted. HELP and
 * SHOW CLASSES render static help and the tree of mapped classes. DESC looks model elements up in
 * the repository and renders them through a visitor; SHOW loads one object through a Hibernate
 * session; anything else is compiled as an OQL query, turned into SQL, run and tabulated. Every
 * page is bracketed by renderPageStart and renderPageEnd, which open and close the form, and every
 * link leads back here through commandURI, carrying the hide bit mask that suppresses page
 * sections. A case-insensitive name index, built lazily and shared across requests, backs DESC
 * lookups and the 'Did you mean' suggestions shown after failed lookups or compile errors.
 */
package rs.sol.fastoql.oqlexplorer;

import java.io.IOException;
import java.io.PrintWriter;
import java.io.UnsupportedEncodingException;
import java.lang.reflect.InvocationTargetException;
import java.lang.reflect.Method;
import java.lang.reflect.UndeclaredThrowableException;
import java.net.URLEncoder;
import java.util.ArrayList;
import java.util.Collection;
import java.util.Collections;
import java.util.Comparator;
import java.util.HashMap;
import java.util.HashSet;
import java.util.Iterator;
import java.util.LinkedHashMap;
import java.util.LinkedList;
import java.util.List;
import java.util.Map;
import java.util.NavigableMap;
import java.util.Set;
import java.util.TreeMap;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

import javax.servlet.ServletConfig;
import javax.servlet.ServletException;
import javax.servlet.http.HttpServlet;
import javax.servlet.http.HttpServletRequest;
import javax.servlet.http.HttpServletResponse;

import org.apache.commons.lang.StringEscapeUtils;
import org.apache.log4j.Logger;
import org.hibernate.SQLQuery;
import org.hibernate.Session;
import org.hibernate.SessionFactory;
import org.hibernate.metadata.ClassMetadata;
import org.hibernate.metamodel.spi.MetamodelImplementor;

import rs.sol.fastoql.FastOQL;
import rs.sol.soloist.modelreader.ReflectionUtils;
import rs.sol.soloist.modelreader.Repository;
import rs.sol.soloist.server.builtindomains.builtindatatypes.Date;
import rs.sol.soloist.server.builtindomains.builtindatatypes.DateTime;
import rs.sol.soloist.server.builtindomains.builtindatatypes.Time;
import rs.sol.soloist.server.javaimpl.db.mapping.SOLoistDBMapper;
import rs.sol.soloist.server.javaimpl.oql.AmbiguousNameOQLException;
import rs.sol.soloist.server.javaimpl.oql.HopOQLException;
import rs.sol.soloist.server.javaimpl.oql.UndefinedOQLException;
import rs.sol.soloist.server.javaimpl.queries.BasicPrecompiledQuery;
import rs.sol.soloist.server.javaimpl.utils.JavaReflectionUtils;
import rs.sol.soloist.server.uml.concepts.FilterUtility;
import rs.sol.soloist.server.uml.concepts.IFilter;
import rs.sol.soloist.server.uml.concepts.TaggedValues;
import rs.sol.soloist.server.uml.concepts.reflection.IAssociation;
import rs.sol.soloist.server.uml.concepts.reflection.IClass;
import rs.sol.soloist.server.uml.concepts.reflection.IClassifier;
import rs.sol.soloist.server.uml.concepts.reflection.IDataType;
import rs.sol.soloist.server.uml.concepts.reflection.IEnumeration;
import rs.sol.soloist.server.uml.concepts.reflection.IEnumerationLiteral;
import rs.sol.soloist.server.uml.concepts.reflection.IMElement;
import rs.sol.soloist.server.uml.concepts.reflection.INamedElement;
import rs.sol.soloist.server.uml.concepts.reflection.INamespace;
import rs.sol.soloist.server.uml.concepts.reflection.IPackage;
import rs.sol.soloist.server.uml.concepts.reflection.IProperty;
import rs.sol.soloist.server.uml.concepts.reflection.IType;
import rs.sol.soloist.server.uml.concepts.reflection.Multiplicity;
import rs.sol.soloist.server.uml.concepts.runtime.IClassInstance;
import rs.sol.soloist.server.uml.concepts.runtime.IClassifierInstance;
import rs.sol.soloist.server.uml.queries.ITupleType;
import rs.sol.soloist.server.uml.queries.PrecompiledQuery;
import rs.sol.soloist.server.uml.queries.Queries;
import rs.sol.soloist.server.uml.queries.QueryDefinition;
import rs.sol.soloist.server.uml.queries.expressions.Parameter;
import rs.sol.soloist.server.uml.visitors.VisitorAdapter;

/**
 * OQLServlet - Parses and executes OQL queries on a Hibernate-mapped domain model.
 */
public class OQLServlet extends HttpServlet {
	private static final long serialVersionUID = 1L;

	/**
	 * Name of the servlet context attribute holding the Hibernate SessionFactory; every database
	 * access looks it up there per request, and init may replace this default.
	 */
	private String sessionFactoryAttrName = "HibernateSessionFactory";
	/**
	 * Written as-is into the form's method attribute by renderPageStart; GET and POST both end in
	 * doRequest, so this only changes how the browser sends the fields.
	 */
	private String method = "GET";
	private String title = "FastOQL Explorer";
	/**
	 * When null, renderPageStart inlines a default style block; otherwise it writes a link to this
	 * value as an external stylesheet.
	 */
	private String stylesheet = null;

	/**
	 * Default number of suggestions asked for by the short renderSuggestions overload; the loop
	 * checks the count before each round, and one round can add several entries, so a list may end
	 * slightly above it.
	 */
	private static final int SUGGESTIONS = 20;

	/**
	 * Each init parameter overrides its default only when present and not blank, so an empty or
	 * whitespace-only value keeps the built-in setting; the local variables shadow the fields they
	 * are copied into.
	 */
	@Override
	public void init(ServletConfig config) throws ServletException {
		String sessionFactoryAttrName;
		if ((sessionFactoryAttrName = config.getInitParameter("sessionFactoryAttrName")) != null && !sessionFactoryAttrName.trim().isEmpty())
			this.sessionFactoryAttrName = sessionFactoryAttrName;
		String method;
		if ((method = config.getInitParameter("method")) != null && !method.trim().isEmpty())
			this.method = method;
		String title;
		if ((title = config.getInitParameter("title")) != null && !title.trim().isEmpty())
			this.title = title;
		String stylesheet;
		if ((stylesheet = config.getInitParameter("stylesheet")) != null && !stylesheet.trim().isEmpty())
			this.stylesheet = stylesheet;
	}

	private static final Logger log = Logger.getLogger(OQLServlet.class);
	/**
	 * Request parameter names: q carries the command text, f the output format (html when absent),
	 * hide a bit mask of page sections to suppress.
	 */
	private static final String COMMAND = "q";
	private static final String FORMAT = "f";
	/**
	 * Used both as a request parameter and as the request attribute that hidden() and commandURI
	 * read.
	 */
	private static final String HIDE = "hide";
	private static final String HTML = "html";

	/**
	 * Maps each lower-cased unqualified name to every model element with that name in any letter
	 * case; a TreeMap, so renderSuggestions can walk the keys on both sides of a missing name.
	 * Built once on first use and then shared by all requests.
	 */
	private volatile NavigableMap<String, Collection<INamedElement>> caseInsensitiveIndex;
	/**
	 * Maps each lower-cased name to the original spellings that fold onto it, used when
	 * suggestions have no filter; assigned before caseInsensitiveIndex so that any thread seeing a
	 * non-null index also sees this map.
	 */
	private volatile Map<String, Set<String>> caseInsensitiveAliases;

	/**
	 * Gives OQLServletURLs UTF-8 form encoding through URLEncoder, which turns spaces into '+';
	 * every Java platform must support UTF-8, so the UnsupportedEncodingException branch cannot be
	 * reached and is rethrown unchecked.
	 */
	public static class URLs extends OQLServletURLs {
		public URLs(String serviceURL) {
			super(serviceURL);
		}

		@Override
		protected String encode(String string) {
			try {
				return URLEncoder.encode(string, "UTF-8");
			}
			catch (UnsupportedEncodingException e) {
				throw new IllegalStateException(e);
			}
		}
	}

	/**
	 * Returns the prompt shown above the command form, with a link that runs HELP; the link keeps
	 * the current hide mask because it is built by commandURI.
	 */
	private String globalHelp(HttpServletRequest request) throws UnsupportedEncodingException {
		return new StringBuilder()
				.append("Please, enter a query (e.g. <a href=\"")
				.append(commandURI(request, "help"))
				.append("\">HELP</a>).")
				.toString();
	}

	/**
	 * GET and POST are handled identically.
	 */
	@Override
	protected void doGet(HttpServletRequest req, HttpServletResponse resp)
			throws ServletException, IOException {
		doRequest(req, resp);
	}

	@Override
	protected void doPost(HttpServletRequest req, HttpServletResponse resp)
			throws ServletException, IOException {
		doRequest(req, resp);
	}

	/**
	 * Decodes the request as UTF-8, reads the hide mask, normalizes the command and dispatches on
	 * its leading keyword. Tests run in order: exact HELP, a desc prefix (which also covers
	 * describe), exact SHOW CLASSES before the general show prefix, and OQL for everything else;
	 * swapping the two show tests would send SHOW CLASSES to doShowObjects.
	 */
	protected void doRequest(HttpServletRequest request, HttpServletResponse response)
			throws IOException {
		// The request encoding must be set before the first getParameter call to take effect, so
		// this precedes reading q.
		request.setCharacterEncoding("UTF-8");
		response.setCharacterEncoding("UTF-8");
		String cmd = request.getParameter(COMMAND);
		// A missing f falls back to html before being passed on to doOQL.
		String fmt = request.getParameter(FORMAT);
		if (fmt == null)
			fmt = HTML;
		// A missing or non-numeric hide leaves the mask at 0, which shows every section.
		int hide = 0;
		try {
			String _hide = request.getParameter(HIDE);
			hide = (_hide != null) ? Integer.parseInt(_hide) : 0;
		}
		catch (Exception e) {
			log.warn(new StringBuilder().append("Could not parse hide parameter: ").append(hide).toString(), e);
		}
		finally {
			// Runs even after a parse failure, so the attribute is always present as an Integer
			// and every link built later appends a hide value, 0 included.
			request.setAttribute(HIDE, Integer.valueOf(hide));
		}
		// A null or blank command shows only the prompt and an empty form.
		if ((cmd == null) || (cmd.trim().length() == 0)) {
			renderPageStart(request, response);
			renderP(request, response, globalHelp(request));
			renderCommandForm(request, response, "");
			renderPageEnd(request, response);
		}
		else {
			// Trims characters up to and including space (control characters too) from both ends,
			// then trailing semicolons; whitespace before the semicolons is not trimmed again,
			// e.g. '  desc Person;; ' becomes 'desc Person' while 'desc Person ;' becomes 'desc
			// Person ' with one trailing space.
			int st = 0;
			int en = cmd.length();
			while ((st < en) && (cmd.charAt(st) <= ' '))
				st++;
			while ((st < en) && (cmd.charAt(en - 1) <= ' '))
				en--;
			while ((st < en) && (cmd.charAt(en - 1) == ';'))
				en--;
			cmd = cmd.substring(st, en);
			if (cmd.equalsIgnoreCase("help")) {
				doHelp(request, response, cmd);
			}
			else if (cmd.toLowerCase().startsWith("desc") || cmd.toLowerCase().startsWith("describe")) {
				// startsWith("desc") already matches describe and any other word beginning with
				// desc; doDescribe's regex then rejects words such as 'description' with its
				// syntax message.
				doDescribe(request, response, cmd);
			}
			else if (cmd.equalsIgnoreCase("show classes")) {
				doShowClasses(request, response, cmd);
			}
			else if (cmd.toLowerCase().startsWith("show")) {
				// Any other command starting with show, e.g. 'show pkg::Person 42', is an object
				// lookup.
				doShowObjects(request, response, cmd);
			}
			else {
				// Everything else, including text that is not a SELECT, goes to the OQL compiler,
				// whose error then becomes the page.
				doOQL(request, response, cmd, fmt);
			}
		}
	}

	/**
	 * Renders the prompt, the form prefilled with the command, and the syntax reference; the
	 * prompt uses renderPSuccess, so it disappears when the success-message bit is hidden.
	 */
	protected void doHelp(HttpServletRequest request, HttpServletResponse response, String cmd)
			throws IOException {
		renderPageStart(request, response);
		renderPSuccess(request, response, globalHelp(request));
		renderCommandForm(request, response, cmd);
		renderHelp(request, response);
		renderPageEnd(request, response);
	}

	/**
	 * Writes fixed HTML describing the command language; only the SHOW CLASSES entry is a link,
	 * built through commandURI so it keeps the hide mask. The text goes out raw, so angle brackets
	 * in it are already written as entities.
	 */
	private void renderHelp(HttpServletRequest request, HttpServletResponse response) throws IOException {
		PrintWriter out = response.getWriter();
		renderP(request, response, "Available commands: ");
		out.println("<dl>");
		out.println("<dt>HELP</dt>");
		out.println("<dd>Displays this text</dd>");
		out.println(new StringBuilder()
				.append("<dt><a href=\"")
				.append(commandURI(request, "SHOW CLASSES"))
				.append("\">SHOW CLASSES</a></dt>")
				.toString());
		out.println("<dd>Displays all classes in the model.</dd>");
		out.println("<dt>DESC <em>name</em></dt>");
		out.println("<dd>Displays description for model element(s) named <em>name</em>.</dd>");
		out.println("<dt>SHOW <em>class</em> <em>id</em></dt>");
		out.println("<dd>Shows properties of the objects of the given class with given IDs.</dd>");
		out.println("<dt>SELECT ... (OQL queries)</dt>");
		out.println("<dd>Executes given OQL query. Syntax:");
		out.println("<pre>SELECT [DISTINCT] expression [[AS] alias], expression [[AS] alias]...");
		out.println("FROM navigation [[AS] alias], navigation [[AS] alias]...");
		out.println("[WHERE condition]");
		out.println("[GROUP BY expression [[AS] alias], expression [[AS] alias]...]");
		out.println("[HAVING condition]");
		out.println("[UNION [DISTINCT | ALL] query]");
		out.println("[ORDER BY expression [ASC | DESC], expression [ASC | DESC]...]");
		out.println("[LIMIT size | LIMIT ALL]");
		out.println("[OFFSET offset]</pre>");
		out.println("Navigation terms: ");
		out.println("<ul><li>Class (identifiers may be quoted with \"\", e.g. \"from\")</li><li>term.property</li><li>term:DowncastClass.property</li></ul>");
		out.println("Expressions: ");
		out.println("<ul><li>* (in SELECT only)</li><li>term.* (in SELECT only)</li><li>term</li><li>term.property</li><li>constant</li><li>#parameter#</li><li>arithmetic operators: +, -, *, /, MOD</li><li>aggregate functions: MAX, MIN, SUM, AVG, COUNT, COUNT(*), COUNT(DISTINCT )</li></ul>");
		out.println("Conditions: ");
		out.println("<ul><li>equality and inequality: =, ==, !=, &lt;&gt;</li><li>comparison: &lt;, &lt;=, &gt;, &gt;=, BETWEEN ... AND ...</li><li>LIKE 'pattern', LIKE #param#</li><li>IN (constant, constant...)</li><li>IS NULL</li><li>boolean operators: AND, OR, NOT</li></ul>");
		out.println("Constants (type qualifier may be omitted if type can be infered from context): ");
		out.println("<ul><li>Text: 'text'</li><li>Boolean: true, false</li><li>Integer: 42, 0x2A, x'2A' (hex), 052 (octal), 0b101010, b'101010' (binary)</li><li>Decimal: 42.0, decimal '42.0', currency '42.0'</li><li>Real: 42.0, 6.022E+23, real '42.0'</li><li>Date: date 'yyyy-MM-dd'</li><li>Time: time 'HH:mm:ss.SSS'</li><li>DateTime: datetime 'yyyy-MM-dd HH:mm:ss.SSS', timestamp 'yyyy-MM-dd HH:mm:ss.SSS'</li><li>Enumerations: enum 'value' (e.g. CaseKind 'AUTHORITATIVE')</li></ul>");
		out.println("</dd>");
		out.println("</dl>");
	}

	/**
	 * Lists root classes that have a database table, sorted by unqualified name, and renders the
	 * hierarchy below them; classes without a table are filtered out at every level, not only at
	 * the root.
	 */
	protected void doShowClasses(HttpServletRequest request, HttpServletResponse response, String cmd)
			throws IOException {
		List<IClass> classes = Repository.getRepository().getRootClasses();
		FilterUtility.filterList(classes, new IFilter[] { classesInDatabase() });
		Collections.sort(classes, byUQName());

		renderPageStart(request, response);
		renderPSuccess(request, response, globalHelp(request));
		renderCommandForm(request, response, cmd);
		renderP(request, response, "Class hierarchy:");
		renderClassesRecursive(request, response, classes);
		renderPageEnd(request, response);
	}

	/**
	 * Builds a link back to this servlet's request URI with the command as q, UTF-8 form-encoded,
	 * and appends the current hide mask when the attribute is set. Example: command 'desc Person'
	 * with mask 3 on /explorer gives /explorer?q=desc+Person&hide=3.
	 */
	private String commandURI(HttpServletRequest request, String string)
			throws UnsupportedEncodingException {
		String uri = new StringBuilder()
				.append(request.getRequestURI())
				.append("?")
				.append(COMMAND)
				.append("=")
				.append(URLEncoder.encode(string, "UTF-8"))
				.toString();
		if (request.getAttribute(HIDE) != null) {
			uri = new StringBuilder()
					.append(uri)
					.append("&")
					.append(HIDE)
					.append("=")
					.append(URLEncoder.encode(String.valueOf(request.getAttribute(HIDE)), "UTF-8"))
					.toString();
		}
		return uri;
	}

	/**
	 * Renders a link that runs DESC on the element's fully qualified name, with that name,
	 * escaped, as the tooltip and the unqualified name as the text; null renders as (null), and
	 * abstract classes are shown in italics.
	 */
	private String aDescribe(HttpServletRequest request, INamedElement el)
			throws UnsupportedEncodingException {
		if (el == null) {
			return "(null)";
		}
		StringBuilder sb = new StringBuilder();
		sb.append(new StringBuilder()
				.append("<a href=\"")
				.append(commandURI(request, new StringBuilder().append("desc ").append(el.getFQName()).toString()))
				.append("\" ")
				.append("title=\"")
				.append(StringEscapeUtils.escapeXml(el.getFQName()))
				.append("\">")
				.toString());
		if ((el instanceof IClass) && ((IClass) el).isAbstract()) {
			sb.append("<em>");
			sb.append(el.getUQName());
			sb.append("</em>");
		}
		else {
			sb.append(el.getUQName());
		}
		sb.append("</a>");
		return sb.toString();
	}

	/**
	 * Same link for a bare name string, used when a suggestion does not resolve to exactly one
	 * element; DESC on that name then lists every element carrying it.
	 */
	private String aDescribe(HttpServletRequest request, String name)
			throws UnsupportedEncodingException {
		if (name == null) {
			return "(null)";
		}
		StringBuilder sb = new StringBuilder();
		sb.append(new StringBuilder()
				.append("<a href=\"")
				.append(commandURI(request, new StringBuilder().append("desc ").append(name).toString()))
				.append("\" ")
				.append("title=\"")
				.append(StringEscapeUtils.escapeXml(name))
				.append("\">")
				.toString());
		sb.append(name);
		sb.append("</a>");
		return sb.toString();
	}

	/**
	 * Renders links that run SHOW for the values of class-typed cells and slots, each labelled
	 * 'UQName [id]'. A single Hibernate entity is first wrapped in a one-element list, so entities
	 * and collections share the loop that reads each identifier through the session factory's
	 * metadata for the declared type; any other non-collection value is printed as the id itself.
	 */
	private String aObject(HttpServletRequest request, Object instance, IClassifier type)
			throws UnsupportedEncodingException {
		if (instance == null) {
			return "(null)";
		}
		String ret = "";
		SessionFactory sessionFactory = (SessionFactory) request.getServletContext().getAttribute(
				this.sessionFactoryAttrName);

		// A value counts as an entity only when its runtime class name is a key of the metamodel's
		// entity persisters; any value whose class name is not registered, such as a plain id,
		// skips this wrapping.
		ClassMetadata entityMetadata = (ClassMetadata) ((MetamodelImplementor) sessionFactory.getMetamodel()).entityPersisters().get(instance.getClass().getName());
		if (null != entityMetadata) {
			Object temp = instance;
			instance = new ArrayList<Object>();
			((Collection) instance).add(temp);
		}
		if (instance instanceof Collection) {
			Iterator iter = ((Collection) instance).iterator();
			while (iter.hasNext()) {
				Object o = iter.next();
				Object id = null;
				try {
					// The identifier is read through the declared model type turned into a Java
					// class name, e.g. pkg::Person becomes pkg.Person, not through the element's
					// runtime class; any lookup or metadata failure aborts rendering with
					// WrappedException.
					String javaFqType = type.getFQName().replace("::", ".");
					Class c = Class.forName(javaFqType);
					ClassMetadata hbnMeta = sessionFactory.getClassMetadata(c);
					id = hbnMeta.getIdentifier(o);
				} catch (Exception e) {
					throw new WrappedException(new StringBuilder().append("Cannot find mapped class of object: ").append(o).toString());
				}
				// Each element gets its own link followed by a line break.
				ret += new StringBuilder()
						.append("<a href=\"")
						.append(commandURI(request, new StringBuilder().append("show ").append(type.getFQName()).append(" ").append(id)
								.toString()))
						.append("\" ")
						.append("title=\"Instance of ")
						.append(StringEscapeUtils.escapeXml(type.getFQName()))
						.append("\">").append(type.getUQName()).append(" [").append(id).append("]")
						.append("</a>")
						.append("<br />")
						.toString();

			}
			return ret;
		}
		
		// A non-collection value is taken to be an identifier already, so it is placed both in the
		// SHOW command and in the label.
		ret = new StringBuilder()
			.append("<a href=\"")
			.append(commandURI(request, new StringBuilder().append("show ").append(type.getFQName()).append(" ").append(instance).toString()))
			.append("\" ")
			.append("title=\"")
			.append("Instance of ")
			.append(StringEscapeUtils.escapeXml(type.getFQName()))
			.append("\">").append(type.getUQName()).append(" [").append(instance).append("]")
			.append("</a>")
			.toString();
		
		return ret;
	}

	/**
	 * Link that runs the given OQL text; the full query is the escaped tooltip and the caption,
	 * written unescaped, is the visible text.
	 */
	private String aOQL(HttpServletRequest request, String oql, String caption)
			throws UnsupportedEncodingException {
		return new StringBuilder()
				.append("<a href=\"")
				.append(commandURI(request, oql))
				.append("\" ")
				.append("title=\"")
				.append(StringEscapeUtils.escapeXml(oql))
				.append("\">")
				.append(caption)
				.append("</a>")
				.toString();
	}

	/**
	 * Resolves the name first as a fully qualified name through the repository, then, failing
	 * that, as an unqualified name in the case-insensitive index, so 'desc person' also finds
	 * elements named Person. Matches are sorted by byDescRelevance and each is rendered in its own
	 * box by the DescribeElement visitor; no match shows nearby names as suggestions, and a
	 * keyword with no name after it shows the syntax message.
	 */
	protected void doDescribe(HttpServletRequest request, HttpServletResponse response, String cmd)
			throws IOException {
		// Case-insensitive and needs at least one whitespace character after the keyword; group 1
		// is the rest of the command, e.g. 'DESCRIBE pkg::Person' yields 'pkg::Person'.
		Pattern regex = Pattern.compile("^(?:desc|describe)\\s+(.+)\\s*$",
				Pattern.CASE_INSENSITIVE);
		Matcher m = regex.matcher(cmd);
		String name = null;
		if (m.matches()) {
			name = m.group(1);
			Collection<INamedElement> elements = null;
			if (name != null) {
				INamedElement element = Repository.getRepository().getModelElement(name);
				if (element != null) {
					elements = Collections.singletonList(element);
				}
				else {
					elements = getElementsByUQName(name);
				}
			}
			// Covers both a null from the index, meaning no such key, and an empty collection.
			if ((elements == null) || (elements.isEmpty())) {
				renderPageStart(request, response);
				renderPError(request, response,
						new StringBuilder().append("No elements named ").append(StringEscapeUtils.escapeHtml(name)).append(" have been found.").toString());
				renderCommandForm(request, response, cmd);
				// These suggestions use no filter and no first-letter restriction, and each entry
				// links to DESC.
				renderSuggestions(request, response, name, null, false, new DescSuggestionFormatter(request));
				renderPageEnd(request, response);
			}
			else {
				// Copied because the singleton list cannot be sorted and the index collections are
				// shared by all requests; Collections.sort is stable, so equally ranked elements
				// keep their index order.
				List<INamedElement> sortedElements = new ArrayList<INamedElement>(elements);
				Collections.sort(sortedElements, byDescRelevance());
				elements = sortedElements;
				renderPageStart(request, response);
				if (name != null) {
					renderPSuccess(request, response,
							new StringBuilder().append("Found ").append(elements.size()).append(" element(s) named ").append(StringEscapeUtils.escapeHtml(name))
									.append(".").toString());
				}
				renderCommandForm(request, response, cmd);
				// One visitor instance renders every match; el.accept dispatches to the visit
				// method for that element's kind.
				DescribeElement renderElement = new DescribeElement(request, response);
				PrintWriter out = response.getWriter();
				for (INamedElement el : elements) {
					out.println("<div class=\"desc\">");
					el.accept(renderElement);
					out.println("</div>");
				}
				renderPageEnd(request, response);
			}
		}
		else {
			renderPageStart(request, response);
			renderPError(request, response, "Describe what? Syntax is: DESC name");
			renderCommandForm(request, response, cmd);
			renderPageEnd(request, response);
		}
	}

	/**
	 * Orders kinds as classes, then properties, data types, associations and packages, with any
	 * other element last. Each test checks instanceof on both sides and returns at the first
	 * difference, e.g. a property against a class gives compare(false, true) = 1 at the first
	 * test, placing the class first.
	 */
	private Comparator<INamedElement> byDescRelevance() {
		return new Comparator<INamedElement>() {
			@Override
			public int compare(INamedElement o1, INamedElement o2) {
				int x;
				if ((x = compare((o1 instanceof IClass), (o2 instanceof IClass))) != 0) return x;
				if ((x = compare((o1 instanceof IProperty), (o2 instanceof IProperty))) != 0) return x;
				if ((x = compare((o1 instanceof IDataType), (o2 instanceof IDataType))) != 0) return x;
				if ((x = compare((o1 instanceof IAssociation), (o2 instanceof IAssociation))) != 0) return x;
				if ((x = compare((o1 instanceof IPackage), (o2 instanceof IPackage))) != 0) return x;
				return 0;
			}

			// Maps (true, false) to -1 and (false, true) to 1, so the element that has the kind
			// sorts first; equal flags give 0 and the next test decides.
			private int compare(boolean first, boolean second) {
				if (first && !second) return -1;
				else if (!first && second) return 1;
				else return 0;
			}
		};
	}

	/**
	 * Looks up the lower-cased name; returns null for a null name or an unknown key, and otherwise
	 * the index's shared collection, which callers must not modify.
	 */
	private Collection<INamedElement> getElementsByUQName(String name) {
		if (name == null) return null;
		return getCaseInsensitiveIndexbyUQName().get(name.toLowerCase());
	}

	/**
	 * Builds the index and the alias map once with double-checked locking: the volatile field is
	 * tested outside and again inside the lock, so concurrent first requests build it only once.
	 * Names the repository gains after the first build are not added to this copy.
	 */
	private NavigableMap<String, Collection<INamedElement>> getCaseInsensitiveIndexbyUQName() {
		if (this.caseInsensitiveIndex == null)
			synchronized (this) {
				if (this.caseInsensitiveIndex == null) {
					Map<String, Collection<INamedElement>> caseSensitiveIndex = Repository.getRepository().getElementsByUQName();
					NavigableMap<String, Collection<INamedElement>> caseInsensitiveIndex = new TreeMap<String, Collection<INamedElement>>();
					Map<String, Set<String>> caseInsensitiveAliases = new HashMap<String, Set<String>>();
					// Names that differ only in case fold onto one key, e.g. 'Person' and 'person'
					// both land on 'person'. The first spelling's collection is stored as it is; a
					// later one produces a fresh merged list, so the repository's own collections
					// are not altered, and a null incoming collection keeps the existing entry.
					for (Map.Entry<String, Collection<INamedElement>> e : caseSensitiveIndex.entrySet()) {
						String uqName = e.getKey();
						Collection<INamedElement> incomingCollection = e.getValue();
						String lcName = uqName.toLowerCase();
						Collection<INamedElement> existingCollection = caseInsensitiveIndex.get(lcName);
						if (existingCollection == null) {
							caseInsensitiveIndex.put(lcName, incomingCollection);
						}
						else if (incomingCollection == null) {
							caseInsensitiveIndex.put(lcName, existingCollection);
						}
						else {
							Collection<INamedElement> mergedCollection = new ArrayList<INamedElement>(existingCollection.size() + incomingCollection.size());
							mergedCollection.addAll(existingCollection);
							mergedCollection.addAll(incomingCollection);
							caseInsensitiveIndex.put(lcName, mergedCollection);
						}
						// Aliases start as an immutable singleton and are copied into a HashSet
						// when a second spelling arrives, so a stored set is never changed in
						// place.
						Set<String> aliases = caseInsensitiveAliases.get(lcName);
						if (aliases == null) {
							aliases = Collections.singleton(uqName);
							caseInsensitiveAliases.put(lcName, aliases);
						}
						else {
							aliases = new HashSet<String>(aliases);
							aliases.add(uqName);
							caseInsensitiveAliases.put(lcName, aliases);
						}
					}
					// Aliases are published before the index: by the volatile write order, a
					// reader that sees the index also sees the aliases, which renderSuggestions
					// reads without locking.
					this.caseInsensitiveAliases = caseInsensitiveAliases;
					this.caseInsensitiveIndex = caseInsensitiveIndex;
				}
			}
		return this.caseInsensitiveIndex;
	}

	/**
	 * Expects exactly three whitespace-separated words, 'show <class> <id>', with a numeric id.
	 * The class is found by unqualified name when it has no '::', taking the first match, or by
	 * full name otherwise; the object is loaded in its own transaction only to test that it
	 * exists, and renderObject loads it again to show its slots. Each failure renders its own
	 * error and form.
	 */
	protected void doShowObjects(HttpServletRequest request, HttpServletResponse response, String cmd)
			throws IOException {
		// Splitting on runs of whitespace gives e.g. ['show', 'Person', '42']; a single trailing
		// space adds no empty word, since split drops trailing empty strings.
		String[] split = cmd.split("\\s+");
		long id = -1;
		String cls = null;
		boolean found;
		IClass type = null;
		SessionFactory sessionFactory = null;
		Session session = null;
		Exception error = null;

		if (split.length != 3) {
			renderPageStart(request, response);
			renderPError(request, response, "Show what? Syntax is: SHOW CLASSES or SHOW OBJECT class id");
			renderCommandForm(request, response, cmd);
			renderPageEnd(request, response);
		}
		else {
			cls = split[1];
			try {
				// Long.parseLong rejects ids such as '42a' or '0x2A', which ends the request with
				// a parse error before any database access.
				id = Long.parseLong(split[2]);
			}
			catch (NumberFormatException e) {
				renderPageStart(request, response);
				renderPError(request, response, new StringBuilder().append("Cannot parse ids in ").append(StringEscapeUtils.escapeHtml(cmd)).toString());
				renderP(request, response, globalHelp(request));
				renderCommandForm(request, response, cmd);
				renderPageEnd(request, response);
				return;
			}

			found = false;

			try {
				Repository repos = Repository.getRepository();
				// 'Person'.split('::') has one part, so it is looked up by unqualified name;
				// 'pkg::Person' has two and goes to findClassByName.
				if (cls.split("::").length < 2) {
					Collection<INamedElement> finds = repos.findElementsByUQName(cls);			
					if (finds.size() >= 1) {
						type = (IClass) finds.iterator().next();
					}
				} else {
					type = Repository.getRepository().findClassByName(cls);
				}
				sessionFactory = (SessionFactory) request.getServletContext().getAttribute(sessionFactoryAttrName);
				session = sessionFactory.getCurrentSession();
				session.beginTransaction();
				// The model's '::' separators become Java package dots to load the mapped class,
				// e.g. pkg::Person becomes pkg.Person.
				String javaFQName = type.getFQName().replace("::", ".");
				Class<?> clazz = Class.forName(javaFQName);
				Object object = session.get(clazz, id);
				found = (object != null);
			}
			catch (Exception e) {
				log.info(e);
				error = e;
			}
			finally {
				// Commits whenever a session was obtained, so a failed lookup still ends the
				// transaction begun above.
				if (session != null) session.getTransaction().commit();
			}

			renderPageStart(request, response);
			// The error branches are tried in order: any exception other than a
			// NullPointerException is shown as it is; otherwise a missing factory, then an
			// unresolved class, and only then the plain 'no object' message.
			if (!found) {
				// a missing session factory or class fails as a NullPointerException, and is told below
				if ((error != null) && !(error instanceof NullPointerException)) {
					renderPError(request, response, StringEscapeUtils.escapeHtml(error.toString()));
				}
				else if (sessionFactory == null) {
					renderPError(request, response, new StringBuilder()
							.append("Hibernate session factory does not exist as servlet context attribute with name ")
							.append(sessionFactoryAttrName).append(".").toString());
				}
				else if (type == null) {
					renderPError(request, response, new StringBuilder().append("Undefined symbol: ").append(StringEscapeUtils.escapeHtml(cls)).toString());
				}
				else {
					renderPError(request, response, new StringBuilder().append("There is no object with id = ").append(id).toString());
				}
				renderCommandForm(request, response, cmd);
			}
			else {
				renderPSuccess(request, response, "Object found.");
				renderCommandForm(request, response, cmd);
				// Passes on the parsed id and the resolved type; renderObject opens a transaction
				// of its own.
				renderObject(request, response, id, type);
			}
			renderPageEnd(request, response);
		}
	}

	/**
	 * Runs in timed stages: compile the OQL text to a QueryDefinition, bind request parameters,
	 * then generate SQL inside a transaction and list the rows. A compile failure stops with
	 * suggestions; missing or unparsable parameters stop before the database with the parameter
	 * table shown; an execution failure renders the error, the parameter table, any SQL already
	 * generated and the timings measured.
	 */
	protected void doOQL(HttpServletRequest request, HttpServletResponse response, String oql,
			String format) throws IOException {
		QueryDefinition qd = null;

		long timeOQL2QD = -1;

		// Stopwatch.start and stop bracket each stage; a stage that never ran leaves its time at
		// -1, which the rendering below uses to omit that line.
		try {
			Stopwatch.start();
			qd = Queries.getOQLCompilerImpl().compileToQueryDefinition(oql);
		}
		catch (Exception e) {
			// Compile errors render the message and, for three exception kinds, a 'Did you mean'
			// list whose links rewrite the failing span of the query.
			log.info("OQL compile error: ", e);
			renderPageStart(request, response);
			renderPError(request, response, StringEscapeUtils.escapeHtml(e.getMessage()));
			renderCommandForm(request, response, oql);
			// Unknown symbol: candidates are classes with a database table whose lower-cased name
			// starts with the same letter, e.g. 'Persn' offers nearby names beginning with p.
			if (e instanceof UndefinedOQLException) {
				UndefinedOQLException ue = (UndefinedOQLException) e;
				renderSuggestions(request, response, ue.getName(), classesInDatabase(), true,
						new ReplaceSuggestionFormatter(request, oql, ue.getLeft(), ue.getRight()));
			}
			else if (e instanceof HopOQLException) {
				// Bad property hop: candidates are properties accepted by propertiesOf for the
				// term's type, any first letter allowed; when that type is not a class the filter
				// is null and plain names are listed.
				HopOQLException h = (HopOQLException) e;
				String name = h.getProperty();
				IType context = h.getTerm().getType();
				renderSuggestions(request, response, name, propertiesOf(context), false,
						new ReplaceSuggestionFormatter(request, oql, h.getLeft(), h.getRight()));
			}
			else if (e instanceof AmbiguousNameOQLException) {
				// Ambiguous name: the alternatives come from the exception itself, not from the
				// index.
				AmbiguousNameOQLException ana = (AmbiguousNameOQLException) e;
				List<?> alternatives = ana.getAlternatives();
				renderSuggestions(request, response, alternatives,
						new ReplaceSuggestionFormatter(request, oql, ana.getLeft(), ana.getRight()));
			}
			renderPageEnd(request, response);
			return;
		}
		finally {
			// Runs on both paths, so the stopwatch is stopped even when compilation failed.
			timeOQL2QD = Stopwatch.stop();
		}

		// Each OQL parameter is read from the request parameter of the same name, e.g. a parameter
		// named minAge from the field minAge; absence marks it unresolved, and a parse failure
		// records its message under that name, in visiting order thanks to the LinkedHashMap.
		Map<String, Parameter> params = Parameter.getParameters(qd);
		Set<Parameter> unresolvedParams = new HashSet<Parameter>();
		Map<String, String> paramErrors = new LinkedHashMap<String, String>();
		for (Parameter param : params.values()) {
			String paramValueAsString = request.getParameter(param.getName());
			if (paramValueAsString == null) {
				unresolvedParams.add(param);
				continue;
			}
			try {
				qd.setParameterValues(param.getName(), getParameterValue(param, paramValueAsString));
			}
			catch (Exception e) {
				log.info(
						new StringBuilder().append("Parameter (").append(param).append(") parse error: ").toString(),
						e);
				paramErrors.put(param.getName(), e.getMessage());
			}
		}

		List result = null;
		PrecompiledQuery pq = null;
		String sql = null;

		long timeQD2SQL = -1;
		long timeExecute = -1;

		try {
			// The database is touched only when every parameter was supplied and parsed; otherwise
			// result stays null and the page asks for values.
			if (unresolvedParams.isEmpty() && paramErrors.isEmpty()) {
				SessionFactory sessionFactory = (SessionFactory) request.getServletContext().getAttribute(
						sessionFactoryAttrName);
				// A missing factory is reported through the same error path as execution failures.
				if (sessionFactory == null) {
					throw new Exception(new StringBuilder()
							.append("Hibernate session factory does not exist as servlet context attribute with name ")
							.append(sessionFactoryAttrName)
							.append(".")
							.toString());
				}
				Session session = sessionFactory.getCurrentSession();
				try {
					// This stopwatch covers SQL generation only; a second one is started before
					// reading the SQL text and listing rows, so timeExecute measures those two
					// steps.
					Stopwatch.start();
					session.beginTransaction();
					SQLQuery s = FastOQL.createSQLQuery(qd, session);
					timeQD2SQL = Stopwatch.stop();
					Stopwatch.start();
					sql = s.getQueryString();
					result = s.list();
					session.getTransaction().commit();
				}
				catch (Exception e) {
					// Any failure rolls back and rethrows to the outer handler, whose page still
					// shows the SQL when it had already been read.
					session.getTransaction().rollback();
					throw e;
				}
				finally {
					timeExecute = Stopwatch.stop();
				}
			}
		}
		catch (Exception e) {
			log.info("Query execution error: ", e);
			renderPageStart(request, response);
			renderPError(request, response, StringEscapeUtils.escapeHtml(e.getMessage()));
			renderCommandForm(request, response, oql);
			renderQueryParameterTable(request, response, qd, params, unresolvedParams, paramErrors);
			// sql is set only once generation succeeded, so a failure while listing still shows
			// the generated statement.
			if (sql != null) renderSQL(request, response, sql, pq, qd);
			if (!hidden(request, OQLServletURLs.HIDE_TIMING)) {
				if (timeOQL2QD >= 0)
					renderP(
							request,
							response,
							new StringBuilder().append("OQL to QueryDefinition time: ").append(timeOQL2QD).append(" ms").toString());
				if (timeQD2SQL >= 0)
					renderP(
							request,
							response,
							new StringBuilder().append("QueryDefinition to SQL time: ").append(timeQD2SQL).append(" ms").toString());
			}
			renderPageEnd(request, response);
			return;
		}

		renderPageStart(request, response);
		// A null result here means parameters were missing or invalid, since execution errors
		// returned above.
		if (result != null) {
			renderPSuccess(request, response, "Success. ");
		}
		else {
			renderP(request, response, "Please, provide parameter values.");
		}

		renderCommandForm(request, response, oql);
		renderQueryParameterTable(request, response, qd, params, unresolvedParams, paramErrors);
		if (result != null) renderQueryResult(request, response, qd, result);
		if (sql != null) renderSQL(request, response, sql, pq, qd);
		if (!hidden(request, OQLServletURLs.HIDE_TIMING)) {
			if (timeOQL2QD >= 0)
				renderP(
						request,
						response,
						new StringBuilder().append("OQL to QueryDefinition time: ").append(timeOQL2QD).append(" ms").toString());
			if (timeQD2SQL >= 0)
				renderP(
						request,
						response,
						new StringBuilder().append("QueryDefinition to SQL time: ").append(timeQD2SQL).append(" ms").toString());
			if (timeExecute >= 0)
				renderP(
						request,
						response,
						new StringBuilder().append("Query execution time: ").append(timeExecute).append(" ms").toString());
		}
		renderPageEnd(request, response);
	}

	/**
	 * Skipped when the SQL bit is hidden. The parameter mapping table appears only for a
	 * BasicPrecompiledQuery with a non-empty mapping, listing SQL positions 1 up to the mapping's
	 * size with each bound parameter's OQL name, type link and current value.
	 */
	private void renderSQL(HttpServletRequest request, HttpServletResponse response, String sql,
			PrecompiledQuery pq, QueryDefinition qd) throws IOException, UnsupportedEncodingException {
		if (hidden(request, OQLServletURLs.HIDE_SQL)) return;
		renderP(request, response, "SQL:");
		renderPre(request, response, sql);
		if ((pq instanceof BasicPrecompiledQuery)
				&& (!((BasicPrecompiledQuery) pq).getParameterMapping().isEmpty())) {
			renderP(request, response, "Parameter mapping: ");
			Map<Integer, Parameter> sqlParams = ((BasicPrecompiledQuery) pq).getParameterMapping();
			PrintWriter out = response.getWriter();
			out.println("<table>");
			out.println("<thead><tr><th>SQL index</th><th>OQL name</th><th>OQL type</th><th>OQL value</th></tr></thead>");
			out.println("<tbody>");
			for (int i = 1; i <= sqlParams.size(); i++) {
				Parameter p = sqlParams.get(Integer.valueOf(i));
				out.print("<tr>");
				out.print("<td>");
				out.print(i);
				out.print("</td>");
				out.print("<td>");
				out.print(p.getName());
				out.print("</td>");
				out.print("<td>");
				out.print(aDescribe(request, p.getType()));
				out.print("</td>");
				out.print("<td>");
				out.print(value(request, qd.getParameterValues(p.getName()), null));
				out.print("</td>");
				out.print("</tr>");
			}
			out.println("</tbody>");
			out.println("</table>");
		}
	}

	/**
	 * Accepts a property when cls.conformsTo the class that owns it, limiting suggestions to
	 * properties of the failing term's class; any non-class context yields null, which
	 * renderSuggestions treats as no filter.
	 */
	private IFilter<INamedElement> propertiesOf(IType context) {
		if (context instanceof IClass) {
			final IClass cls = (IClass) context;
			return new IFilter<INamedElement>() {
				public boolean accept(INamedElement obj) {
					if ((obj instanceof IProperty) && (cls.conformsTo(((IProperty) obj).getUMLClass()))) return true;
					else return false;
				}
			};
		}
		else {
			return null;
		}
	}

	/**
	 * Turns one request string into a single-element value collection for setParameterValues.
	 * Multi-valued parameters are refused; an enumeration literal may carry its enumeration's
	 * qualified or unqualified name as a prefix, which is stripped, e.g. 'pkg::Color::RED' and
	 * 'Color::RED' both become 'RED'. The remaining text goes to the static fromString(String) of
	 * the Java class mapped from the type's qualified name.
	 */
	private Collection<? extends IClassifierInstance> getParameterValue(Parameter param, String literal)
			throws Exception {
		if (param.getMultiplicity().isMultiValued()) throw new IllegalArgumentException(
				"Multi-valued parameters not supported yet.");
		IClassifier type = (IClassifier) param.getType();
		if (type instanceof IEnumeration) {
			String enumName = new StringBuilder().append(type.getFQName()).append("::").toString();
			if (literal.startsWith(enumName))
				literal = literal.substring(enumName.length());
			else {
				enumName = new StringBuilder().append(type.getUQName()).append("::").toString();
				if (literal.startsWith(enumName)) literal = literal.substring(enumName.length());
			}
		}
		else if (type instanceof IClass) {
			IClassInstance val = null;
			return Collections.singleton(val);
		}
		try {
			Class<?> cls = Class.forName(JavaReflectionUtils.javaClassNameForUMLClassName(type.getFQName()));
			Method fromString = JavaReflectionUtils.findMethodOfClass(cls, "fromString", new Class[] { String.class });
			IClassifierInstance val = (IClassifierInstance) fromString.invoke(null, literal);
			return Collections.singleton(val);
		}
		catch (InvocationTargetException ite) {
			// Reflection wraps fromString's own exception; the cause is rethrown unwrapped so its
			// message reaches the parameter table, with Exceptions and Errors passed through and
			// any other Throwable wrapped as unchecked.
			try {
				throw ite.getCause();
			}
			catch (Exception e) {
				throw e;
			}
			catch (Error e) {
				throw e;
			}
			catch (Throwable e) {
				throw new UndeclaredThrowableException(e);
			}
		}
	}

	/**
	 * Writes everything up to and including the opening form tag, so every page must end with
	 * renderPageEnd to close it; every input written in between, parameter fields included, is
	 * submitted along with q. The script binds Ctrl+Enter in the element with id q, the textarea
	 * from renderCommandForm, to submit the form.
	 */
	private void renderPageStart(HttpServletRequest request, HttpServletResponse response)
			throws IOException {
		PrintWriter out = response.getWriter();
		response.setContentType("text/html");
		out.println("<!DOCTYPE html PUBLIC \"-//W3C//DTD HTML 4.01 Transitional//EN\" \"http://www.w3.org/TR/html4/loose.dtd\">");
		out.println("<html>");
		out.println("<head>");
		out.println("<meta http-equiv=\"Content-Type\" content=\"text/html; charset=UTF-8\">");
		out.println(new StringBuilder().append("<title>").append(title).append("</title>").toString());
		// Without a configured stylesheet the default rules are inlined; with one, only a link to
		// it is written.
		if (this.stylesheet == null) {
			out.println("<style>");
			out.println("\t.error { color: red; }");
			out.println("\t.doc { margin-left: 2em; }");
			out.println("\t.desc { margin-bottom: 2em; border: 1px solid gray; padding: 0.5em 2em; position: relative; }");
			out.println("\t.shortcuts { position: absolute; width: auto; top:0; right: 0; margin: 0 0em; padding: 0.5em; background-color: #F8F8F8; border: 1px solid gray; border-width: 0 0 1px 1px; }");
			out.println("\t.shortcuts p { margin: 0; }");
			out.println("\t.shortcuts ul { margin: 0; padding: 0; }");
			out.println("\t.shortcuts li { margin: 0.25em 0.5em; padding: 0; list-style: none; }");
			out.println("\tul.suggestions li { list-style: none; }");
			out.println("\ttable { border: 1px solid gray; border-collapse: collapse; width: auto; }");
			out.println("\ttd, th { border: 1px solid gray; padding: 2px 4px; } ");
			out.println("\tth { text-align: center; } ");
			out.println("\ttd { text-align: left; } ");
			out.println("\t.members_table td { text-align: left; } ");
			out.println("\t.members_table td.value { text-align: left; } ");
			out.println("\tli ul { border: solid #ccc; border-width: 0 0 1px 1px; padding-left: 1em; margin-bottom: 0.5em; } ");
			out.println("\tli { list-style-position: outside; margin-left: 0.5em;  } ");
			out.println("\tdl {margin-left: 2em; }");
			out.println("\tdl dd { margin-bottom: 0.5em;}");
			out.println("   #branding { background-color: #FEB325; color: white; ");
			out.println("\t\tposition: absolute; right: 0;  top: 0; width: auto; z-index: 100;");
			out.println("\t\ttext-align: center; font-weight: bold; ");
			out.println("\t\tpadding: 1em 2em; border: 1px solid gray; margin: 2px; border-radius: 6px; }");
			out.println("\t#branding p { margin: 0; }");
			out.println("\t#branding #product { font-size: 16px;  margin-bottom: 0.5em; }");
			out.println("\t#branding #copyright { font-size: 10px;  }");
			out.println("\t#branding #link a { font-size: 10px; color: white; }");
			out.println("</style>");
		}
		else {
			out.println(new StringBuilder()
					.append("<link href=\"")
					.append(this.stylesheet)
					.append("\" type=\"text/css\" rel=\"stylesheet\">")
					.toString());
		}
		out.println("<script>");
		out.println("function on_ctrl_enter(e) {");
		out.println("\tif(e.ctrlKey && e.keyCode == 13) {");
		out.println("\t\te.preventDefault();");
		out.println("\t\te.stopPropagation();");
		out.println("\t\tvar form = e.target.form;");
		out.println("\t\tif( form && (!form.onsubmit || form.onsubmit.call( form ) != false) ) {");
		out.println("\t\t\tform.submit();");
		out.println("\t\t}");
		out.println("\t}");
		out.println("}");
		out.println();
		out.println("function install_ctrl_enter() {");
		out.println("\tdocument.getElementById('q').addEventListener('keypress', on_ctrl_enter, true);");
		out.println("}");
		out.println("</script>");
		out.println("</head>");
		out.println("<body onload=\"install_ctrl_enter();\">");
		// The branding block is written unless its hide bit is set.
		if (!hidden(request, OQLServletURLs.HIDE_BRANDING)) {
			out.println("<div id=\"branding\"><p id=\"product\">FastOQL&trade; Explorer</p><p id=\"copyright\">Copyright &copy; 2013 by Acme Corp</p><p id=\"link\"><a href=\"http://vendor.example\">vendor.example</a></p></div>");
		}
		// The form submits back to the same request URI with the configured method.
		out.println(new StringBuilder().append("<form method=\"").append(this.method).append("\" action=\"")
				.append(request.getRequestURI()).append("\">").toString());
	}

	/**
	 * Closes the form, body and html opened by renderPageStart.
	 */
	private void renderPageEnd(HttpServletRequest request, HttpServletResponse response)
			throws IOException {
		PrintWriter out = response.getWriter();
		out.println("</form>");
		out.println("</body>");
		out.println("</html>");
	}

	/**
	 * Same as renderP, but dropped when the success-message bit is hidden.
	 */
	private void renderPSuccess(HttpServletRequest request, HttpServletResponse response, String string)
			throws IOException {
		if (!hidden(request, OQLServletURLs.HIDE_SUCCESS_MESSAGE)) renderP(request, response, string);
	}

	/**
	 * Writes the text unescaped, so callers escape user or exception text first, as doDescribe and
	 * doOQL do.
	 */
	private void renderP(HttpServletRequest request, HttpServletResponse response, String string)
			throws IOException {
		PrintWriter out = response.getWriter();
		out.print("<p>");
		out.print(string);
		out.println("</p>");
	}

	/**
	 * Unlike renderP this escapes its text, so raw SQL can be shown as it is.
	 */
	private void renderPre(HttpServletRequest request, HttpServletResponse response, String string)
			throws IOException {
		PrintWriter out = response.getWriter();
		out.print("<pre>");
		out.print(StringEscapeUtils.escapeHtml(string));
		out.println("</pre>");
	}

	private void renderP(HttpServletRequest request, HttpServletResponse response, String htmlClass,
			String string) throws IOException {
		PrintWriter out = response.getWriter();
		out.print(new StringBuilder().append("<p class=\"").append(htmlClass).append("\">").toString());
		out.print(string);
		out.println("</p>");
	}

	/**
	 * Marks the paragraph with the error class, which the default style colours red.
	 */
	private void renderPError(HttpServletRequest request, HttpServletResponse response, String string)
			throws IOException {
		renderP(request, response, "error", string);
	}

	/**
	 * The textarea keeps the command, HTML-escaped, so the page can be edited and resubmitted;
	 * hiding this section also removes the submit button.
	 */
	private void renderCommandForm(HttpServletRequest request, HttpServletResponse response, String command)
			throws IOException {
		if (hidden(request, OQLServletURLs.HIDE_COMMAND_FORM)) return;
		PrintWriter out = response.getWriter();
		out.print("<textarea rows=\"10\" cols=\"120\" id=\"q\" name=\"q\">");
		out.print(StringEscapeUtils.escapeHtml(command));
		out.println("</textarea>");
		renderP(request, response, "<input type=\"submit\" value=\"Execute\" />");
	}

	/**
	 * Reads the mask stored by doRequest; anything other than an Integer attribute counts as 0.
	 */
	private int hide(HttpServletRequest request) {
		Object hide = request.getAttribute(HIDE);
		return (hide instanceof Integer) ? ((Integer) hide).intValue() : 0;
	}

	/**
	 * A section is hidden only when all bits of its mask are set, e.g. hide = 5 (binary 101) hides
	 * mask 4 but not mask 2, and not mask 6, since 5 & 6 = 4.
	 */
	private boolean hidden(HttpServletRequest request, int mask) {
		int hide = hide(request);
		if ((hide & mask) == mask) return true;
		else return false;
	}

	/**
	 * Renders one row per OQL parameter with its name, type and a text input named after it, so a
	 * resubmit sends the typed values as request parameters of those names. Unresolved parameters
	 * get an empty input and the others echo the submitted text, escaped; the Message column
	 * appears only when some parameter failed to parse, and only the failing rows fill it.
	 */
	private void renderQueryParameterTable(HttpServletRequest request, HttpServletResponse response,
			QueryDefinition qd, Map<String, Parameter> params, Set<Parameter> unresolvedParams,
			Map<String, String> paramErrors) throws IOException {
		if (params.isEmpty()) return;
		PrintWriter out = response.getWriter();
		out.print("<p>Parameters:</p>");
		out.println("<table class=\"params_table\">");
		out.println("<thead><tr>");
		out.println("<th>Name</th>");
		out.println("<th>Type</th>");
		out.println("<th>Value</th>");
		if (!paramErrors.isEmpty()) out.println("<th>Message</th>");
		out.println("</tr></thead>");
		out.println("<tbody>");
		for (Map.Entry<String, Parameter> e : params.entrySet()) {
			out.println("<tr>");
			String paramName = e.getKey();
			Parameter param = e.getValue();
			String paramValue;
			if (unresolvedParams.contains(param))
				paramValue = "";
			else
				paramValue = StringEscapeUtils.escapeXml(request.getParameter(paramName));
			out.println(new StringBuilder().append("<td>").append(paramName).append("</td>").toString());
			out.println(new StringBuilder().append("<td>").append(param.getType().getUQName()).append("</td>")
					.toString());
			out.println(new StringBuilder()
					.append("<td><input type=\"text\" id=\"").append(paramName)
					.append("\" name=\"").append(paramName)
					.append("\" value=\"").append(paramValue)
					.append("\" /></td>")
					.toString());
			String error;
			if ((!paramErrors.isEmpty()) && ((error = paramErrors.get(paramName)) != null)) out
					.println(new StringBuilder().append("<td>").append(StringEscapeUtils.escapeHtml(error)).append("</td>").toString());
			out.println("</tr>");
		}
		out.println("</tbody>");
		out.println("</table>");
	}

	/**
	 * Builds one header per result column, taking names from the query definition and falling back
	 * to '_<index>: <type>', e.g. '_1: Integer' for an unnamed second column. Rows of a
	 * single-column result arrive as bare values and are wrapped into one-element arrays; rows of
	 * wider results are used directly as arrays. Each cell goes through value(), which turns
	 * class-typed values into links.
	 */
	private void renderQueryResult(HttpServletRequest request, HttpServletResponse response,
			QueryDefinition qd, List result) throws IOException {
		ITupleType resultType = qd.getResultType();
		int columnCount = resultType.getColumnCount();
		PrintWriter out = response.getWriter();
		out.print(new StringBuilder().append("<p>Result (").append(result.size()).append(" rows):</p>").toString());
		out.println("<table class=\"result_table\">");
		List<String> projectionNames = new ArrayList<String>(columnCount);
		Map<Integer, String> columnNames = qd.getColumnNames();
		for (int col = 0; col < columnCount; col++) {
			String name = columnNames.get(Integer.valueOf(col));
			if (name == null) {
				name = new StringBuilder().append("_").append(col)
						.append(": ").append(resultType.getTypeAt(col).getUQName()).toString();
			}
			projectionNames.add(name);
		}
		out.println("<thead><tr>");
		for (String p : projectionNames) {
			out.println(new StringBuilder().append("<th>").append(p).append("</th>").toString());
		}
		out.println("</tr></thead>");
		List<Object[]> homogenizedList = new ArrayList<Object[]>();
		if (columnCount < 2) {
			for (Object o : result)
				homogenizedList.add(new Object[] { o });
		}
		else {
			homogenizedList = result;
		}
		out.println("<tbody>");
		for (Object[] t : homogenizedList) {
			out.println("<tr>");
			for (int col = 0; col < columnCount; col++) {
				out.print("<td>");
				out.print(value(request, t[col], (IClassifier) resultType.getTypeAt(col)));
				out.print("</td>");
			}
			out.println("</tr>");
		}
		out.println("</tbody>");
		out.println("</table>");
	}

	/**
	 * Case-sensitive String order, so 'Zebra' sorts before 'apple'.
	 */
	private Comparator<INamedElement> byUQName() {
		return new Comparator<INamedElement>() {
			public int compare(INamedElement o1, INamedElement o2) {
				return o1.getUQName().compareTo(o2.getUQName());
			}
		};
	}

	/**
	 * Keeps only classes for which the DB mapper has a table; each filter instance fetches the
	 * mapper once, when it is created.
	 */
	private IFilter<INamedElement> classesInDatabase() {
		return new IFilter<INamedElement>() {
			private SOLoistDBMapper mapper = SOLoistDBMapper.getInstance();

			public boolean accept(INamedElement obj) {
				if ((obj instanceof IClass) && (this.mapper.getClassTable((IClass) obj) != null))
					return true;
				else return false;
			}
		};
	}

	/**
	 * Nests one unordered list per level: each class is a DESC link followed by its direct
	 * children, filtered to mapped classes, sorted by name and rendered one level deeper.
	 */
	private void renderClassesRecursive(HttpServletRequest request, HttpServletResponse response,
			List<? extends IClassifier> classes) throws IOException {
		PrintWriter out = response.getWriter();
		out.println("<ul>");
		for (IClassifier cls : classes) {
			out.print("<li>");
			out.println(aDescribe(request, cls));
			List<IClassifier> children = cls.getDirectChildren();
			if (children.size() > 0) {
				FilterUtility.filterList(children, new IFilter[] { classesInDatabase() });
				Collections.sort(children, byUQName());
				renderClassesRecursive(request, response, children);
			}
			out.print("</li>");
		}
		out.println("</ul>");
	}

	/**
	 * Renders the documentation, writing nothing in its place when there is none.
	 */
	private void renderDocumentation(HttpServletRequest request, HttpServletResponse response, IMElement el)
			throws IOException {
		renderDocumentation(request, response, el, "");
	}

	/**
	 * Turns newlines into <br/> and writes the rest unescaped in a doc paragraph; when the element
	 * has no documentation the noDoc text is written instead.
	 */
	private void renderDocumentation(HttpServletRequest request, HttpServletResponse response, IMElement el,
			String noDoc) throws IOException {
		String documentation = TaggedValues.getDocumentation(el);
		renderP(request,
				response,
				"doc",
				(documentation != null) ? documentation.replaceAll("\\n", "<br/>") : noDoc);
	}

	/**
	 * Visitor that renders one model element inside a DESC box, picking the layout by element
	 * kind. Overriding methods cannot add checked exceptions, so each visit method wraps them in
	 * WrappedException and lets RuntimeExceptions pass unchanged.
	 */
	private class DescribeElement extends VisitorAdapter {

		private final HttpServletRequest request;
		private final HttpServletResponse response;

		public DescribeElement(HttpServletRequest request, HttpServletResponse response) {
			this.request = request;
			this.response = response;
		}

		/**
		 * Adds fixed format or range notes when the data type is one of the built-in Date, Time,
		 * DateTime or Integer classifiers, compared by identity.
		 */
		@Override
		public void visitDataType(IDataType dt) {
			try {
				renderP(this.request, this.response, new StringBuilder().append("Data type: ").append(dt.getFQName()).toString());
				renderDocumentation(this.request, this.response, dt);
				//Add additional information (formats, etc.) for builtin data types
				if (dt == Date.CLASSIFIER) {
					renderP(this.request, this.response, "Format: yyyy-MM-dd");
				} else if (dt == Time.CLASSIFIER) {
					renderP(this.request, this.response, "Format (24h): HH:mm:ss");
					renderP(this.request, this.response, "Format (24h, withmilliseconds): HH:mm:ss.SSS");
				} else if (dt == DateTime.CLASSIFIER) {
					renderP(this.request, this.response, "Format (24h): yyyy-MM-dd HH:mm:ss");
					renderP(this.request, this.response, "Format (24h, with milliseconds): yyyy-MM-dd HH:mm:ss.SSS");
				} else if (dt == rs.sol.soloist.server.builtindomains.builtindatatypes.Integer.CLASSIFIER) {
					renderP(this.request, this.response, "Range: -2147483648 to 2147483647");
				} 
			}
			catch (RuntimeException e) {
				throw e;
			}
			catch (Exception e) {
				throw new WrappedException(e);
			}
		}

		/**
		 * Lists the enumeration's members in a two-column table of DESC links and their
		 * documentation.
		 */
		@Override
		public void visitEnumeration(IEnumeration en) {
			try {
				renderP(this.request, this.response, new StringBuilder().append("Enumeration: ").append(en.getFQName()).toString());
				renderDocumentation(this.request, this.response, en);
				renderNamesAndDocumentation(this.request, this.response, en.getMembers(), "members_table", "Value",
						"Description");
			}
			catch (RuntimeException e) {
				throw e;
			}
			catch (Exception e) {
				throw new WrappedException(e);
			}
		}

		/**
		 * Links back to the enumeration that owns the literal.
		 */
		@Override
		public void visitEnumerationLiteral(IEnumerationLiteral val) {
			try {
				renderP(this.request, this.response, new StringBuilder().append("Enumeration value: ").append(val.getFQName()).toString());
				renderDocumentation(this.request, this.response, val);
				renderP(this.request, this.response,
						new StringBuilder().append("Enumeration: ").append(aDescribe(this.request, val.getEnumeration()))
								.toString());
			}
			catch (RuntimeException e) {
				throw e;
			}
			catch (Exception e) {
				throw new WrappedException(e);
			}
		}

		/**
		 * Renders a package link, documentation, the ancestor chain, mapped subclasses, properties
		 * grouped by owning class, and example queries. The ancestor list is filled by walking
		 * parents and adding each to the front, so it runs from the root down to this class;
		 * iterating it backwards prints this class's own properties first, then inherited ones
		 * nearest first, e.g. Student, then Person, then Party for Student extends Person extends
		 * Party.
		 */
		@Override
		public void visitClass(IClass cls) {
			try {
				renderP(this.request, this.response,
						new StringBuilder().append("Class ").append(cls.getUQName()).append(" in package ")
								.append(aDescribe(this.request, cls.getOwningPackage())).toString());
				renderDocumentation(this.request, this.response, cls, "(no documentation)");

				renderP(this.request, this.response, "Hierarchy: ");
				LinkedList<IClass> ancestors = new LinkedList<IClass>();
				for (IClass a = cls; a != null; a = (IClass) ReflectionUtils.getParent(a)) {
					ancestors.addFirst(a);
				}
				renderAncestors(this.request, this.response, ancestors);

				// Subclasses are filtered to mapped classes and sorted by name before being joined
				// with commas.
				List<IClassifier> children = cls.getDirectChildren();
				if (children.size() > 0) {
					StringBuilder sb = new StringBuilder();
					sb.append("Subclasses: ");
					FilterUtility.filterList(children, new IFilter[] { classesInDatabase() });
					Collections.sort(children, byUQName());
					String prefix = "";
					for (IClassifier child : children) {
						sb.append(prefix).append(aDescribe(this.request, child));
						prefix = ", ";
					}
					renderP(this.request, this.response, sb.toString());
				}

				Iterator<IClass> ait = ancestors.descendingIterator();
				if (ait.hasNext()) {
					IClass a = ait.next();
					renderP(this.request, this.response,
							new StringBuilder().append("Properties (owned by ").append(a.getFQName()).append("): ").toString());
					renderOwnedProperties(this.request, this.response, a);
				}
				while (ait.hasNext()) {
					IClass a = ait.next();
					renderP(this.request, this.response,
							new StringBuilder().append("Properties (inherited from ").append(a.getFQName()).append("): ")
									.toString());
					renderOwnedProperties(this.request, this.response, a);
				}

				// Example-query links come last; with the default style they sit in the top-right
				// corner of the box.
				renderShortcuts(this.request, this.response, cls);
			}
			catch (RuntimeException e) {
				throw e;
			}
			catch (Exception e) {
				throw new WrappedException(e);
			}
		}

		/**
		 * An unnamed association is labelled by its owning package plus '::(unnamed)'; its member
		 * ends are listed with an owner column.
		 */
		@Override
		public void visitAssociation(IAssociation assoc) {
			try {
				if ((assoc.getUQName() != null) && (!assoc.getUQName().isEmpty())) {
					renderP(this.request, this.response, new StringBuilder().append("Association: ").append(assoc.getFQName()).toString());
				}
				else {
					renderP(this.request, this.response,
							new StringBuilder().append("Association: ").append(assoc.getOwningPackage()).append("::(unnamed)")
									.toString());
				}
				renderDocumentation(this.request, this.response, assoc);
				renderPropertyTable(this.request, this.response, assoc.getMemberEnds(), true);
			}
			catch (RuntimeException e) {
				throw e;
			}
			catch (Exception e) {
				throw new WrappedException(e);
			}
		}

		/**
		 * Shows the attribute as a one-row property table, then the classifier that features it.
		 */
		@Override
		public void visitAttribute(IProperty attr) {
			try {
				renderP(this.request, this.response, new StringBuilder().append("Attribute: ").append(attr.getFQName()).toString());
				renderPropertyTable(this.request, this.response, Collections.singleton(attr), false);
				renderP(this.request, this.response,
						new StringBuilder().append("Owned by: ").append(aDescribe(this.request, attr.getFeaturingClassifier()))
								.toString());
			}
			catch (RuntimeException e) {
				throw e;
			}
			catch (Exception e) {
				throw new WrappedException(e);
			}
		}

		/**
		 * Adds links to the class owning the end and to its association, using the package label
		 * when the association is unnamed.
		 */
		@Override
		public void visitAssociationEnd(IProperty assocEnd) {
			try {
				renderP(this.request, this.response, new StringBuilder().append("Association end: ").append(assocEnd.getFQName())
						.toString());
				renderPropertyTable(this.request, this.response, Collections.singleton(assocEnd), false);
				renderP(this.request, this.response,
						new StringBuilder().append("Owned by: ").append(aDescribe(this.request, assocEnd.getUMLClass()))
								.toString());
				IAssociation assoc = assocEnd.getAssociation();
				if ((assoc.getUQName() != null) && (!assoc.getUQName().isEmpty())) {
					renderP(this.request, this.response,
							new StringBuilder().append("Association: ").append(aDescribe(this.request, assoc)).toString());
				}
				else {
					renderP(this.request, this.response,
							new StringBuilder().append("Association: ").append(assoc.getOwningPackage()).append("::(unnamed)")
									.toString());
				}
			}
			catch (RuntimeException e) {
				throw e;
			}
			catch (Exception e) {
				throw new WrappedException(e);
			}
		}

		/**
		 * Splits owned elements into subpackages and types (classes and data types), each sorted
		 * by name, and prints the package chain from the outermost package down to this one.
		 */
		@Override
		public void visitPackage(IPackage pck) {
			try {
				renderP(this.request, this.response, new StringBuilder().append("Package: ").append(pck.getFQName()).toString());
				renderDocumentation(this.request, this.response, pck, "(no documentation)");
				LinkedList<IPackage> ancestors = new LinkedList<IPackage>();
				for (IPackage a = pck; a != null; a = a.getOwningPackage()) {
					ancestors.addFirst(a);
				}

				List<IMElement> ownedElements = pck.getOwnedElements();
				List<IPackage> subPackages = FilterUtility.<IPackage> copyAndfilterList(ownedElements,
						new IFilter[] { new IFilter<IMElement>() {
							public boolean accept(IMElement obj) {
								return obj instanceof IPackage;
							}
						} });
				Collections.sort(subPackages, byUQName());
				List<IPackage> classes = FilterUtility.<IPackage> copyAndfilterList(ownedElements,
						new IFilter[] { new IFilter<IMElement>() {
							public boolean accept(IMElement obj) {
								if ((obj instanceof IClass) || (obj instanceof IDataType)) return true;
								else return false;
							}
						} });
				Collections.sort(classes, byUQName());

				renderP(this.request, this.response, "Hierarchy:");
				renderAncestors(this.request, this.response, ancestors);
				if (!subPackages.isEmpty()) {
					renderP(this.request, this.response, "Subpackages: ");
					renderNamesAndDocumentation(this.request, this.response, subPackages, "members_table", "Package",
							"Description");
				}
				if (!classes.isEmpty()) {
					renderP(this.request, this.response, "Types: ");
					renderNamesAndDocumentation(this.request, this.response, classes, "members_table", "Type",
							"Description");
				}
			}
			catch (RuntimeException e) {
				throw e;
			}
			catch (Exception e) {
				throw new WrappedException(e);
			}
		}

		/**
		 * Prints the element's toString as a paragraph, unescaped.
		 */
		@Override
		public void visitMElement(IMElement el) {
			try {
				renderP(this.request, this.response, el.toString());
			}
			catch (RuntimeException e) {
				throw e;
			}
			catch (Exception e) {
				throw new WrappedException(e);
			}
		}
	}

	/**
	 * Builds two example queries using the lower-cased first letter of the class name as alias,
	 * e.g. Person gives 'SELECT p FROM pkg::Person p'. The first link uses the fully qualified
	 * name; the second selects every single-valued property explicitly, e.g. 'SELECT p, p.name,
	 * p.age FROM Person p', while its caption shows the shorter 'p.*' form.
	 */
	private void renderShortcuts(HttpServletRequest request, HttpServletResponse response, IClass cls)
			throws IOException {
		PrintWriter out = response.getWriter();
		String uqName = cls.getUQName();
		char c = Character.toLowerCase(uqName.charAt(0));
		String selectAllInstancesOQL = new StringBuilder().append("SELECT ").append(c)
				.append("\nFROM ").append(cls.getFQName()).append(" ").append(c).toString();
		String selectAllInstancesCaption = new StringBuilder().append("SELECT ").append(c)
				.append("\nFROM ").append(cls.getUQName()).append(" ").append(c).toString();
		String selectAllInstancesWithPropertiesCaption = new StringBuilder().append("SELECT ").append(c)
				.append(", ").append(c).append(".*")
				.append("\nFROM ").append(cls.getUQName()).append(" ").append(c).toString();
		StringBuilder sb = new StringBuilder();
		sb.append("SELECT ").append(c);
		for (IProperty p : cls.getAllProperties()) {
			if (p.isSingleValued()) {
				sb.append(", ").append(c).append(".").append(p.getUQName());
			}
		}
		sb.append("\nFROM ").append(cls.getUQName()).append(" ").append(c);
		String selectAllInstancesWithPropertiesOQL = sb.toString();
		out.println("<div class=\"shortcuts\">");
		out.println("<p>Example queries:</p>");
		out.println("<ul>");
		out.print("<li>");
		out.print(aOQL(request, selectAllInstancesOQL, selectAllInstancesCaption));
		out.print("</li>");
		out.print("<li>");
		out.print(aOQL(request, selectAllInstancesWithPropertiesOQL, selectAllInstancesWithPropertiesCaption));
		out.print("</li>");
		out.println("</ul>");
		out.println("</div>");
	}

	/**
	 * Own properties only, sorted by name on a copy so the class's list is left untouched.
	 */
	private void renderOwnedProperties(HttpServletRequest request, HttpServletResponse response, IClass cls)
			throws IOException {
		List<IProperty> properties = new ArrayList<IProperty>(cls.getOwnedProperties());
		Collections.sort(properties, byUQName());
		renderPropertyTable(request, response, properties, false);
	}

	/**
	 * Writes '(none)' instead of a table for an empty collection. Each row has an optional owner
	 * link, the name, a type link, the multiplicity in brackets, flags such as '{ordered,unique}'
	 * or '{unique}', and a description that begins with the opposite end's link when the property
	 * is an association end whose opposite is navigable, followed by unescaped documentation.
	 */
	private void renderPropertyTable(HttpServletRequest request, HttpServletResponse response,
			Collection<IProperty> properties, boolean withOwnerClass) throws IOException {
		PrintWriter out = response.getWriter();
		if (properties.isEmpty()) {
			out.println("(none)");
			return;
		}
		out.println("<table class=\"members_table\">");
		out.println("<thead><tr>");
		if (withOwnerClass) out.println("<th>Owner</th>");
		out.println("<th>Name</th>");
		out.println("<th colspan=\"3\">Type</th>");
		out.println("<th>Description</th>");
		out.println("</tr></thead>");
		out.println("<tbody>");
		for (IProperty p : properties) {
			String owner = aDescribe(request, p.getUMLClass());
			String type = aDescribe(request, p.getType());
			String multiplicity = new StringBuilder().append("[").append(Multiplicity.toString(p)).append("]")
					.toString();
			StringBuilder ordering = new StringBuilder();
			if (p.isOrdered() || p.isUnique()) {
				String prefix = "{";
				if (p.isOrdered()) {
					ordering.append(prefix).append("ordered");
					prefix = ",";
				}
				if (p.isUnique()) {
					ordering.append(prefix).append("unique");
					prefix = ",";
				}
				ordering.append("}");
			}
			StringBuilder desc = new StringBuilder();
			if (p.isAssociationEnd() && p.getOpposite().isNavigable()) {
				desc.append("Opposite end: ").append(aDescribe(request, p.getOpposite())).append("<br/>");
			}
			String doc = TaggedValues.getDocumentation(p);
			if (doc != null) {
				desc.append(doc);
			}
			out.println("<tr>");
			if (withOwnerClass) {
				out.print("<td>");
				out.print(owner);
				out.println("</td>");
			}
			out.print("<td>");
			out.print(p.getUQName());
			out.println("</td>");
			out.print("<td>");
			out.print(type);
			out.println("</td>");
			out.print("<td>");
			out.print(multiplicity);
			out.println("</td>");
			out.print("<td>");
			out.print(ordering);
			out.println("</td>");
			out.print("<td>");
			out.print(desc);
			out.println("</td>");
			out.println("</tr>");
		}
		out.println("</tbody>");
		out.println("</table>");
	}

	/**
	 * Opens one nested list level per element and then closes them all, so three ancestors render
	 * as a three-deep indented chain with the last element innermost.
	 */
	private void renderAncestors(HttpServletRequest request, HttpServletResponse response,
			List<? extends INamedElement> ancestors) throws IOException, UnsupportedEncodingException {
		PrintWriter out = response.getWriter();
		for (INamedElement a : ancestors) {
			out.println(new StringBuilder().append("<ul><li>").append(aDescribe(request, a)).toString());
		}
		for (int i = 0; i < ancestors.size(); i++) {
			out.println("</li></ul>");
		}
	}

	/**
	 * Two-column table of DESC links and raw documentation, with an empty cell when an element has
	 * none.
	 */
	private void renderNamesAndDocumentation(HttpServletRequest request, HttpServletResponse response,
			List<? extends INamedElement> list, String htmlClass, String nameHeader, String documentationHeader)
			throws IOException {
		PrintWriter out = response.getWriter();
		out.println(new StringBuilder().append("<table class=\"").append(htmlClass).append("\">").toString());
		out.println("<thead><tr>");
		out.println(new StringBuilder().append("<th>").append(nameHeader).append("</th>").toString());
		out.println(new StringBuilder().append("<th>").append(documentationHeader).append("</th>").toString());
		out.println("</tr></thead>");
		out.print("<tbody>");
		for (INamedElement member : list) {
			out.print("<tr>");
			out.print("<td>");
			out.print(aDescribe(request, member));
			out.print("</td>");
			String documentation = TaggedValues.getDocumentation(member);
			if (documentation == null) {
				documentation = "";
			}
			out.print("<td>");
			out.print(documentation);
			out.print("</td>");
			out.print("</tr>");
		}
		out.println("</tbody>");
		out.println("</table>");
	}

	/**
	 * Re-reads the object by id in a new transaction and prints its slots in one table, with a
	 * header row and body per ancestor class from the root down, skipping classes that own no
	 * properties. Values come from Hibernate ClassMetadata.getPropertyValue by each property's
	 * unqualified name; a NullPointerException from that read drops the row instead of failing the
	 * page. The transaction is committed in the finally block, and also before rethrowing when the
	 * Java class cannot be loaded.
	 */
	private void renderObject(HttpServletRequest request, HttpServletResponse response, long id,
			IClass type) throws IOException {
		renderP(
				request,
				response,
				new StringBuilder().append("Instance of ").append(aDescribe(request, type)).append(", with id = ")
						.append(id).toString());
		renderP(request, response, "Slot values: ");
		LinkedList<IClass> ancestors = new LinkedList<IClass>();
		for (IClass a = type; a != null; a = (IClass) ReflectionUtils.getParent(a)) {
			ancestors.addFirst(a);
		}
		SessionFactory sessionFactory = (SessionFactory) request.getServletContext().getAttribute(sessionFactoryAttrName);
		Session session = sessionFactory.getCurrentSession();
		session.beginTransaction();

		Class<?> clazz = null;
		try {
			String javaFQName = type.getFQName().replace("::", ".");
			clazz = Class.forName(javaFQName);
		}
		catch (Exception e) {
			session.getTransaction().commit();
			throw new WrappedException(e);
		}

		try {
			Object object = session.get(clazz, id);

			PrintWriter out = response.getWriter();
			out.println("<table class=\"members_table\">");
			for (IClass a : ancestors) {
				List<IProperty> properties = new ArrayList<IProperty>(a.getOwnedProperties());
				Collections.sort(properties, byUQName());
				if (properties.isEmpty()) continue;
				out.println("<thead><tr>");
				out.println(new StringBuilder().append("<th>").append(aDescribe(request, a)).append("::</th>")
						.toString());
				out.println("<th>Value</th>");
				out.println("<th colspan=\"3\">Type</th>");
				out.println("<th>Description</th>");
				out.println("</tr></thead>");
				out.println("<tbody>");
				for (IProperty p : properties) {
					String name = aDescribe(request, p);
					Object val = null;
					try {
						ClassMetadata meta = sessionFactory.getClassMetadata(clazz);
						val = meta.getPropertyValue(object, p.getUQName());
					}
					catch (NullPointerException e) {
						continue;
					}
					// Class-typed slots become SHOW links through aObject; other values become
					// escaped text.
					String value = value(request, val, (IClassifier) p.getType());
					String t = aDescribe(request, p.getType());
					String multiplicity = new StringBuilder().append("[").append(Multiplicity.toString(p)).append("]")
							.toString();
					StringBuilder ordering = new StringBuilder();
					if (p.isOrdered() || p.isUnique()) {
						String prefix = "{";
						if (p.isOrdered()) {
							ordering.append(prefix).append("ordered");
							prefix = ",";
						}
						if (p.isUnique()) {
							ordering.append(prefix).append("unique");
							prefix = ",";
						}
						ordering.append("}");
					}
					StringBuilder desc = new StringBuilder();
					String doc = TaggedValues.getDocumentation(p);
					if (doc != null) {
						desc.append(doc);
					}
					out.println("<tr>");
					out.print("<td>");
					out.print(name);
					out.println("</td>");
					out.print("<td class=\"value\">");
					out.print(value);
					out.println("</td>");
					out.print("<td>");
					out.print(t);
					out.println("</td>");
					out.print("<td>");
					out.print(multiplicity);
					out.println("</td>");
					out.print("<td>");
					out.print(ordering);
					out.println("</td>");
					out.print("<td>");
					out.print(desc);
					out.println("</td>");
					out.print("</tr>");
				}
				out.println("</tbody>");
			}
			out.println("</table>");
		}
		finally {
			session.getTransaction().commit();
		}
	}

	/**
	 * Null renders as (null); a value whose declared type is a class becomes object links through
	 * aObject; anything else is its String.valueOf text, HTML-escaped. A null type, as renderSQL
	 * passes, always takes the text path.
	 */
	private String value(HttpServletRequest request, Object instance, IClassifier type)
			throws UnsupportedEncodingException {
		if (instance == null) {
			return "(null)";
		}
		if ((type != null) && (type instanceof IClass)) {
			return aObject(request, instance, type);
		}
		else {
			return StringEscapeUtils.escapeHtml(String.valueOf(instance));
		}
	}

	/**
	 * Turns one suggestion, either an alias string or a model element, into the HTML of one list
	 * item.
	 */
	private static interface ISuggestionFormatter {
		public String format(Object suggestion) throws IOException;
	}

	/**
	 * Uses the default count and searches both below and above the name.
	 */
	private void renderSuggestions(HttpServletRequest request, HttpServletResponse response,
			String symbol, IFilter<? super INamedElement> filter, boolean strictPrefix, ISuggestionFormatter formatter)
			throws IOException {
		renderSuggestions(request, response, symbol, filter, strictPrefix, SUGGESTIONS, true, true, formatter);
	}

	/**
	 * Collects about howMany names nearest to the symbol in the sorted case-insensitive index,
	 * stepping alternately down from the keys below it and up from the first key at or above it.
	 * With strictPrefix a direction stops at the first key whose first letter differs from the
	 * symbol's. Without a filter the original spellings are listed, with one only the elements it
	 * accepts; lower keys go to the front and higher ones to the back, so the list stays in
	 * ascending order.
	 */
	private void renderSuggestions(HttpServletRequest request, HttpServletResponse response,
			String symbol, IFilter<? super INamedElement> filter, boolean strictPrefix,
			int howMany, boolean suggestLower, boolean suggestHigher, ISuggestionFormatter formatter)
			throws IOException {
		if (symbol == null) return;
		if ((!suggestLower) && (!suggestHigher)) return;
		if (hidden(request, OQLServletURLs.HIDE_SUGGESTIONS)) return;

		// Fetching the index first also ensures caseInsensitiveAliases is built before it is read
		// below.
		NavigableMap<String, Collection<INamedElement>> index = getCaseInsensitiveIndexbyUQName();
		LinkedList<Object> suggestions = new LinkedList<Object>();
		// Splits a qualified symbol into owner and last segment when it has at least two leading
		// segments: 'pkg::Sub::Na' gives owner 'pkg::Sub' and key 'na', limiting matches to
		// members of that namespace, while 'pkg::Na' does not match and is used whole as the key.
		Pattern fqNamePattern = Pattern.compile("^(\\w+(?:\\:\\:\\w+)+)\\:\\:(\\w*)$");
		Matcher fqNameMatcher = fqNamePattern.matcher(symbol);
		final String fqPrefix;
		final String key;
		if (fqNameMatcher.matches()) {
			fqPrefix = fqNameMatcher.group(1);
			key = fqNameMatcher.group(2).toLowerCase();
		}
		else {
			fqPrefix = null;
			key = symbol.toLowerCase();
		}
		if (fqPrefix != null) {
			INamedElement owner = Repository.getRepository().getModelElement(fqPrefix);
			// The namespace filter is combined with any caller filter, so both must accept.
			if (owner instanceof INamespace) {
				IFilter<INamedElement> f2 = membersOf((INamespace) owner);
				if (filter == null)
					filter = f2;
				else
					filter = FilterUtility.<INamedElement> all(new IFilter[] { filter, f2 });
			}
		}

		// headMap excludes the key and is read in descending order, nearest first; tailMap
		// includes it, so an exact case-insensitive match is the first higher candidate. E.g. key
		// 'pers' among 'paper', 'peer' and 'person' yields 'peer' then 'paper' downward and
		// 'person' upward.
		Iterator<String> head = suggestLower ? index.headMap(key, false).descendingKeySet().iterator() : null;
		Iterator<String> tail = suggestHigher ? index.tailMap(key, true).keySet().iterator() : null;

		while ((suggestions.size() < howMany)
				&& ((suggestLower && head.hasNext()) || (suggestHigher && tail.hasNext()))) {
			if (suggestLower && head.hasNext()) {
				String k = head.next();
				if (!strictPrefix || (k.charAt(0) == key.charAt(0))) {
					if (filter == null) {
						for (String s : caseInsensitiveAliases.get(k))
							suggestions.addFirst(s);
					}
					else {
						Collection<INamedElement> elements = index.get(k);
						for (INamedElement e : elements)
							if (filter.accept(e)) suggestions.addFirst(e);
					}
				}
				else {
					// Turning a direction off ends it for good: keys are sorted, so no later key
					// in that direction can share the first letter again.
					suggestLower = false;
				}
			}
			if (suggestHigher && tail.hasNext()) {
				String k = tail.next();
				if (!strictPrefix || (k.charAt(0) == key.charAt(0))) {
					if (filter == null) {
						for (String s : caseInsensitiveAliases.get(k))
							suggestions.addLast(s);
					}
					else {
						Collection<INamedElement> elements = index.get(k);
						for (INamedElement e : elements)
							if (filter.accept(e)) suggestions.addLast(e);
					}
				}
				else {
					suggestHigher = false;
				}
			}
		}
		renderSuggestions(request, response, suggestions, formatter);
	}

	/**
	 * Writes a 'Did you mean:' heading and one list item per suggestion, using the formatter when
	 * one is given; the list is written even when empty.
	 */
	private void renderSuggestions(HttpServletRequest request, HttpServletResponse response,
			Iterable<?> suggestions, ISuggestionFormatter formatter) throws IOException {
		if (hidden(request, OQLServletURLs.HIDE_SUGGESTIONS)) return;
		PrintWriter out = response.getWriter();
		renderP(request, response, "Did you mean:");
		out.println("<ul class=\"suggestions\">");
		for (Object _s : suggestions) {
			out.print("<li>");
			if (formatter != null)
				out.print(formatter.format(_s));
			else out.print(String.valueOf(_s));
			out.println("</li>");
		}
		out.println("</ul>");
	}

	/**
	 * Accepts elements whose owner is this exact namespace object, compared by identity.
	 */
	private IFilter<INamedElement> membersOf(final INamespace owner) {
		return new IFilter<INamedElement>() {
			public boolean accept(INamedElement obj) {
				if ((obj.getOwner() == owner)) return true;
				else return false;
			}
		};
	}

	/**
	 * Renders each suggestion as a DESC link: an alias string that resolves to exactly one element
	 * links that element by its full name, while a string shared by several elements links the
	 * bare name so DESC lists them all.
	 */
	private class DescSuggestionFormatter implements ISuggestionFormatter {
		private final HttpServletRequest request;

		public DescSuggestionFormatter(HttpServletRequest request) {
			this.request = request;
		}

		@Override
		public String format(Object _s) throws IOException {
			if (_s instanceof String) {
				String s = (String) _s;
				Collection<INamedElement> exact = Repository.getRepository().findElementsByUQName(s);
				if (exact.size() == 1) {
					final INamedElement el = exact.iterator().next();
					return aDescribe(request, el);
				}
				else {
					return aDescribe(request, s);
				}
			}
			else if (_s instanceof INamedElement) {
				return aDescribe(request, (INamedElement) _s);
			}
			else
				return String.valueOf(_s);

		}
	}

	/**
	 * Renders each suggestion as a link that reruns the query with the failing span [left, right)
	 * of the source replaced by the suggestion's unqualified name. E.g. source 'SELECT p FROM
	 * Persn p' with left 14, right 19 and suggestion Person gives 'SELECT p FROM Person p'.
	 */
	private class ReplaceSuggestionFormatter implements ISuggestionFormatter {

		private final HttpServletRequest request;
		private final String source;
		private final int left;
		private final int right;

		public ReplaceSuggestionFormatter(HttpServletRequest request, String source, int left,
				int right) {
			this.request = request;
			this.source = source;
			this.left = left;
			this.right = right;
		}

		@Override
		public String format(Object _s) throws IOException {
			if (_s instanceof String) {
				String s = (String) _s;
				Collection<INamedElement> exact = Repository.getRepository().findElementsByUQName(s);
				// A null or non-unique lookup inserts the string as it is.
				if ((exact != null) && (exact.size() == 1)) {
					final INamedElement el = exact.iterator().next();
					return replacement(el);
				}
				else {
					return replacement(s);
				}
			}
			else if (_s instanceof INamedElement) {
				return replacement((INamedElement) _s);
			}
			else
				return String.valueOf(_s);
		}

		/**
		 * Inserts only the element's unqualified name, not its qualified one.
		 */
		private String replacement(INamedElement el) throws UnsupportedEncodingException {
			return replacement(el.getUQName());
		}

		/**
		 * The link text is the unescaped replacement; the rewritten query goes only into the href,
		 * through commandURI.
		 */
		private String replacement(String replacement) throws UnsupportedEncodingException {
			String modified =
					new StringBuilder().append(source.substring(0, left)).append(replacement)
							.append(source.substring(right)).toString();
			return new StringBuilder().append("<a href=\"")
					.append(commandURI(request, modified)).append("\">")
					.append(replacement).append("</a>").toString();
		}
	}
}
