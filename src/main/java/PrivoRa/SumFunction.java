/*
 * Computes the SUM result column type once per instance, widening small integer inputs, and reuses
 * the cached type on later calls.
 */
package PrivoRa;

import java.sql.Types;
import java.util.List;

final class SumFunction extends AggregateFunction {

	public SumFunction(ServerFunctionItem item, List<ExpressionNode> args) {
		super(item, "SUM", args);
	}

	@Override
	public ColumnType evaluate(EvaluationContext ctx) throws Exception {
		if (cachedResult == null) {
			ColumnType result = super.evaluate(ctx);
			// Widen small integer types so the sum has room to grow.
			int maxsizedType = -1;
			// TINYINT becomes INTEGER, and SMALLINT and INTEGER become BIGINT, with sizes looked
			// up for the new type; any other type is kept as the base class returned it.
			switch (result.sqlType) {
			case Types.TINYINT:
				maxsizedType = Types.INTEGER;
				break;
			case Types.SMALLINT:
			case Types.INTEGER:
				maxsizedType = Types.BIGINT;
				break;
			}
			if (maxsizedType == -1) {
				cachedResult = result;
			} else {
				int[] sizes = TypeMapper.resolveSizes(ctx.getMetadata(), maxsizedType, null, null, null, false);
				cachedResult = new ColumnType(maxsizedType, sizes[0], sizes[1], sizes[2]);
			}
		}
		return cachedResult;
	}
	private ColumnType cachedResult;

}
