/*
 * Implements SUBSTRING with a 1-based start and an optional length. A start below 1 clamps to the
 * first character, a start past the end returns an empty string, and a missing length takes the
 * rest of the string.
 */
package PrivoRa;

import java.sql.Types;

public class SubstringFunction extends ScalarFunction {

	public SubstringFunction() {
		super("SUBSTRING", Types.VARCHAR, 2, 3);
	}

	@Override
	public Object evaluate(EvaluationContext ctx, Object args[]) throws Exception {
		checkArguments(args);
		if (isNull(args[0]))
			return null;
		String value = TypeConverter.asString(args[0], null);
		int begin = -1;
		begin = TypeConverter.asInt(args[1], 0) - 1;
		if (begin < 0)
			begin = 0;
		if (begin >= value.length())
			return "";
		int length = value.length() - begin;
		if (args.length > 2)
			length = TypeConverter.asInt(args[2], 0);
		// A negative length throws, while a length of 0 returns an empty string.
		if (length < 0)
			throw ServiceErrors.create("Function",
					ServiceErrors.localize("You must specify a positive number for the length."));
		// length turns into an end index capped at the string length: for SUBSTRING('hello', 2,
		// 3), begin is 1, the end is min(5, 4) = 4, and the result is "ell".
		length = Math.min(value.length(), begin + length);
		return value.substring(begin, length);
	}
}
