/*
 * Implements PI as a DOUBLE-typed scalar function; evaluate validates the arguments through
 * checkArguments and returns pi as a Double.
 */
package PrivoRa;

import java.sql.Types;

public class PiFunction extends ScalarFunction{

	public PiFunction() {
		super("PI", Types.DOUBLE, 0, 0);
	}
	@Override
	public Object evaluate(EvaluationContext ctx, Object args[]) throws Exception {
		checkArguments(args);
		return Double.valueOf(3.14159265358979311600D);
	}
}
