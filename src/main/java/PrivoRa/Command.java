/*
 * execute parses the SQL and binds params by position. It resolves the select list, the WHERE
 * condition and ORDER BY on the parsed query. It then evaluates a table-less plain SELECT itself,
 * or passes the statement to run. Results land in the package fields: columns and rows are set
 * only by select, and updateCount by the operation layer. The getters read them afterwards, so
 * execute must be called first.
 */
package PrivoRa;

import java.math.BigDecimal;
import java.sql.SQLException;
import java.sql.Statement;
import java.sql.Time;
import java.sql.Timestamp;
import java.sql.Types;
import java.util.ArrayList;
import java.util.List;

/**
 * One run of a SQL statement: parse, bind the values of its parameters, resolve (rewriters, then a
 * check of every function name), and run. A FROM-less SELECT is evaluated here; every other
 * statement goes to {@link #run}. The command keeps the result's columns and rows, or the update
 * count.
 */
public class Command implements ExpressionResolver {
	private static final ExpressionRewriter[] REWRITERS = { new UtcDateRewriter(), new UtcTimestampRewriter() };

	private final Connection connection;
	private final Statement statement;
	private final String sql;
	private final Object[] params;
	private final int maxRows;
	SelectQuery query;
	Column[] columns;
	List<Object[]> rows;
	/**
	 * -1 means there is no update count, as for a statement that returns rows.
	 */
	int updateCount = -1;

	public Command(Connection connection, Statement statement, String sql, Object[] params, int maxRows) {
		this.connection = connection;
		this.statement = statement;
		this.sql = sql;
		this.params = params;
		this.maxRows = maxRows;
	}

	public void execute() throws SQLException {
		QueryStatement qs = QueryStatement.parse(sql);
		List<QueryParameter> parameters = qs.getParameters();
		// Binding stops at the shorter of the two lists, so extra values or extra markers are left
		// as they are.
		for (int i = 0; i < parameters.size() && i < params.length; i++) {
			parameters.get(i).setValue(sqlTypeOf(params[i]), params[i]);
		}
		query = qs.getSelect();
		// Labels are taken before resolving, so a rewritten expression keeps its column label.
		List<String> labels = new ArrayList<String>();
		for (SelectItem item : query.getSelectItems()) {
			labels.add(item.getAlias());
		}
		boolean local = query instanceof PlainSelectQuery && query.getTableName() == null;
		List<Object[]> localRows = new ArrayList<Object[]>();
		try {
			SelectItemList<SelectItem> items = query.getSelectItems();
			for (int i = 0; i < items.size(); i++) {
				items.set(i, (SelectItem) resolve(items.get(i)));
			}
			TableExpression from = query.getTableExpression();
			// resolve rebuilds predicate and logical nodes, so the condition has to be stored back
			// rather than changed in place.
			from.setCondition(from.getCondition() == null ? null : resolve(from.getCondition()));
			List<SelectQuery.OrderItem> order = query.getOrderBy();
			for (int i = 0; i < order.size(); i++) {
				// Order items are replaced because a resolved expression can be a new node.
				order.set(i, new SelectQuery.OrderItem(resolve(order.get(i).expr), order.get(i).desc));
			}
			// A FROM-less SELECT has one empty row, kept when its WHERE holds.
			if (local && (from.getCondition() == null || new EvaluationContext(connection, null, null).test(from.getCondition()))) {
				localRows.add(new Object[0]);
			}
		} catch (SQLException ex) {
			throw ex;
		} catch (Exception ex) {
			throw ServiceErrors.wrap(ex);
		}
		if (local) {
			// With no table columns, each select item is evaluated once on the empty row, or not
			// at all when the WHERE failed.
			select(labels, new Column[0], localRows);
		} else {
			run(qs, labels);
		}
	}

	/**
	 * Runs a statement that needs the service: a SELECT with a FROM clause, INSERT, UPDATE, DELETE
	 * or EXEC. This is where the operation layer joins in: it sets the update count, or hands the
	 * table's columns and rows to {@link #select}.
	 */
	void run(QueryStatement qs, List<String> labels) throws SQLException {
		OperationRunner.run(this, connection, qs, labels);
	}

