/*
 * Builds and runs one aggregate: of chooses the class by name, evaluate reports the type the
 * result will have, accumulate takes one value per row, and result reads the total afterwards. The
 * running state is the count of non-null values and a BigDecimal sum, so one object serves a
 * single pass over the rows.
 */
package PrivoRa;

import java.math.BigDecimal;
import java.sql.Types;
import java.util.List;

/**
 * An aggregate over all the rows (no GROUP BY): evaluate gives its result type, accumulate and
 * result its value.
 */
public class AggregateFunction {
	protected final ServerFunctionItem item;
	protected final String name;
	protected final List<ExpressionNode> args;
	/**
	 * Stays null until the first non-null value, so a sum over only nulls is null.
	 */
	private BigDecimal sum;
	private long count;

	public AggregateFunction(ServerFunctionItem item, String name, List<ExpressionNode> args) {
		this.item = item;
		this.name = name;
		this.args = args;
	}

	/** SUM gives a SumFunction; any other aggregate the base. */
	public static AggregateFunction of(ServerFunctionItem f) {
		return "SUM".equals(f.getName()) ? new SumFunction(f, f.getParameters()) : new AggregateFunction(f, f.getName(), f.getParameters());
	}

	/** COUNT is INTEGER; else the type of the column argument, or DOUBLE. Never null. */
	public ColumnType evaluate(EvaluationContext ctx) throws Exception {
		if ("COUNT".equals(name)) {
			// COUNT ignores its argument and its type.
			return new ColumnType(Types.INTEGER, 10, 10, 0);
		}
		ExpressionNode a = args.isEmpty() ? null : args.get(0);
		// Only a plain column argument with metadata available yields that column's type; an
		// expression, no argument or an unknown column falls back to DOUBLE.
		Column c = a instanceof SelectItem && ((SelectItem) a).isColumn() && ctx.getMetadata() != null
				? ctx.getMetadata().getColumn(((SelectItem) a).getName()) : null;
		return c == null ? new ColumnType(Types.DOUBLE, 15, 15, 0) : new ColumnType(c.getDataType(), c.getSize(), c.getPrecision(), c.getScale());
	}

	/** Adds one row's value of the argument; nulls are skipped. */
	public void accumulate(Object v) throws ServiceException {
		if (v != null) {
			count++;
			// For COUNT only the count moves; any other name also adds the value into sum.
			if (!"COUNT".equals(name)) {
				BigDecimal before = sum == null ? BigDecimal.ZERO : sum;
				sum = TypeConverter.asBigDecimal(v).add(before);
			}
		}
	}

	/** COUNT's count, or the sum (null over no values). */
	public Object result() {
		// The count comes back boxed as a Long.
		return "COUNT".equals(name) ? (Object) count : sum;
	}
}
