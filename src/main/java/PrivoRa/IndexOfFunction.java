/*
 * Implements the SQL INDEXOF scalar function by converting its two or three arguments to strings.
 * It passes them to a shared TextFunctions instance and converts the string result back to an int.
 */
package PrivoRa;

import java.sql.Types;

/**
 * Matches SQL "INDEXOF" function.
 */
public class IndexOfFunction extends ScalarFunction {
    private static final TextFunctions f_formatter =
        new TextFunctions();

    /**
     * Creates a new instance of the IndexOfFunction class.
     */
    public IndexOfFunction() {
        super("INDEXOF", Types.INTEGER, 2, 3);
    }

    @Override
    public Object evaluate(EvaluationContext context, Object[] arguments) throws Exception {
        checkArguments(arguments);

        // A null input or search string yields NULL rather than an index.
        if (isNull(arguments[0]) || isNull(arguments[1]))
            return null;

        String input = converter.asString(arguments[0], null);
        String substr = converter.asString(arguments[1], null);
        String result;

        if (arguments.length == 2)
            result = f_formatter.indexOf(input, new String[] { substr });
        else {
            String ignore = converter.asString(arguments[2], null);

            // The optional third argument is passed along with the search string in the same
            // array.
            result = f_formatter.indexOf(input, new String[] { substr, ignore });
        }

        // The text result is parsed to an int, with -1 given to asInt as the default.
        return converter.asInt(result, -1);
    }
}
