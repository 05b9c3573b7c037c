// Stand-in for the host framework's OQL compiler: parses the OQL that HELP documents and resolves its names against the repository's model.
package rs.sol.soloist.server.javaimpl.oql;

import java.lang.reflect.InvocationTargetException;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.HashMap;
import java.util.HashSet;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;
import java.util.Set;

import rs.sol.soloist.modelreader.Repository;
import rs.sol.soloist.server.builtindomains.builtindatatypes.Boolean;
import rs.sol.soloist.server.builtindomains.builtindatatypes.Date;
import rs.sol.soloist.server.builtindomains.builtindatatypes.DateTime;
import rs.sol.soloist.server.builtindomains.builtindatatypes.Decimal;
import rs.sol.soloist.server.builtindomains.builtindatatypes.Integer;
import rs.sol.soloist.server.builtindomains.builtindatatypes.Real;
import rs.sol.soloist.server.builtindomains.builtindatatypes.Text;
import rs.sol.soloist.server.builtindomains.builtindatatypes.Time;
import rs.sol.soloist.server.javaimpl.utils.JavaReflectionUtils;
import rs.sol.soloist.server.uml.concepts.reflection.IClass;
import rs.sol.soloist.server.uml.concepts.reflection.IEnumeration;
import rs.sol.soloist.server.uml.concepts.reflection.INamedElement;
import rs.sol.soloist.server.uml.concepts.reflection.IProperty;
import rs.sol.soloist.server.uml.concepts.reflection.IType;
import rs.sol.soloist.server.uml.concepts.runtime.IClassifierInstance;
import rs.sol.soloist.server.uml.queries.QueryDefinition;
import rs.sol.soloist.server.uml.queries.expressions.Constant;
import rs.sol.soloist.server.uml.queries.expressions.Expression;
import rs.sol.soloist.server.uml.queries.expressions.Operation;
import rs.sol.soloist.server.uml.queries.expressions.Parameter;
import rs.sol.soloist.server.uml.queries.expressions.PropertyExpression;
import rs.sol.soloist.server.uml.queries.expressions.Term;

public class OQLCompiler {
	private static final Set<String> KEYWORDS = new HashSet<String>(Arrays.asList("SELECT", "DISTINCT", "FROM",
			"WHERE", "GROUP", "BY", "HAVING", "UNION", "ORDER", "LIMIT", "OFFSET", "AS", "AND", "OR", "NOT", "BETWEEN",
			"LIKE", "IN", "IS", "NULL", "ASC", "DESC", "ALL", "MOD", "TRUE", "FALSE"));
	private static final Set<String> AGGREGATES = new HashSet<String>(Arrays.asList("MAX", "MIN", "SUM", "AVG", "COUNT"));
	private static final Set<String> COMPARISONS = new HashSet<String>(Arrays.asList("=", "==", "!=", "<>", "<", "<=", ">", ">="));
	private static final Map<String, IType> TYPE_WORDS = new HashMap<String, IType>();
	static {
		TYPE_WORDS.put("date", Date.CLASSIFIER);
		TYPE_WORDS.put("time", Time.CLASSIFIER);
		TYPE_WORDS.put("datetime", DateTime.CLASSIFIER);
		TYPE_WORDS.put("timestamp", DateTime.CLASSIFIER);
		TYPE_WORDS.put("decimal", Decimal.CLASSIFIER);
		TYPE_WORDS.put("currency", Decimal.CLASSIFIER);
		TYPE_WORDS.put("real", Real.CLASSIFIER);
	}

	private static final int WORD = 0, QUOTED = 1, STRING = 2, NUMBER = 3, PARAMETER = 4, SYMBOL = 5, END = 6;

	private static class Token {
		final int kind;
		final String text;
		final int left;
		final int right;

		Token(int kind, String text, int left, int right) {
			this.kind = kind;
			this.text = text;
			this.left = left;
			this.right = right;
		}
	}

