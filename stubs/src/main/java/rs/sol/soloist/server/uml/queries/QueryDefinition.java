// Stand-in for the host framework's compiled query: its clauses as typed expressions, with the values of its parameters.
package rs.sol.soloist.server.uml.queries;

import java.util.Collection;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

import rs.sol.soloist.server.uml.concepts.reflection.IType;
import rs.sol.soloist.server.uml.concepts.runtime.IClassifierInstance;
import rs.sol.soloist.server.uml.queries.expressions.Expression;
import rs.sol.soloist.server.uml.queries.expressions.Parameter;
import rs.sol.soloist.server.uml.queries.expressions.Term;

public class QueryDefinition {
	private final boolean distinct;
	private final List<Expression> select;
	private final Map<Integer, String> columnNames;
	private final List<Term> from;
	private final Expression where;
	private final List<Expression> groupBy;
	private final Expression having;
	private final List<Expression> orderBy;
	private final Expression limit;
	private final Expression offset;
	private final Map<String, Parameter> parameters;
	private final Map<String, Collection<? extends IClassifierInstance>> parameterValues = new HashMap<String, Collection<? extends IClassifierInstance>>();

	/**
	 * @param orderBy each expression, or a DESC operation on it
	 * @param limit, offset an Integer constant, or null
	 */
	public QueryDefinition(boolean distinct, List<Expression> select, Map<Integer, String> columnNames, List<Term> from,
			Expression where, List<Expression> groupBy, Expression having, List<Expression> orderBy, Expression limit,
			Expression offset, Map<String, Parameter> parameters) {
		this.distinct = distinct;
		this.select = select;
		this.columnNames = columnNames;
		this.from = from;
		this.where = where;
		this.groupBy = groupBy;
		this.having = having;
		this.orderBy = orderBy;
		this.limit = limit;
		this.offset = offset;
		this.parameters = parameters;
	}

	public ITupleType getResultType() {
		return new ITupleType() {
			public int getColumnCount() {
				return select.size();
			}

			public IType getTypeAt(int column) {
				return select.get(column).getType();
			}
		};
	}

	/**
	 * The aliases given in SELECT, by column index from 0.
	 */
	public Map<Integer, String> getColumnNames() {
		return columnNames;
	}

	public Map<String, Parameter> getParameters() {
		return parameters;
	}

	public void setParameterValues(String name, Collection<? extends IClassifierInstance> values) {
		parameterValues.put(name, values);
	}

	public Collection<? extends IClassifierInstance> getParameterValues(String name) {
		return parameterValues.get(name);
	}

	public boolean isDistinct() {
		return distinct;
	}

	public List<Expression> getSelect() {
		return select;
	}

	public List<Term> getFrom() {
		return from;
	}

	public Expression getWhere() {
		return where;
	}

	public List<Expression> getGroupBy() {
		return groupBy;
	}

	public Expression getHaving() {
		return having;
	}

	public List<Expression> getOrderBy() {
		return orderBy;
	}

	public Expression getLimit() {
		return limit;
	}

	public Expression getOffset() {
		return offset;
	}
}
