package PrivoRa;

import java.sql.Types;

public class PositionFunction extends ScalarFunction {

	public PositionFunction() {
		// Takes exactly two arguments and searches for the first inside the second,
		// case-sensitively.
		super("POSITION", Types.INTEGER, 2, 2);
	}

	@Override
	public Object evaluate(EvaluationContext ctx, Object[] e) throws Exception {
		checkArguments(e);
		// Either argument null gives null. An empty search string gives 1, because indexOf returns
		// 0.
		if (isNull(e[0]) || isNull(e[1]))
			return null;
		String s = converter.asString(e[1], null); // this is the main value which we need to
									// search within.
		int ip = s.indexOf(converter.asString(e[0], null), 0);
		return ip + 1; // 1-based position, 0 when not found.
	}

}