	private String oql;
	private List<Token> tokens;
	private int pos;
	private final List<Term> terms = new ArrayList<Term>();
	private final Map<String, Parameter> parameters = new LinkedHashMap<String, Parameter>();

	public QueryDefinition compileToQueryDefinition(String oql) throws OQLException {
		this.oql = oql;
		this.tokens = tokenize(oql);
		expectKeyword("SELECT");
		boolean distinct = acceptKeyword("DISTINCT");
		int selectStart = pos;
		// FROM is read first, so that SELECT can use its aliases
		int from = -1;
		for (int i = pos, depth = 0; (from < 0) && (tokens.get(i).kind != END); i++) {
			if (isSymbol(tokens.get(i), "(")) depth++;
			else if (isSymbol(tokens.get(i), ")")) depth--;
			else if ((depth == 0) && isKeyword(tokens.get(i), "FROM")) from = i;
		}
		if (from < 0) {
			pos = tokens.size() - 1;
			throw expected("FROM");
		}
		pos = from + 1;
		do {
			fromItem();
		}
		while (acceptSymbol(","));
		int afterFrom = pos;
		pos = selectStart;
		List<Expression> select = new ArrayList<Expression>();
		Map<java.lang.Integer, String> columnNames = new HashMap<java.lang.Integer, String>();
		do {
			selectItem(select, columnNames);
		}
		while (acceptSymbol(","));
		if (pos != from) throw expected("',' or FROM");
		pos = afterFrom;
		Expression where = acceptKeyword("WHERE") ? expression() : null;
		List<Expression> groupBy = new ArrayList<Expression>();
		if (acceptKeyword("GROUP")) {
			expectKeyword("BY");
			do {
				groupBy.add(expression());
				alias();
			}
			while (acceptSymbol(","));
		}
		Expression having = acceptKeyword("HAVING") ? expression() : null;
		if (isKeyword(peek(), "UNION"))
			throw new OQLException("UNION is not supported.", peek().left, peek().right);
		List<Expression> orderBy = new ArrayList<Expression>();
		if (acceptKeyword("ORDER")) {
			expectKeyword("BY");
			do {
				Expression e = expression();
				if (acceptKeyword("DESC")) e = new Operation("DESC", e.getType(), e);
				else acceptKeyword("ASC");
				orderBy.add(e);
			}
			while (acceptSymbol(","));
		}
		Expression limit = null;
		if (acceptKeyword("LIMIT") && !acceptKeyword("ALL")) limit = integer();
		Expression offset = acceptKeyword("OFFSET") ? integer() : null;
		if (peek().kind != END) throw expected("the end of the query");
		for (Parameter p : parameters.values())
			if (p.getType() == null) p.setType(Text.CLASSIFIER);
		return new QueryDefinition(distinct, select, columnNames, terms, where, groupBy, having, orderBy, limit, offset,
				parameters);
	}

	private void fromItem() throws OQLException {
		Token t = peek();
		Term term;
		if (isName(t) && isSymbol(tokens.get(pos + 1), ".")) {
			Term source = term(t);
			pos += 2;
			Token p = name();
			IProperty property = property(source, p);
			if (!(property.getType() instanceof IClass))
				throw new OQLException(new StringBuilder().append(p.text).append(" is not an association end.").toString(),
						p.left, p.right);
			String alias = alias();
			term = new Term((IClass) property.getType(), (alias == null) ? property.getUQName() : alias, source, property);
		}
		else {
			StringBuilder name = new StringBuilder().append(name().text);
			while (acceptSymbol("::"))
				name.append("::").append(name().text);
			rejectDowncast();
			IClass cls = findClass(name.toString(), t.left, tokens.get(pos - 1).right);
			String alias = alias();
			term = new Term(cls, (alias == null) ? cls.getUQName() : alias, null, null);
		}
		terms.add(term);
	}