	/**
	 * Evaluates the select list over each table row ({@code *} gives every table column), then
	 * applies OFFSET, LIMIT and the statement's maximum row count.
	 */
	void select(List<String> labels, Column[] tableColumns, List<Object[]> tableRows) throws SQLException {
		List<ExpressionNode> exprs = new ArrayList<ExpressionNode>();
		List<Column> cols = new ArrayList<Column>();
		ColumnList tableList = new ColumnList(tableColumns);
		SelectItemList<SelectItem> items = query.getSelectItems();
		for (int i = 0; i < items.size(); i++) {
			SelectItem item = items.get(i);
			// A bare * expands into every table column, in table order.
			if ("*".equals(item.getName()) && item.isColumn()) {
				for (Column c : tableColumns) {
					exprs.add(new SelectItem(c.getName()));
					cols.add(c);
				}
				continue;
			}
			Column c = item.isColumn() ? tableList.getColumn(item.getName()) : null;
			// -99 marks a type that is not known before evaluation; it is filled in from the
			// values further down.
			int type = -99;
			if (c != null) {
				type = c.getDataType();
			} else if (item instanceof ServerFunctionItem) {
				type = ScalarFunction.forName(item.getName()).getReturnType();
			}
			exprs.add(item);
			Column col = new Column(labels.get(i), type, c != null ? c.getSize() : TypeMapper.resolveSizes(tableList, type, null, null, null, false)[0]);
			// A table column keeps what the schema says of it under its label.
			if (c != null) {
				col.setProperty("IsReadOnly", c.getProperty("IsReadOnly"));
				col.setProperty("IsNullable", c.getProperty("IsNullable"));
			}
			cols.add(col);
		}
		// Offset and limit are clamped to the row count, then maxRows caps the slice. With 10
		// rows, OFFSET 3, LIMIT 5 and maxRows 2, from is 3 and to goes from 8 to 5, so rows 3 and
		// 4 are returned.
		int from = query.getOffset() == null ? 0 : Math.min(query.getOffset(), tableRows.size());
		int to = query.getLimit() == null ? tableRows.size() : Math.min(from + query.getLimit(), tableRows.size());
		if (maxRows > 0) {
			to = Math.min(to, from + maxRows);
		}
		EvaluationContext ctx = new EvaluationContext(connection, tableList, tableColumns);
		rows = new ArrayList<Object[]>();
		try {
			for (Object[] row : tableRows.subList(from, to)) {
				ctx.setRow(row);
				Object[] out = new Object[exprs.size()];
				for (int i = 0; i < out.length; i++) {
					out[i] = ctx.evaluate(exprs.get(i));
				}
				rows.add(out);
			}
		} catch (SQLException ex) {
			throw ex;
		} catch (Exception ex) {
			throw ServiceErrors.wrap(ex);
		}
		for (int i = 0; i < cols.size(); i++) {
			if (cols.get(i).getDataType() == -99) {
				// With no rows, the type comes from the expression's own value; otherwise it comes
				// from the first row's value in that column.
				int type = sqlTypeOf(rows.isEmpty() ? exprs.get(i).getValue().getObject() : rows.get(0)[i]);
				cols.set(i, new Column(cols.get(i).getName(), type, TypeMapper.resolveSizes(tableList, type, null, null, null, false)[0]));
			}
		}
		columns = cols.toArray(new Column[0]);
	}

	/**
	 * Resolves an expression bottom-up: function parameters first, then the rewriters, then a check
	 * that the function exists, so an unknown function fails before any call to the service.
	 */
	public ExpressionNode resolve(ExpressionNode e) throws Exception {
		if (e instanceof ServerFunctionItem) {
			SelectItemList<ExpressionNode> ps = ((ServerFunctionItem) e).getParameters();
			for (int i = 0; i < ps.size(); i++) {
				ps.set(i, resolve(ps.get(i)));
			}
			// Rewriters see the function after its parameters are resolved, and each rewriter may
			// replace it for the next.
			for (ExpressionRewriter r : REWRITERS) {
				if (r.matchesExpression((SelectItem) e)) {
					e = r.rewriteExpression((SelectItem) e);
				}
			}
			// Aggregates skip this check.
			if (!((ServerFunctionItem) e).isAggregate()) {
				ScalarFunction.forName(((ServerFunctionItem) e).getName());
			}
		} else if (e instanceof SelectItem && ((SelectItem) e).expression != null) {
			((SelectItem) e).expression = resolve(((SelectItem) e).expression);
		} else if (e instanceof PredicateNode) {
			PredicateNode p = (PredicateNode) e;
			// Predicate, logical and NOT nodes are rebuilt as new objects, while function items,
			// select items and lists are changed in place.
			return new PredicateNode(resolve(p.getLeft()), p.getOperator(), resolve(p.getRight()));
		} else if (e instanceof LogicalNode) {
			LogicalNode l = (LogicalNode) e;
			return new LogicalNode(l.getOperator(), resolve(l.getLeft()), resolve(l.getRight()));
		} else if (e instanceof NotNode) {
			return new NotNode(resolve(((NotNode) e).getOperand()));
		} else if (e instanceof ListNode) {
			SelectItemList<ExpressionNode> items = ((ListNode) e).getItems();
			for (int i = 0; i < items.size(); i++) {
				items.set(i, resolve(items.get(i)));
			}
		}
		// Any other node, such as a literal or a plain column, is returned unchanged.
		return e;
	}

	/** The java.sql.Types type of a bound or computed value. */
	static int sqlTypeOf(Object v) {
		// A null value binds as VARCHAR, and any class not listed here also falls back to VARCHAR.
		if (v instanceof String || v == null) {
			return Types.VARCHAR;
		}
		// Narrower integers widen to INTEGER, and Float widens to DOUBLE.
		if (v instanceof Integer || v instanceof Short || v instanceof Byte) {
			return Types.INTEGER;
		}
		if (v instanceof Long) {
			return Types.BIGINT;
		}
		if (v instanceof Double || v instanceof Float) {
			return Types.DOUBLE;
		}
		if (v instanceof BigDecimal) {
			return Types.DECIMAL;
		}
		if (v instanceof Boolean) {
			return Types.BOOLEAN;
		}
		if (v instanceof Timestamp) {
			return Types.TIMESTAMP;
		}
		if (v instanceof java.sql.Date) {
			return Types.DATE;
		}
		if (v instanceof Time) {
			return Types.TIME;
		}
		if (v instanceof byte[]) {
			return Types.VARBINARY;
		}
		return Types.VARCHAR;
	}

	public boolean hasResultSet() {
		// Only select sets columns, so a statement that produced an update count has no result
		// set.
		return columns != null;
	}

	public Column[] getColumns() {
		return columns;
	}

	public List<Object[]> getRows() {
		return rows;
	}

	/** The statement as parsed and resolved, for the result's metadata. */
	public SelectQuery getQuery() {
		return query;
	}

	public int getUpdateCount() {
		return updateCount;
	}

	public Statement getStatement() {
		return statement;
	}
}
