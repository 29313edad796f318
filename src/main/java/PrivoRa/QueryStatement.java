/*
 * Pairs a statement node with its parameter list and parses SQL text through SqlParser, handing
 * table-expression and SQL-text requests to the node.
 */
package PrivoRa;

import java.util.ArrayList;
import java.util.List;

/** A parsed statement and its parameters, in order of appearance. */
public class QueryStatement {
	private final SelectQuery select;
	private final List<QueryParameter> parameters;

	public QueryStatement(SelectQuery select) {
		// A statement built from a node alone gets an empty, mutable parameter list.
		this(select, new ArrayList<QueryParameter>());
	}

	QueryStatement(SelectQuery select, List<QueryParameter> parameters) {
		this.select = select;
		this.parameters = parameters;
	}

	public static QueryStatement parse(String sql) throws ServiceException {
		return new SqlParser(sql).parseStatement();
	}

	/** The statement node: the SELECT, INSERT, UPDATE, DELETE or EXEC. */
	public SelectQuery getSelect() {
		return select;
	}

	public TableExpression getTableExpression() {
		return select.getTableExpression();
	}

	/**
	 * Returns the list itself, not a copy, so binding values through it changes this statement's
	 * parameters.
	 */
	public List<QueryParameter> getParameters() {
		return parameters;
	}

	public String toSql() {
		return select.toSql();
	}
}
