/*
 * Builds one native SQL string from a QueryDefinition on a fresh, single-use instance, then hands
 * it to Hibernate. FROM terms get the aliases t0, t1 and so on. Rendering the select items and
 * clauses turns property paths into columns, adds LEFT OUTER JOINs (j0, j1 and so on) to the
 * builder of each path's root term, and records constant and parameter values under their names.
 * Only after that is the FROM list written, and the WHERE clause gathered from filter fragments,
 * navigation conditions and the query's own condition. createSQLQuery then binds the recorded
 * values.
 */
package rs.sol.fastoql;

import java.util.Collection;
import java.util.Collections;
import java.util.HashMap;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;

import org.hibernate.SQLQuery;
import org.hibernate.Session;
import org.hibernate.engine.spi.SessionFactoryImplementor;
import org.hibernate.metamodel.spi.MetamodelImplementor;
import org.hibernate.persister.collection.QueryableCollection;
import org.hibernate.persister.entity.AbstractEntityPersister;
import org.hibernate.type.CollectionType;

import rs.sol.soloist.server.builtindomains.builtindatatypes.DataValue;
import rs.sol.soloist.server.uml.concepts.reflection.IType;
import rs.sol.soloist.server.uml.queries.QueryDefinition;
import rs.sol.soloist.server.uml.queries.expressions.Constant;
import rs.sol.soloist.server.uml.queries.expressions.Expression;
import rs.sol.soloist.server.uml.queries.expressions.Operation;
import rs.sol.soloist.server.uml.queries.expressions.Parameter;
import rs.sol.soloist.server.uml.queries.expressions.PropertyExpression;
import rs.sol.soloist.server.uml.queries.expressions.Term;

/**
 * FastOQL - Turns a compiled OQL query into one SQL statement on the Hibernate mapping of its classes. Every constant
 * and parameter value is bound as a named parameter.
 */
public class FastOQL {
	private final QueryDefinition qd;
	private final MetamodelImplementor metamodel;
	/**
	 * The alias of each FROM term is t followed by the term's position in the FROM list.
	 */
	private final Map<Term, String> aliases = new HashMap<Term, String>();
	/**
	 * Join text for each FROM term, filled by alias() during rendering and written right after
	 * that term's table.
	 */
	private final Map<Term, StringBuilder> joins = new HashMap<Term, StringBuilder>();
	/**
	 * Maps each to-one path already joined, keyed by source alias, a dot and the property name, to
	 * its join alias, so a path used twice (p.buyer in SELECT and in WHERE) shares one join.
	 */
	private final Map<String, String> joinAliases = new HashMap<String, String>();
	/**
	 * Values to bind, by name, in the order they were met; its size also numbers the constants.
	 */
	private final Map<String, Object> values = new LinkedHashMap<String, Object>();
	private final StringBuilder conditions = new StringBuilder();

	private FastOQL(QueryDefinition qd, Session session) {
		this.qd = qd;
		this.metamodel = ((SessionFactoryImplementor) session.getSessionFactory()).getMetamodel();
	}

	public static SQLQuery createSQLQuery(QueryDefinition qd, Session session) {
		FastOQL fastOQL = new FastOQL(qd, session);
		// sql() has to run first, because rendering is what fills values.
		SQLQuery query = session.createSQLQuery(fastOQL.sql());
		for (Map.Entry<String, Object> e : fastOQL.values.entrySet())
			query.setParameter(e.getKey(), e.getValue());
		return query;
	}