	private IClass findClass(String name, int left, int right) throws OQLException {
		if (name.contains("::")) {
			IClass cls = Repository.getRepository().findClassByName(name);
			if (cls == null) throw new UndefinedOQLException(name, left, right);
			return cls;
		}
		List<String> alternatives = new ArrayList<String>();
		IClass cls = null;
		for (INamedElement el : Repository.getRepository().findElementsByUQName(name)) {
			if (el instanceof IClass) {
				cls = (IClass) el;
				alternatives.add(el.getFQName());
			}
		}
		if (cls == null) throw new UndefinedOQLException(name, left, right);
		if (alternatives.size() > 1) throw new AmbiguousNameOQLException(name, alternatives, left, right);
		return cls;
	}

	private void selectItem(List<Expression> select, Map<java.lang.Integer, String> columnNames) throws OQLException {
		if (acceptSymbol("*")) {
			for (Term term : terms)
				expand(term, select);
			return;
		}
		if (isName(peek()) && isSymbol(tokens.get(pos + 1), ".") && isSymbol(tokens.get(pos + 2), "*")) {
			expand(term(peek()), select);
			pos += 3;
			return;
		}
		Expression e = expression();
		String alias = alias();
		if (alias != null) columnNames.put(java.lang.Integer.valueOf(select.size()), alias);
		select.add(e);
	}

	private void expand(Term term, List<Expression> select) {
		for (IProperty p : ((IClass) term.getType()).getAllProperties())
			if (p.isSingleValued()) select.add(new PropertyExpression(term, p));
	}

	private String alias() throws OQLException {
		if (acceptKeyword("AS")) return name().text;
		return isName(peek()) ? name().text : null;
	}

	private Expression expression() throws OQLException {
		Expression e = and();
		while (acceptKeyword("OR"))
			e = new Operation("OR", Boolean.CLASSIFIER, e, and());
		return e;
	}

	private Expression and() throws OQLException {
		Expression e = not();
		while (acceptKeyword("AND"))
			e = new Operation("AND", Boolean.CLASSIFIER, e, not());
		return e;
	}

	private Expression not() throws OQLException {
		if (acceptKeyword("NOT")) return new Operation("NOT", Boolean.CLASSIFIER, not());
		return predicate();
	}

	private Expression predicate() throws OQLException {
		Expression e = additive();
		Token t = peek();
		if ((t.kind == SYMBOL) && COMPARISONS.contains(t.text)) {
			pos++;
			String operator = t.text.equals("==") ? "=" : t.text.equals("!=") ? "<>" : t.text;
			return typed(new Operation(operator, Boolean.CLASSIFIER, e, additive()), null);
		}
		String not = "";
		if (isKeyword(t, "NOT")) {
			pos++;
			not = "NOT ";
		}
		if (acceptKeyword("BETWEEN")) {
			Expression low = additive();
			expectKeyword("AND");
			return typed(new Operation(not + "BETWEEN", Boolean.CLASSIFIER, e, low, additive()), null);
		}
		if (acceptKeyword("LIKE"))
			return typed(new Operation(not + "LIKE", Boolean.CLASSIFIER, e, additive()), Text.CLASSIFIER);
		if (acceptKeyword("IN")) {
			List<Expression> operands = new ArrayList<Expression>();
			operands.add(e);
			expectSymbol("(");
			do {
				operands.add(additive());
			}
			while (acceptSymbol(","));
			expectSymbol(")");
			return typed(new Operation(not + "IN", Boolean.CLASSIFIER, operands.toArray(new Expression[operands.size()])), null);
		}
		if (not.isEmpty() && acceptKeyword("IS")) {
			String operator = acceptKeyword("NOT") ? "IS NOT NULL" : "IS NULL";
			expectKeyword("NULL");
			return new Operation(operator, Boolean.CLASSIFIER, e);
		}
		if (!not.isEmpty()) throw expected("BETWEEN, LIKE or IN");
		return e;
	}

