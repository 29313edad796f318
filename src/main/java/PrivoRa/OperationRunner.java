/*
 * Executes a parsed statement by its kind. EXEC becomes a procedure call, INSERT/UPDATE/DELETE
 * become row operations with an update count, LastResultInfo is read from the connection's store,
 * and everything else is a search. A search sends a pruned WHERE, the needed columns and, when
 * safe, LIMIT/OFFSET to the service. The text rows that come back are typed by materialise and
 * then filtered, sorted or aggregated locally by complete.
 */
package PrivoRa;

import java.sql.SQLException;
import java.text.SimpleDateFormat;
import java.sql.Types;
import java.util.ArrayList;
import java.util.Date;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;
import java.util.TimeZone;

/**
 * Runs a statement that needs the service through EloquaOperationExecutor (OptionListOperation
 * for OptionListElement) on an operation session, and completes what the service does not: the
 * rest of the WHERE, ORDER BY, COUNT and SUM, the select list, OFFSET and LIMIT.
 */
final class OperationRunner {
	/**
	 * Pseudo-table kept in the connection's ResultInfoStore: reads never call the service, and
	 * writes compare its rows before and after.
	 */
	private static final String RESULT_INFO = "LastResultInfo";

	private OperationRunner() {
	}

	static void run(Command cmd, Connection conn, QueryStatement qs, List<String> labels) throws SQLException {
		SelectQuery q = qs.getSelect();
		String table = q.getTableName();
		if (q instanceof ExecStatement) {
			RequestParams input = new RequestParams();
			for (SelectItem item : q.getSelectItems()) {
				// Each select item's name becomes an input parameter holding its value as text, or
				// null.
				input.set(item.getName(), item.getValue().asString(null));
			}
			procedure(cmd, execute(conn, null, table, null, input));
		} else if (q instanceof InsertStatement || q instanceof UpdateStatement || q instanceof DeleteStatement) {
			String op = "eloquaDeleteRow";
			if (q instanceof InsertStatement) {
				op = "eloquaAppendRow";
			} else if (q instanceof UpdateStatement) {
				op = "eloquaUpdateRow";
			}
			// Every written column must exist in the schema or be a configured pseudo-column; this
			// is checked before any request is made.
			ColumnList written = new ColumnList(TableColumns.getColumns(conn, table));
			for (SelectItem item : q.getSelectItems()) {
				if (!written.hasColumn(item.getName()) && !pseudo(table, item.getName())) {
					throw ServiceErrors.create("Query", "Column {0} not found", item.getName());
				}
			}
			// Snapshot taken before the write so that updateCount can tell which LastResultInfo
			// rows the operation added.
			List<RequestParams> before = List.of(conn.getResultInfoStore().getRows(RESULT_INFO));
			List<RequestParams> rows = execute(conn, qs, op, table, new RequestParams());
			cmd.updateCount = updateCount(rows, before, conn.getResultInfoStore().getRows(RESULT_INFO));
		} else if (RESULT_INFO.equalsIgnoreCase(table)) {
			ResultInfoStore store = conn.getResultInfoStore();
			Column[] cols = store.getColumns(RESULT_INFO);
			complete(cmd, conn, labels, cols, materialise(store.getRows(RESULT_INFO), cols), null);
		} else {
			search(cmd, conn, labels, q);
		}
	}

	/** Runs operation on a new session: the connection's properties, the table and the input. */
	static List<RequestParams> execute(Connection conn, QueryStatement handed, String operation, String table, RequestParams input)
			throws ServiceException {
		OperationSession s = new OperationSession();
		s.putObjectValue("connection", conn);
		s.putObjectValue("query", handed);
		conn.copyProperties(s.getHeaderRow());
		s.getHeaderRow().set("operation", operation);
		if (table != null) {
			s.getHeaderRow().set("elementName", table);
			s.getHeaderRow().set("tableName", table);
		}
		// Input values go into the root's pending row, where getColumnValue finds them after the
		// current row and the header.
		StringUtils.mergeParams(input, s.getPendingRow(), true);
		(StringUtils.areEqual(table, "OptionListElement") ? new OptionListOperation() : new EloquaOperationExecutor()).executeOperation(s);
		return s.getCommittedRows();
	}

