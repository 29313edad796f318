/*
 * Evaluates parsed expression trees against one row at a time. The caller builds it with the row
 * layout, sets each row with setRow, then calls test or evaluate. Column references resolve by
 * position in the layout, and function calls go to ScalarFunction with this context. AND, OR, NOT,
 * comparisons, IN and LIKE give TRUE, FALSE or null for unknown.
 */
package PrivoRa;

import java.sql.Time;
import java.sql.Timestamp;
import java.sql.Types;
import java.util.regex.Pattern;

/**
 * The context functions run in and the evaluator of expressions over one row: the schema, the
 * table's columns and the row's layout. Comparisons use SQL three-valued logic.
 */
public class EvaluationContext {
	/** The value of an input-only pseudo-column the service did not return for the row. It evaluates as null. */
	public static final Object ABSENT = new Object();

	private final Schema schema;
	private final ColumnList metadata;
	private final Column[] layout;
	/**
	 * Must hold one value per layout column, in the same order; it starts as all nulls.
	 */
	private Object[] row;

	public EvaluationContext(Schema schema, ColumnList tableColumns, Column[] rowLayout) {
		this.schema = schema;
		this.metadata = tableColumns;
		this.layout = rowLayout == null ? new Column[0] : rowLayout;
		this.row = new Object[layout.length];
	}

	public Schema getSchema() {
		return schema;
	}

	public ColumnList getMetadata() {
		return metadata;
	}

	public void setRow(Object[] row) {
		this.row = row;
	}

	/** True only when the condition is TRUE. */
	public boolean test(ExpressionNode cond) throws Exception {
		return Boolean.TRUE.equals(evaluate(cond));
	}

	public Object evaluate(ExpressionNode e) throws Exception {
		if (e instanceof SubqueryNode) {
			throw ServiceErrors.create("Query", "Subqueries are not supported.");
		}
		if (e instanceof ServerFunctionItem) {
			ServerFunctionItem f = (ServerFunctionItem) e;
			// Arguments are evaluated left to right before the function runs, so a failing
			// argument stops the call.
			Object[] args = new Object[f.getParameters().size()];
			for (int i = 0; i < args.length; i++) {
				args[i] = evaluate(f.getParameters().get(i));
			}
			ScalarFunction fn = ScalarFunction.forName(f.getName());
			Object v = fn.evaluate(this, args);
			// DateTime results become a JDBC Timestamp, or a Time when the function declares a
			// TIME return type.
			if (v instanceof DateTime) {
				Timestamp t = Timestamp.valueOf(((DateTime) v).toLocalDateTime());
				return fn.getReturnType() == Types.TIME ? new Time(t.getTime()) : t;
			}
			return v;
		}
		if (e instanceof SelectItem) {
			SelectItem item = (SelectItem) e;
			return item.expression != null ? evaluate(item.expression) : column(item.getName());
		}
		if (e instanceof PredicateNode) {
			return predicate((PredicateNode) e);
		}
		if (e instanceof LogicalNode) {
			LogicalNode l = (LogicalNode) e;
			// For AND a FALSE operand decides the result, and for OR a TRUE one does; the right
			// side is evaluated only when the left does not decide. E.g. NULL AND FALSE is FALSE,
			// while NULL OR FALSE is null.
			boolean and = l.getOperator() == LogicalOperator.And;
			Boolean a = bool(evaluate(l.getLeft()));
			if (a != null && a != and) {
				return a;
			}
			Boolean b = bool(evaluate(l.getRight()));
			if (b != null && b != and) {
				return b;
			}
			return a == null || b == null ? null : and;
		}
		if (e instanceof NotNode) {
			Boolean b = bool(evaluate(((NotNode) e).getOperand()));
			return b == null ? null : !b;
		}
		return e.getValue().getObject();
	}

	private Object column(String name) throws ServiceException {
		for (int i = 0; i < layout.length; i++) {
			if (layout[i].getName().equalsIgnoreCase(name)) {
				// ABSENT reads as null, so an absent pseudo-column behaves like SQL NULL in every
				// comparison.
				return row[i] == ABSENT ? null : row[i];
			}
		}
		throw ServiceErrors.create("Query", "Column {0} not found", name);
	}

	private Object predicate(PredicateNode p) throws Exception {
		Object l = evaluate(p.getLeft());
		ComparisonOperator op = p.getOperator();
		if (op == ComparisonOperator.IS || op == ComparisonOperator.IS_NOT) {
			// The right operand is not evaluated; only whether the left is null matters.
			return (l == null) == (op == ComparisonOperator.IS);
		}
		if (l == null) {
			return null;
		}
		if (op == ComparisonOperator.IN || op == ComparisonOperator.NOT_IN) {
			// found becomes null once a NULL item is seen. So 3 IN (1, NULL) is null, 3 IN (NULL,
			// 3) is TRUE and 3 NOT IN (1, 2) is TRUE. The right side must be a ListNode.
			Boolean found = false;
			for (ExpressionNode item : ((ListNode) p.getRight()).getItems()) {
				Object v = evaluate(item);
				if (v == null) {
					found = null;
				} else if (TypeConverter.compare(l, v) == 0) {
					return op == ComparisonOperator.IN;
				}
			}
			return found == null ? null : op == ComparisonOperator.NOT_IN;
		}
		Object r = evaluate(p.getRight());
		if (r == null) {
			return null;
		}
		if (op == ComparisonOperator.LIKE || op == ComparisonOperator.NOT_LIKE) {
			return like(TypeConverter.asString(l, ""), TypeConverter.asString(r, "")) == (op == ComparisonOperator.LIKE);
		}
		int c = TypeConverter.compare(l, r);
		switch (op) {
		case EQUAL:
			return c == 0;
		case NOT_EQUAL:
			return c != 0;
		case BIGGER:
			return c > 0;
		case BIGGER_EQUAL:
			return c >= 0;
		case SMALLER:
			return c < 0;
		default:
			// Any remaining operator is treated as <=.
			return c <= 0;
		}
	}

	/** % is any text and _ any one character, ignoring case. */
	private static boolean like(String value, String pattern) {
		// Every other character is quoted, so regex symbols match literally; e.g. 'a_c%' matches
		// "ABCdef". There is no escape character.
		StringBuilder re = new StringBuilder();
		for (char c : pattern.toCharArray()) {
			if (c == '%') {
				re.append(".*");
			} else if (c == '_') {
				re.append(".");
			} else {
				re.append(Pattern.quote(String.valueOf(c)));
			}
		}
		return Pattern.compile(re.toString(), Pattern.CASE_INSENSITIVE | Pattern.DOTALL).matcher(value).matches();
	}

	private static Boolean bool(Object v) throws ServiceException {
		return v == null ? null : TypeConverter.asBoolean(v);
	}
}