	private Expression additive() throws OQLException {
		Expression e = multiplicative();
		while (isSymbol(peek(), "+") || isSymbol(peek(), "-")) {
			String operator = tokens.get(pos++).text;
			e = arithmetic(operator, e, multiplicative());
		}
		return e;
	}

	private Expression multiplicative() throws OQLException {
		Expression e = unary();
		while (isSymbol(peek(), "*") || isSymbol(peek(), "/") || isKeyword(peek(), "MOD")) {
			String operator = tokens.get(pos++).text.toUpperCase();
			e = arithmetic(operator, e, unary());
		}
		return e;
	}

	private Expression arithmetic(String operator, Expression left, Expression right) {
		IType l = (left.getType() == null) ? right.getType() : left.getType();
		IType r = (right.getType() == null) ? l : right.getType();
		IType type = ((l == Real.CLASSIFIER) || (r == Real.CLASSIFIER)) ? Real.CLASSIFIER
				: ((l == Decimal.CLASSIFIER) || (r == Decimal.CLASSIFIER)) ? Decimal.CLASSIFIER : Integer.CLASSIFIER;
		return typed(new Operation(operator, type, left, right), null);
	}

	/**
	 * Gives each untyped parameter among the operands the given type, or else the type of the first typed operand.
	 */
	private Operation typed(Operation operation, IType type) {
		for (Expression operand : operation.getOperands())
			if ((type == null) && !(operand instanceof Parameter)) type = operand.getType();
		for (Expression operand : operation.getOperands())
			if ((operand instanceof Parameter) && (operand.getType() == null)) ((Parameter) operand).setType(type);
		return operation;
	}

	private Expression unary() throws OQLException {
		if (acceptSymbol("-")) {
			Expression e = unary();
			return new Operation("-", e.getType(), e);
		}
		return primary();
	}

	private Expression primary() throws OQLException {
		Token t = peek();
		Token next = tokens.get(Math.min(pos + 1, tokens.size() - 1));
		if (acceptSymbol("(")) {
			Expression e = expression();
			expectSymbol(")");
			return e;
		}
		if (t.kind == NUMBER) {
			pos++;
			String s = t.text.toLowerCase();
			IType type = s.startsWith("0x") || s.startsWith("0b") || (!s.contains(".") && !s.contains("e"))
					? Integer.CLASSIFIER : s.contains("e") ? Real.CLASSIFIER : Decimal.CLASSIFIER;
			return literal(type, t.text, t.left, t.right);
		}
		if (t.kind == STRING) {
			pos++;
			return literal(Text.CLASSIFIER, t.text, t.left, t.right);
		}
		if (t.kind == PARAMETER) {
			pos++;
			Parameter p = parameters.get(t.text);
			if (p == null) parameters.put(t.text, p = new Parameter(t.text));
			return p;
		}
		if (isKeyword(t, "TRUE") || isKeyword(t, "FALSE")) {
			pos++;
			return literal(Boolean.CLASSIFIER, t.text, t.left, t.right);
		}
		if ((t.kind == WORD) && isSymbol(next, "(") && AGGREGATES.contains(t.text.toUpperCase())) {
			pos += 2;
			String function = t.text.toUpperCase();
			if (function.equals("COUNT") && acceptSymbol("*")) {
				expectSymbol(")");
				return new Operation("COUNT", Integer.CLASSIFIER);
			}
			if (function.equals("COUNT") && acceptKeyword("DISTINCT")) function = "COUNT DISTINCT";
			Expression e = expression();
			expectSymbol(")");
			IType type = function.startsWith("COUNT") ? Integer.CLASSIFIER : !function.equals("AVG") ? e.getType()
					: (e.getType() == Real.CLASSIFIER) ? Real.CLASSIFIER : Decimal.CLASSIFIER;
			return new Operation(function, type, e);
		}
		if ((t.kind == WORD) && (next.kind == STRING)) {
			pos += 2;
			if ((t.text.equalsIgnoreCase("x") || t.text.equalsIgnoreCase("b")) && (next.left == t.right))
				return literal(Integer.CLASSIFIER, oql.substring(t.left, next.right), t.left, next.right);
			IType type = TYPE_WORDS.get(t.text.toLowerCase());
			for (INamedElement el : Repository.getRepository().findElementsByUQName(t.text))
				if ((type == null) && (el instanceof IEnumeration)) type = (IType) el;
			if (type == null) throw new UndefinedOQLException(t.text, t.left, t.right);
			return literal(type, next.text, t.left, next.right);
		}
		if (!isName(t)) throw expected("an expression");
		Expression e = term(name());
		while (acceptSymbol(".")) {
			Token p = name();
			IProperty property = property(e, p);
			if (!property.isSingleValued())
				throw new OQLException(new StringBuilder().append(p.text)
						.append(" is multi-valued: navigate it in FROM (FROM term.property alias).").toString(), p.left, p.right);
			e = new PropertyExpression(e, property);
		}
		rejectDowncast();
		return e;
	}