	private String sql() {
		for (Term term : qd.getFrom()) {
			// The first term is t0, the second t1, following FROM order.
			aliases.put(term, new StringBuilder().append("t").append(aliases.size()).toString());
			joins.put(term, new StringBuilder());
		}
		StringBuilder select = new StringBuilder().append("SELECT ");
		if (qd.isDistinct()) select.append("DISTINCT ");
		List<Expression> items = qd.getSelect();
		for (int i = 0; i < items.size(); i++)
			select.append((i == 0) ? "" : ", ").append(render(items.get(i))).append(" AS c").append(i);
		// Every clause is rendered before FROM is built, since rendering a path may add joins.
		// Constants are numbered in this order too: with no constant in SELECT, WHERE x = 'PAID'
		// LIMIT 2 OFFSET 1 yields :c0, :c1 and :c2.
		String where = (qd.getWhere() == null) ? null : render(qd.getWhere());
		// An empty list gives an empty string, so the clause is left out.
		String groupBy = render(qd.getGroupBy(), "\nGROUP BY ");
		String having = render(qd.getHaving(), "\nHAVING ");
		String orderBy = render(qd.getOrderBy(), "\nORDER BY ");
		String limit = render(qd.getLimit(), "\nLIMIT ");
		String offset = render(qd.getOffset(), "\nOFFSET ");

		StringBuilder from = new StringBuilder();
		for (Term term : qd.getFrom()) {
			String alias = aliases.get(term);
			AbstractEntityPersister persister = persister(term.getType());
			from.append((from.length() == 0) ? "\nFROM " : ", ").append(persister.getTableName()).append(" ").append(alias)
					.append(joins.get(term));
			// If the filter fragment begins with 'and ', that word is cut off and the rest becomes
			// a condition; any other fragment, an empty one included, adds nothing.
			String discriminator = persister.filterFragment(alias, Collections.emptyMap()).trim();
			if (discriminator.startsWith("and ")) condition(discriminator.substring(4));
			Term source = term.getSource();
			// A term with a source navigates from another FROM term, as p in FROM Party b,
			// b.purchases p, and is tied to it by a condition.
			if (source != null) {
				AbstractEntityPersister sourcePersister = persister(source.getType());
				String property = term.getProperty().getUQName();
				// For a to-one end, the term's id column must equal the source's column for the
				// property.
				if (term.getProperty().isSingleValued()) {
					condition(new StringBuilder().append(id(alias, term.getType())).append(" = ")
							.append(sourcePersister.toColumns(aliases.get(source), property)[0]).toString());
				}
				else {
					// For a to-many end, the collection persister, looked up by the property's
					// role, supplies the key column in the target table, which must equal the
					// source's id.
					QueryableCollection collection = (QueryableCollection) metamodel.collectionPersister(
							((CollectionType) sourcePersister.getPropertyType(property)).getRole());
					condition(new StringBuilder().append(alias).append(".").append(collection.getKeyColumnNames()[0])
							.append(" = ").append(render(source)).toString());
				}
			}
		}
		// The query's own condition comes after the FROM-derived ones. Binary and NOT operations
		// render in parentheses, so joining with AND keeps their grouping.
		if (where != null) condition(where);
		// WHERE is written only when at least one condition exists.
		return new StringBuilder().append(select).append(from)
				.append((conditions.length() == 0) ? "" : "\nWHERE ").append(conditions)
				.append(groupBy).append(having).append(orderBy).append(limit).append(offset).toString();
	}

	private void condition(String condition) {
		conditions.append((conditions.length() == 0) ? "" : " AND ").append(condition);
	}

	/**
	 * The clause keyword goes before the first item and commas between the rest; a clause of ""
	 * gives a bare list, as IN needs.
	 */
	private String render(List<Expression> expressions, String clause) {
		StringBuilder sb = new StringBuilder();
		for (Expression e : expressions)
			sb.append((sb.length() == 0) ? clause : ", ").append(render(e));
		return sb.toString();
	}

	/**
	 * The clause with its expression, or nothing when there is no expression.
	 */
	private String render(Expression e, String clause) {
		return (e == null) ? "" : new StringBuilder().append(clause).append(render(e)).toString();
	}

