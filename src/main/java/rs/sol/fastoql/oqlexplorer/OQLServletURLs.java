package rs.sol.fastoql.oqlexplorer;

/**
 * This class can be used to generate URL's, which, when opened in a Web browser, would
 * execute the same queries as those that bring the user to the OQL Explorer -- adjustable,
 * however, with the use of special URL parameters (strings, prefaces with '&') that can
 * be appended to the end of such generated URL's.
 * <p>
 * Abstract: subclasses decide how parameter values are encoded.
 */
public abstract class OQLServletURLs {
    protected String serviceURL;
    /**
     * This is a bit mask of the HIDE_* flags, ranging from 0 to HIDE_ALL (63).
     */
    protected int hide;

    /**
     * Parameter name that would instruct the OQL Explorer to query the
     * specified OQL.
     */
    public static final String COMMAND = "q";
    /**
     * Parameter name that would instruct the OQL Explorer to format the
     * query result in the specified format
     */
    public static final String FORMAT = "f";
    /**
     * Parameter name that can be passed URL parameter values (various 'hide'
     * constants) to decide what to hide from being displayed
     */
    public static final String HIDE = "hide";
    /**
     * Value of the 'format' parameter that, when combined with the 'command' parameter,
     * shows the OQL query result formatted as HTML.
     */
    public static final String HTML = "html";
    /**
     * Value of the 'format' parameter that, when combined with the 'command' parameter,
     * requests the OQL query result as XLS.
     */
    public static final String XLS = "xls";

    /**
     * Can be added as a URL parameter value to the 'hide' parameter to indicate
     * that the command form should not be shown in the Web browser window, so
     * the window displays only the results of the command.
     */
    public static final int HIDE_COMMAND_FORM = 1;
    /**
     * Can be added as a URL parameter value to the 'hide' parameter to indicate
     * that the branding should not be shown in the Web page.
     */
    public static final int HIDE_BRANDING = 2;
    /**
     * Can be added as a URL parameter value to the 'hide' parameter to indicate
     * that the success message should not be shown in the Web page.
     */
    public static final int HIDE_SUCCESS_MESSAGE = 4;
    /**
     * Can be added as a URL parameter value to the 'hide' parameter to indicate
     * that the generated SQL should not be shown.
     */
    public static final int HIDE_SQL = 8;
    /**
     * Can be added as a URL parameter value to the 'hide' parameter to indicate
     * that the elapsed time shouldn't be printed after the query result is rendered.
     */
    public static final int HIDE_TIMING = 16;
    /**
     * Can be added as a URL parameter value to the 'hide' parameter to indicate
     * that the completion suggestions list shouldn't be shown.
     */
    public static final int HIDE_SUGGESTIONS = 32;
    /**
     * Value of the URL parameter 'hide' --
     * <code>'&hide=' + HIDE_ALL</code> -- that combines all the 'hide' flags,
     * so the resulting Web page would contain only (the HTML version of)
     * the query result.
     *
     * @see #HIDE
     */
    public static final int HIDE_ALL =
            HIDE_COMMAND_FORM |
            HIDE_BRANDING     |
            HIDE_SUCCESS_MESSAGE |
            HIDE_SQL |
            HIDE_TIMING |
            HIDE_SUGGESTIONS;

    /**
     * Equivalent to not using the 'hide' parameter.
     */
    public static final int HIDE_NONE = 0;

    /**
     * Generated URLs hide nothing.
     */
    public OQLServletURLs(String serviceURL) {
	this(serviceURL, HIDE_NONE);
    }

    /**
     * @param serviceURL URL on which the queries would be evaluated
     * @param hide combination of the 'hide' flags
     */
    public OQLServletURLs(String serviceURL, int hide) {
	this.serviceURL = serviceURL;
	this.hide = hide;
    }

    /**
     * Only the command and format values pass through here. The service URL and the hide number
     * are inserted as they are.
     */
    protected abstract String encode(String value);

    public String url(String command) {
	// This always starts a new query string with "?", so serviceURL should not already contain
	// one.
	String queryURL = serviceURL + "?" + COMMAND + "=" + encode(command);
	// The hide value is sent as the decimal sum of its flags. For example, HIDE_BRANDING |
	// HIDE_SQL gives "&hide=10", and HIDE_ALL gives "&hide=63". With HIDE_NONE the parameter is
	// left out entirely.
	if (hide != HIDE_NONE) {
	    queryURL += "&" + HIDE + "=" + hide;
	}
	return queryURL;
    }

    public String url(String oql, String format) {
	// A null format adds no f parameter at all.
	if (format != null) {
	    // The format parameter always comes after hide, so the parameter order is q, then hide,
	    // then f.
	    return (url(oql) + "&" + FORMAT + "=" + encode(format));
	} else {
	    return url(oql);
	}
    }

    // ----------------------------------------------------------------------
    // useful shortcuts for the commands of the oql servlet                 |
    // ----------------------------------------------------------------------

    public String help() {
	return url("HELP");
    }
    
    public String show(long oid) {
	// The oid is written in decimal, so show(42) sends the command "SHOW 42", which url() then
	// encodes.
	return url("SHOW " + oid);
    }

    public String showClasses() {
	return url("SHOW CLASSES");
    }

    public String desc(String oqlClassName) {
	// The class name is appended unchecked. Any escaping happens only in url().
	return url("DESC " + oqlClassName);
    }

    public String query(String oql, String format) {
	return url(oql, format);
    }

    public String query(String oql) {
	// Unlike url(oql), this always sends f=html.
	return query(oql, HTML);
    }
}