	private static void search(Command cmd, Connection conn, List<String> labels, SelectQuery q) throws SQLException {
		String table = q.getTableName();
		Column[] cols = TableColumns.getColumns(conn, table);
		ExpressionNode where = q.getTableExpression().getCondition();
		where = where == null ? null : new DateToRangeConverter().convert(where);
		q.getTableExpression().setCondition(where);
		boolean aggregate = false;
		SelectQuery push = q.clone();
		// The select list sent to the service is rebuilt to hold only COUNT and the plain columns
		// the query touches.
		push.items = new SelectItemList<SelectItem>();
		List<String> names = new ArrayList<String>();
		for (SelectItem item : q.getSelectItems()) {
			if (item instanceof ServerFunctionItem && ((ServerFunctionItem) item).isAggregate()) {
				aggregate = true;
				// Only COUNT is forwarded; SUM and other aggregates are computed locally from the
				// rows.
				if ("COUNT".equals(item.getName())) {
					push.items.add(item);
				}
			}
			// Columns used by select items, WHERE and ORDER BY are gathered once each, in
			// first-seen order, so that local evaluation has every value.
			columnsOf(item, names);
		}
		columnsOf(where, names);
		for (SelectQuery.OrderItem o : q.getOrderBy()) {
			columnsOf(o.expr, names);
		}
		for (String n : names) {
			push.items.add(new SelectItem(n));
		}
		// Only the pushable part goes to the service; complete still applies the full condition.
		push.getTableExpression().setCondition(prune(where));
		push.orderBy.clear();
		// LIMIT and OFFSET are pushed only when nothing is filtered, sorted or aggregated locally,
		// since those would change which rows fall in the window. LIMIT 0 is always kept local.
		boolean pushLimit = where == null && q.getOrderBy().isEmpty() && !aggregate && !Integer.valueOf(0).equals(q.limit);
		if (!pushLimit) {
			push.limit = null;
			push.offset = null;
		}
		List<RequestParams> found = execute(conn, new QueryStatement(push), "eloquaSearch", table, new RequestParams());
		List<RequestParams> counts = found;
		// The service's count comes without the rows that SUM needs, and misses the part of the WHERE its bulk filter
		// can't take: then the rows are read and counted here.
		boolean summed = q.getSelectItems().stream().anyMatch(item -> item instanceof ServerFunctionItem && !"COUNT".equals(item.getName())
				&& ((ServerFunctionItem) item).isAggregate());
		// Example: COUNT(*) with WHERE a = 1 OR f(b) > 2 prunes to null, which is not where, so a
		// second search without COUNT fetches the rows and the empty counts makes aggregate count
		// them.
		if (push.items.stream().anyMatch(item -> item instanceof ServerFunctionItem) && (summed || where != null
				&& (prune(where) != where || !new EloquaQueryBuilder().takesAll(where, new ColumnList(cols), q.getSelectItems(), table)))) {
			push.items.removeIf(item -> item instanceof ServerFunctionItem);
			found = execute(conn, new QueryStatement(push), "eloquaSearch", table, new RequestParams());
			counts = new ArrayList<RequestParams>();
		}
		if (pushLimit) {
			// Cleared on q once the service has applied the window.
			q.limit = null;
			q.offset = null;
		}
		complete(cmd, conn, labels, cols, materialise(found.toArray(new RequestParams[0]), cols), aggregate ? counts : null);
	}

	/** Filters, sorts and projects the rows; with found given, folds them into the one aggregate row. */
	private static void complete(Command cmd, Connection conn, List<String> labels, Column[] cols, List<Object[]> rows,
			List<RequestParams> found) throws SQLException {
		SelectQuery q = cmd.getQuery();
		EvaluationContext ctx = new EvaluationContext(conn, new ColumnList(cols), cols);
		List<ExpressionNode> conjuncts = new ArrayList<ExpressionNode>();
		// The WHERE is split on top-level AND so that each conjunct can be skipped on its own.
		split(q.getTableExpression().getCondition(), conjuncts);
		try {
			List<Object[]> kept = new ArrayList<Object[]>();
			for (Object[] row : rows) {
				ctx.setRow(row);
				boolean pass = true;
				for (ExpressionNode c : conjuncts) {
					// A conjunct naming an absent pseudo-column passes: with SegmentID configured
					// as one, WHERE SegmentID = 5 AND Name = 'x' tests only Name locally.
					pass = pass && (absent(c, cols, row, q.getTableName()) || ctx.test(c));
				}
				if (pass) {
					kept.add(row);
				}
			}
			if (found != null) {
				aggregate(cmd, ctx, labels, kept, found);
				return;
			}
			List<Object[]> sorted = new ArrayList<Object[]>(kept);
			sorted.sort((a, b) -> compare(ctx, q, a, b));
			cmd.select(labels, cols, sorted);
		} catch (SQLException e) {
			// SQLExceptions pass through unchanged; anything else, including the
			// IllegalStateException from compare, is wrapped by ServiceErrors.
			throw e;
		} catch (Exception e) {
			throw ServiceErrors.wrap(e);
		}
	}