	private Constant literal(IType type, String text, int left, int right) throws OQLException {
		try {
			Class<?> cls = Class.forName(JavaReflectionUtils.javaClassNameForUMLClassName(type.getFQName()));
			Object value = JavaReflectionUtils.findMethodOfClass(cls, "fromString", new Class[] { String.class }).invoke(null, text);
			return new Constant((IClassifierInstance) value, type);
		}
		catch (InvocationTargetException e) {
			throw new OQLException(new StringBuilder().append("Not a valid ").append(type.getUQName()).append(": ")
					.append(text).append(" (").append(e.getCause().getMessage()).append(")").toString(), left, right);
		}
		catch (ReflectiveOperationException e) {
			throw new IllegalStateException(e);
		}
	}

	private Expression integer() throws OQLException {
		Token t = peek();
		if (t.kind != NUMBER) throw expected("a number");
		pos++;
		return literal(Integer.CLASSIFIER, t.text, t.left, t.right);
	}

	private Term term(Token t) throws OQLException {
		for (Term term : terms)
			if (term.getAlias().equalsIgnoreCase(t.text)) return term;
		throw new UndefinedOQLException(t.text, t.left, t.right);
	}

	private IProperty property(Expression source, Token t) throws OQLException {
		if (!(source.getType() instanceof IClass))
			throw new OQLException(new StringBuilder().append(source.getType().getUQName()).append(" has no properties.")
					.toString(), t.left, t.right);
		for (IProperty p : ((IClass) source.getType()).getAllProperties())
			if (p.getUQName().equals(t.text)) return p;
		throw new HopOQLException(source, t.text, t.left, t.right);
	}

	private void rejectDowncast() throws OQLException {
		if (isSymbol(peek(), ":"))
			throw new OQLException("Downcasts (term:Class) are not supported.", peek().left, peek().right);
	}

	private Token peek() {
		return tokens.get(pos);
	}

	private boolean isName(Token t) {
		return (t.kind == QUOTED) || ((t.kind == WORD) && !KEYWORDS.contains(t.text.toUpperCase()));
	}

	private Token name() throws OQLException {
		if (!isName(peek())) throw expected("a name");
		return tokens.get(pos++);
	}

	private boolean isKeyword(Token t, String keyword) {
		return (t.kind == WORD) && t.text.equalsIgnoreCase(keyword);
	}

	private boolean isSymbol(Token t, String symbol) {
		return (t.kind == SYMBOL) && t.text.equals(symbol);
	}

	private boolean acceptKeyword(String keyword) {
		if (!isKeyword(peek(), keyword)) return false;
		pos++;
		return true;
	}

