/*
 * Describes and looks up scalar SQL functions. Subclasses fix the name, return type and argument
 * range in the constructor and implement evaluate, calling checkArguments first. forName searches
 * a lazily built registry that holds one shared instance of each function, including two anonymous
 * ones defined inline.
 */
package PrivoRa;

import java.math.BigDecimal;
import java.sql.Timestamp;
import java.sql.Types;
import java.text.DecimalFormat;
import java.text.SimpleDateFormat;
import java.time.LocalDateTime;
import java.time.ZoneOffset;
import java.util.HashMap;
import java.util.Map;

/**
 * The base of the scalar functions: name, java.sql.Types return type, argument counts, and the
 * registry by name.
 */
public abstract class ScalarFunction {
	/**
	 * One converter is shared by every function.
	 */
	protected static final TypeConverter converter = new TypeConverter();

	private final String name;
	private final int returnType;
	private final int minArgs;
	private final int maxArgs;

	protected ScalarFunction(String name, int returnType, int minArgs, int maxArgs) {
		this.name = name;
		this.returnType = returnType;
		this.minArgs = minArgs;
		this.maxArgs = maxArgs;
	}

	public String getName() {
		return name;
	}

	public int getReturnType() {
		return returnType;
	}

	public abstract Object evaluate(EvaluationContext ctx, Object[] args) throws Exception;

	protected void checkArguments(Object[] args) throws ServiceException {
		// FORMAT takes exactly two arguments and SYSUTCDATETIME takes none, so a single argument
		// to it throws.
		if (args.length < minArgs || args.length > maxArgs) {
			throw ServiceErrors.create("Function", "The function {0} takes {1} to {2} arguments.", name, minArgs, maxArgs);
		}
	}

	protected static boolean isNull(Object v) {
		return v == null;
	}

	/** The function of that name, ignoring case. */
	public static ScalarFunction forName(String name) throws ServiceException {
		// Only the upper-cased name is looked up, so a function can be found only if its getName
		// is upper case.
		ScalarFunction f = Registry.MAP.get(name.toUpperCase());
		if (f == null) {
			throw ServiceErrors.create("Function", "The function {0} is not supported.", name);
		}
		return f;
	}

	/** Built on first use, so that subclasses are not created while this class initialises. */
	private static class Registry {
		/**
		 * The holder class initialises on first use of MAP, and class initialisation runs once
		 * even across threads.
		 */
		static final Map<String, ScalarFunction> MAP = build();

		private static Map<String, ScalarFunction> build() {
			Map<String, ScalarFunction> m = new HashMap<String, ScalarFunction>();
			ScalarFunction[] all = { new PiFunction(), new PositionFunction(), new OctetLengthFunction(),
					new SubstringFunction(), new IndexOfFunction(), new QuoteNameFunction(), new TimeFromPartsFunction(),
					new SumJsonFunction(),
					// The UTC time as a wall clock; UtcTimestampRewriter and UtcDateRewriter produce it.
					new ScalarFunction("SYSUTCDATETIME", Types.TIMESTAMP, 0, 0) {
						@Override
						public Object evaluate(EvaluationContext ctx, Object[] args) throws Exception {
							checkArguments(args);
							// Timestamp.valueOf reads the fields in the JVM's default zone, so at
							// 12:00 UTC the result prints 12:00 whatever the local zone.
							return Timestamp.valueOf(LocalDateTime.now(ZoneOffset.UTC));
						}
					},
					// FORMAT(value, pattern): dates by SimpleDateFormat, numbers by DecimalFormat.
					new ScalarFunction("FORMAT", Types.VARCHAR, 2, 2) {
						@Override
						public Object evaluate(EvaluationContext ctx, Object[] args) throws Exception {
							checkArguments(args);
							// A null value or pattern gives SQL NULL rather than an error.
							if (isNull(args[0]) || isNull(args[1])) {
								return null;
							}
							String pattern = converter.asString(args[1], null);
							if (args[0] instanceof Number) {
								// Going through BigDecimal of the text keeps the number as
								// printed: 1234.5 with "#,##0.00" gives "1,234.50" under an
								// English locale.
								return new DecimalFormat(pattern).format(new BigDecimal(args[0].toString()));
							}
							// Anything that isn't a Number is treated as a date through
							// TypeConverter.asTimestamp.
							return new SimpleDateFormat(pattern).format(TypeConverter.asTimestamp(args[0]));
						}
					} };
			for (ScalarFunction f : all) {
				// A later function with the same name replaces an earlier one.
				m.put(f.getName(), f);
			}
			return m;
		}
	}
}