	/** The one row of a select list of aggregates: COUNT as the service counted (or over the rows when found is empty), SUM over the rows. */
	private static void aggregate(Command cmd, EvaluationContext ctx, List<String> labels, List<Object[]> rows, List<RequestParams> found)
			throws Exception {
		SelectItemList<SelectItem> items = cmd.getQuery().getSelectItems();
		Column[] cols = new Column[items.size()];
		Object[] out = new Object[items.size()];
		for (int i = 0; i < items.size(); i++) {
			SelectItem item = items.get(i);
			if (item instanceof ServerFunctionItem && ((ServerFunctionItem) item).isAggregate()) {
				AggregateFunction f = AggregateFunction.of((ServerFunctionItem) item);
				// The aggregate's column type comes from evaluating the function against the
				// context.
				ColumnType t = f.evaluate(ctx);
				cols[i] = new Column(labels.get(i), t.sqlType, t.size);
				String key = ((ServerFunctionItem) item).getColumnName();
				// A non-empty found is trusted: the service's first row is read under the item's
				// column name, or under COUNT when the item has none.
				if ("COUNT".equals(item.getName()) && !found.isEmpty()) {
					String n = found.get(0).get(StringUtils.isEmpty(key) ? "COUNT" : key);
					out[i] = TypeConverter.fromText(n, t.sqlType);
				} else {
					for (Object[] row : rows) {
						ctx.setRow(row);
						// A star key accumulates whole rows; other aggregates accumulate the
						// evaluated first parameter.
						f.accumulate("*".equals(key) ? row : ctx.evaluate(((ServerFunctionItem) item).getParameters().get(0)));
					}
					out[i] = TypeConverter.fromText(TypeConverter.asString(f.result(), null), t.sqlType);
				}
			} else {
				// With no kept rows, a non-aggregate item stays null; otherwise it takes its value
				// from the first kept row.
				if (!rows.isEmpty()) {
					ctx.setRow(rows.get(0));
					out[i] = ctx.evaluate(item);
				}
				cols[i] = new Column(labels.get(i), Command.sqlTypeOf(out[i]), 2000);
			}
		}
		cmd.columns = cols;
		cmd.rows = new ArrayList<Object[]>();
		cmd.rows.add(out);
	}

	/** ORDER BY over two rows: nulls first when ascending; an alias or a number names its select item. */
	private static int compare(EvaluationContext ctx, SelectQuery q, Object[] a, Object[] b) {
		try {
			for (SelectQuery.OrderItem o : q.getOrderBy()) {
				ExpressionNode e = o.expr;
				// A numeric term is a 1-based select position, so ORDER BY 2 sorts by the second
				// select item.
				if (e instanceof Literal && ((Literal) e).getType() == LiteralType.NUMBER) {
					e = q.getSelectItems().get(TypeConverter.asInt(((Literal) e).getObject(), 0) - 1);
				}
				for (SelectItem item : q.getSelectItems()) {
					// A bare name matching a select alias is replaced by that item's expression,
					// so ORDER BY total works for SUM(x) AS total.
					if (e instanceof SelectItem && ((SelectItem) e).isColumn() && item.hasAlias()
							&& item.getAlias().equalsIgnoreCase(((SelectItem) e).getName())) {
						e = item.getExpression();
					}
				}
				ctx.setRow(a);
				Object x = ctx.evaluate(e);
				ctx.setRow(b);
				Object y = ctx.evaluate(e);
				int c;
				// Nulls sort first ascending and, because DESC negates c, last descending.
				if (x == null) {
					c = y == null ? 0 : -1;
				} else if (y == null) {
					c = 1;
				} else {
					c = TypeConverter.compare(x, y);
				}
				if (c != 0) {
					return o.desc ? -c : c;
				}
			}
			return 0;
		} catch (Exception e) {
			// A comparator cannot throw checked exceptions, so failures leave unchecked and
			// complete wraps them.
			throw new IllegalStateException(ExceptionUtils.getMessage(e), e);
		}
	}