	private boolean acceptSymbol(String symbol) {
		if (!isSymbol(peek(), symbol)) return false;
		pos++;
		return true;
	}

	private void expectKeyword(String keyword) throws OQLException {
		if (!acceptKeyword(keyword)) throw expected(keyword);
	}

	private void expectSymbol(String symbol) throws OQLException {
		if (!acceptSymbol(symbol)) throw expected(new StringBuilder().append("'").append(symbol).append("'").toString());
	}

	private OQLException expected(String what) {
		Token t = peek();
		return new OQLException(new StringBuilder().append("Expected ").append(what).append(" at offset ").append(t.left)
				.append(", found ").append((t.kind == END) ? "the end of the query" : oql.substring(t.left, t.right))
				.append(".").toString(), t.left, t.right);
	}

	private static List<Token> tokenize(String s) throws OQLException {
		List<Token> tokens = new ArrayList<Token>();
		int n = s.length();
		int i = 0;
		while (i < n) {
			char c = s.charAt(i);
			int start = i;
			if (Character.isWhitespace(c)) {
				i++;
			}
			else if (Character.isLetter(c) || (c == '_')) {
				while ((i < n) && (Character.isLetterOrDigit(s.charAt(i)) || (s.charAt(i) == '_')))
					i++;
				tokens.add(new Token(WORD, s.substring(start, i), start, i));
			}
			else if (Character.isDigit(c)) {
				if ((c == '0') && (i + 1 < n) && ("xXbB".indexOf(s.charAt(i + 1)) >= 0)) {
					for (i += 2; (i < n) && Character.isLetterOrDigit(s.charAt(i)); i++);
				}
				else {
					i = digits(s, i);
					if ((i + 1 < n) && (s.charAt(i) == '.') && Character.isDigit(s.charAt(i + 1))) i = digits(s, i + 1);
					int e = i + 1;
					if ((e < n) && ((s.charAt(e) == '+') || (s.charAt(e) == '-'))) e++;
					if ((i < n) && ((s.charAt(i) == 'e') || (s.charAt(i) == 'E')) && (e < n) && Character.isDigit(s.charAt(e)))
						i = digits(s, e);
				}
				tokens.add(new Token(NUMBER, s.substring(start, i), start, i));
			}
			else if ((c == '\'') || (c == '"')) {
				StringBuilder text = new StringBuilder();
				for (i++; (i < n) && ((s.charAt(i) != c) || ((i + 1 < n) && (s.charAt(i + 1) == c))); i++) {
					if (s.charAt(i) == c) i++;
					text.append(s.charAt(i));
				}
				if (i >= n) throw new OQLException("Unterminated quotes.", start, n);
				i++;
				tokens.add(new Token((c == '"') ? QUOTED : STRING, text.toString(), start, i));
			}
			else if (c == '#') {
				int end = s.indexOf('#', i + 1);
				if ((end < 0) || !s.substring(i + 1, end).matches("\\w+"))
					throw new OQLException("A parameter is a word between two #, e.g. #name#.", start, (end < 0) ? n : end + 1);
				i = end + 1;
				tokens.add(new Token(PARAMETER, s.substring(start + 1, end), start, i));
			}
			else {
				String two = s.substring(i, Math.min(i + 2, n));
				if (Arrays.asList("==", "!=", "<>", "<=", ">=", "::").contains(two)) i += 2;
				else if ("*.,()=<>+-/:".indexOf(c) >= 0) i++;
				else throw new OQLException(new StringBuilder().append("Unexpected character ").append(c)
						.append(" at offset ").append(i).append(".").toString(), i, i + 1);
				tokens.add(new Token(SYMBOL, s.substring(start, i), start, i));
			}
		}
		tokens.add(new Token(END, "", n, n));
		return tokens;
	}

	private static int digits(String s, int i) {
		while ((i < s.length()) && Character.isDigit(s.charAt(i)))
			i++;
		return i;
	}
}