	private String render(Expression e) {
		// A term stands for its object, so it renders as its id column under its alias.
		if (e instanceof Term) return id(aliases.get(e), e.getType());
		if (e instanceof PropertyExpression) {
			PropertyExpression pe = (PropertyExpression) e;
			// alias() may add a join first: in p.buyer.name, the name column is read under the
			// join alias of p.buyer.
			return persister(pe.getSource().getType()).toColumns(alias(pe.getSource()), pe.getProperty().getUQName())[0];
		}
		if (e instanceof Constant) {
			// Names count every value bound so far, parameters included, so after #least# the
			// first constant is c1.
			return bind(new StringBuilder().append("c").append(values.size()).toString(), ((Constant) e).getValue());
		}
		if (e instanceof Parameter) {
			String name = ((Parameter) e).getName();
			Collection<?> value = qd.getParameterValues(name);
			// Only the first of the parameter's values is bound.
			return bind(name, value.iterator().next());
		}
		Operation o = (Operation) e;
		String operator = o.getOperator();
		List<Expression> operands = o.getOperands();
		// An operation with no operands is taken as COUNT(*).
		if (operands.isEmpty()) return "COUNT(*)";
		String first = render(operands.get(0));
		StringBuilder sb = new StringBuilder();
		// A two-operand minus skips this branch and falls through to the infix case.
		if ((operands.size() == 1) && (operator.equals("NOT") || operator.equals("-"))) {
			return sb.append("(").append(operator).append(" ").append(first).append(")").toString();
		}
		else if (operator.startsWith("IS ") || operator.equals("DESC")) {
			return sb.append(first).append(" ").append(operator).toString();
		}
		else if (operator.endsWith("BETWEEN")) {
			// The second and third operands are the lower and upper bounds.
			return sb.append("(").append(first).append(" ").append(operator).append(" ").append(render(operands.get(1)))
					.append(" AND ").append(render(operands.get(2))).append(")").toString();
		}
		else if (operator.equals("IN") || operator.equals("NOT IN")) {
			// The remaining operands fill the inner parentheses, e.g. (t0.status IN (:c0, :c1)).
			return sb.append("(").append(first).append(" ").append(operator).append(" (")
					.append(render(operands.subList(1, operands.size()), "")).append("))").toString();
		}
		else if (operator.equals("COUNT DISTINCT")) {
			return sb.append("COUNT(DISTINCT ").append(first).append(")").toString();
		}
		else if (operands.size() == 1) {
			// Any other single operand is a call, e.g. SUM(t0.amount).
			return sb.append(operator).append("(").append(first).append(")").toString();
		}
		else if (operator.equals("MOD")) {
			return sb.append("MOD(").append(first).append(", ").append(render(operands.get(1))).append(")").toString();
		}
		// Any other operator is binary and infix, in parentheses: p.quantity / 0 gives
		// (t0.quantity / :c0).
		return sb.append("(").append(first).append(" ").append(operator).append(" ").append(render(operands.get(1)))
				.append(")").toString();
	}

	/**
	 * The SQL alias of the object that an expression stands for; a to-one end is joined the first time.
	 */
	private String alias(Expression e) {
		if (e instanceof Term) return aliases.get(e);
		PropertyExpression pe = (PropertyExpression) e;
		// The key uses the source's alias, so earlier steps join first. For p.buyer.category,
		// t0.buyer becomes j0 before j0.category becomes j1, so j1's ON clause can use j0.
		String key = new StringBuilder().append(alias(pe.getSource())).append(".").append(pe.getProperty().getUQName()).toString();
		String alias = joinAliases.get(key);
		if (alias == null) {
			alias = new StringBuilder().append("j").append(joinAliases.size()).toString();
			joinAliases.put(key, alias);
			AbstractEntityPersister target = persister(pe.getType());
			Expression root = pe;
			// The join goes to the root term's builder, so it follows that term's table in FROM.
			while (root instanceof PropertyExpression)
				root = ((PropertyExpression) root).getSource();
			// LEFT OUTER keeps rows whose to-one end is null, so p.category IS NULL can match.
			// render(pe) yields the source's column for the property.
			joins.get(root).append(" LEFT OUTER JOIN ").append(target.getTableName()).append(" ").append(alias)
					.append(" ON ").append(id(alias, pe.getType())).append(" = ").append(render(pe));
		}
		return alias;
	}

	private String bind(String name, Object value) {
		if (value instanceof DataValue) value = ((DataValue) value).getValue();
		else if (value instanceof Enum) value = ((Enum<?>) value).name();
		// A repeated name, as in #g# = #g#, stores the same key again, and the SQL refers to :g
		// twice.
		values.put(name, value);
		return new StringBuilder().append(":").append(name).toString();
	}

	/**
	 * The id column of an object of the given class under the given SQL alias.
	 */
	private String id(String alias, IType type) {
		return new StringBuilder().append(alias).append(".").append(persister(type).getIdentifierColumnNames()[0]).toString();
	}

	private AbstractEntityPersister persister(IType type) {
		// Qualified names map to entity names by turning :: into dots, so example::crm::Person
		// becomes example.crm.Person.
		return (AbstractEntityPersister) metamodel.entityPersister(type.getFQName().replace("::", "."));
	}
}