	/** Each row's values in the order of cols; a name the row lacks is NULL, or ABSENT for a pseudo-column the schema marks. */
	static List<Object[]> materialise(RequestParams[] found, Column[] cols) {
		List<Object[]> rows = new ArrayList<Object[]>();
		for (RequestParams r : found) {
			Object[] row = new Object[cols.length];
			for (int i = 0; i < cols.length; i++) {
				// Pseudo-columns missing from a row become ABSENT rather than NULL so that
				// complete can skip their conditions; a data type of -99 is typed as VARCHAR.
				boolean inputOnly = StringUtils.parseBoolean(cols[i].getProperty("IsPseudoColumn"), false);
				if (r.count(cols[i].getName()) == 0 && inputOnly) {
					row[i] = EvaluationContext.ABSENT;
				} else {
					row[i] = TypeConverter.fromText(toText(r.get(cols[i].getName()), cols[i].getDataType()), cols[i].getDataType() == -99 ? Types.VARCHAR : cols[i].getDataType());
				}
			}
			rows.add(row);
		}
		return rows;
	}

	/** The REST service writes datetimes as Unix seconds; they are read as UTC text. */
	private static String toText(String v, int type) {
		if ((type == Types.TIMESTAMP || type == Types.DATE) && StringUtils.isNumeric(v)) {
			SimpleDateFormat f = new SimpleDateFormat("yyyy-MM-dd HH:mm:ss");
			f.setTimeZone(TimeZone.getTimeZone("UTC"));
			// Seconds are scaled to milliseconds, so "0" becomes 1970-01-01 00:00:00.
			return f.format(new Date(Long.parseLong(v) * 1000L));
		}
		return v;
	}

	/** The procedure's rows: every key not starting with "@", as text. */
	private static void procedure(Command cmd, List<RequestParams> found) {
		Map<String, Column> cols = new LinkedHashMap<String, Column>();
		for (RequestParams r : found) {
			for (String n : r.names()) {
				if (!n.startsWith("@")) {
					// Columns are deduplicated case-insensitively, keeping the first spelling and
					// the first-seen order across all rows; keys such as @affectedrows are left
					// out.
					cols.putIfAbsent(n.toLowerCase(), new Column(n, Types.VARCHAR, 2000));
				}
			}
		}
		cmd.columns = cols.values().toArray(new Column[0]);
		cmd.rows = new ArrayList<Object[]>();
		for (RequestParams r : found) {
			Object[] row = new Object[cmd.columns.length];
			for (int i = 0; i < row.length; i++) {
				row[i] = r.get(cmd.columns[i].getName());
			}
			cmd.rows.add(row);
		}
	}

	/** The sum of @affectedrows; else the successful rows new in LastResultInfo; else the rows. */
	private static int updateCount(List<RequestParams> rows, List<RequestParams> before, RequestParams[] after) {
		int sum = 0;
		boolean counted = false;
		for (RequestParams r : rows) {
			if (r.get("@affectedrows") != null) {
				counted = true;
				// Two rows with @affectedrows 3 and 2 give 5, and the other sources are then
				// ignored.
				sum += Integer.parseInt(r.get("@affectedrows"));
			}
		}
		if (counted) {
			return sum;
		}
		boolean stored = false;
		for (RequestParams r : after) {
			// Each LastResultInfo row not present before the write counts 1 when Success is
			// exactly True.
			if (!before.contains(r)) {
				stored = true;
				sum += "True".equals(r.get("Success")) ? 1 : 0;
			}
		}
		return stored ? sum : rows.size();
	}

	/** The part of the condition the service can take: column op constant, AND, OR of pushable sides. */
	static ExpressionNode prune(ExpressionNode e) {
		if (e instanceof LogicalNode) {
			LogicalNode l = (LogicalNode) e;
			ExpressionNode a = prune(l.getLeft()), b = prune(l.getRight());
			// An unchanged subtree is returned as the same object, which search relies on when it
			// compares prune(where) with where by identity.
			if (a == l.getLeft() && b == l.getRight()) {
				return e;
			}
			if (l.getOperator() == LogicalOperator.Or) {
				// An OR with an unpushable side is dropped whole, because sending one side alone
				// would lose rows the other side matches.
				return null;
			}
			if (a == null) {
				return b;
			}
			// An AND keeps the sides that survive: a = 1 AND f(b) > 2 becomes a = 1.
			return b == null ? a : new LogicalNode(LogicalOperator.And, a, b);
		}
		if (e instanceof PredicateNode) {
			PredicateNode p = (PredicateNode) e;
			ExpressionNode r = p.getRight();
			boolean constant = r instanceof ListNode ? ((ListNode) r).getItems().stream().allMatch(ExpressionNode::isConstant) : r.isConstant();
			boolean column = p.getLeft() instanceof SelectItem && ((SelectItem) p.getLeft()).isColumn();
			// NOT LIKE and NOT IN are never pushed, and IN qualifies only when every list item is
			// constant.
			return column && constant && p.getOperator() != ComparisonOperator.NOT_LIKE && p.getOperator() != ComparisonOperator.NOT_IN ? e : null;
		}
		return null;
	}

	private static void split(ExpressionNode e, List<ExpressionNode> out) {
		// Only AND is split; an OR stays one conjunct, and a null condition adds nothing.
		if (e instanceof LogicalNode && ((LogicalNode) e).getOperator() == LogicalOperator.And) {
			split(((LogicalNode) e).getLeft(), out);
			split(((LogicalNode) e).getRight(), out);
		} else if (e != null) {
			out.add(e);
		}
	}

	/**
	 * True when the condition names an input-only pseudo-column the service uses but rows do not
	 * carry, such as LeadScoringName or SegmentID, or one the schema marks and the row lacks.
	 */
	private static boolean absent(ExpressionNode c, Column[] cols, Object[] row, String table) {
		List<String> names = new ArrayList<String>();
		columnsOf(c, names);
		for (String n : names) {
			int i = 0;
			while (i < cols.length && !cols[i].getName().equalsIgnoreCase(n)) {
				i++;
			}
			// A name outside the schema is absent when it is a configured pseudo-column; a schema
			// column is absent when the row holds ABSENT.
			if (i == cols.length ? pseudo(table, n) : row[i] == EvaluationContext.ABSENT) {
				return true;
			}
		}
		return false;
	}

	/** True when n is one of the connector's pseudo-columns, by itself or as table.n. */
	private static boolean pseudo(String table, String n) {
		for (String p : ConnectorSettings.current.getList(SettingKey.PseudoColumns)) {
			if (p.equalsIgnoreCase(n) || p.equalsIgnoreCase(table + "." + n)) {
				return true;
			}
		}
		return false;
	}

	/** Adds the names of the columns e refers to. */
	private static void columnsOf(ExpressionNode e, List<String> names) {
		if (e instanceof ServerFunctionItem) {
			for (ExpressionNode p : ((ServerFunctionItem) e).getParameters()) {
				columnsOf(p, names);
			}
		} else if (e instanceof SelectItem) {
			SelectItem item = (SelectItem) e;
			// A repeated column is added once, and a non-column item is searched through its
			// expression.
			if (item.isColumn() && !names.contains(item.getName())) {
				names.add(item.getName());
			} else if (item.expression != null) {
				columnsOf(item.expression, names);
			}
		} else if (e instanceof PredicateNode) {
			columnsOf(((PredicateNode) e).getLeft(), names);
			columnsOf(((PredicateNode) e).getRight(), names);
		} else if (e instanceof LogicalNode) {
			columnsOf(((LogicalNode) e).getLeft(), names);
			columnsOf(((LogicalNode) e).getRight(), names);
		} else if (e instanceof NotNode) {
			columnsOf(((NotNode) e).getOperand(), names);
		} else if (e instanceof ListNode) {
			for (ExpressionNode i : ((ListNode) e).getItems()) {
				columnsOf(i, names);
			}
		}
	}
}
