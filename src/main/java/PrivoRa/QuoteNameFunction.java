package PrivoRa;

import java.sql.Types;

/**
 * <code>QuoteNameFunction</code> formats the string in such a
 * way that special characters used as delimiters are properly escaped.
 */
public class QuoteNameFunction extends ScalarFunction {
/**
   * Creates a new instance of <code>QuoteNameFunction</code>.
   */
  public QuoteNameFunction() {
    super("QUOTENAME", Types.VARCHAR, 1, 2);
  }

  /**
   * Executes this function using the context and parameters provided.
   *
   * @param context The execution context.
   * @param parms The function parameter values.
   *
   * @return The function's resulting value of this function.
   */
  @Override
  public Object evaluate(EvaluationContext context, Object[] parms) throws Exception {
    checkArguments(parms);
    // Null input, empty input and input longer than 128 characters all return null.
    if (isNull(parms[0]) || converter.asString(parms[0],null).length() <= 0 || converter.asString(parms[0],null).length() > 128)
      return null;
    String inputString = converter.asString(parms[0],null);
    char outputDelimiter = ']';
    // Only the first character of the second argument is used. When it is absent, null or empty,
    // square brackets are used.
    if (parms.length > 1 && !isNull(parms[1]) && converter.asString(parms[1],null).length() > 0)
      outputDelimiter = converter.asString(parms[1],null).charAt(0);
    StringBuffer result = new StringBuffer();
    // Set the delimiter and add the start marker if appropriate
    switch (outputDelimiter) {
      // Either bracket of a pair selects that pair: the opening bracket starts the result and the
      // closing one ends it. QUOTENAME('a]b') gives [a]]b].
      case '[' :
      case ']' :
        if (outputDelimiter == '[')
          outputDelimiter = ']';
        if (outputDelimiter == ']')
          result.append('[');
        else
          result.append(outputDelimiter);
        break;
      case '<' :
      case '>' :
        if (outputDelimiter == '<')
          outputDelimiter = '>';
        if (outputDelimiter == '>')
          result.append('<');
        else
          result.append(outputDelimiter);
        break;
      case '(' :
      case ')' :
        if (outputDelimiter == '(')
          outputDelimiter = ')';
        if (outputDelimiter == ')')
          result.append('(');
        else
          result.append(outputDelimiter);
        break;
      case '{' :
      case '}' :
        if (outputDelimiter == '{')
          outputDelimiter = '}';
        if (outputDelimiter == '}')
          result.append('{');
        else
          result.append(outputDelimiter);
        break;
      // Quote characters use the same character at both ends.
      case '\'' :
        result.append('\'');
        break;
      case '"' :
        result.append('"');
        break;
      case '`' :
        result.append('`');
        break;
      // Any other delimiter character makes the whole result null.
      default :
        return null;
    }
    // Build the output string
    for (int i=0; i < inputString.length(); i++) {
      char c = inputString.charAt(i);
      // Only the closing delimiter is doubled. An opening bracket inside the input is copied as
      // is.
      if (c == outputDelimiter)
        result.append(c).append(c);
      else
        result.append(c);
    }
    // Add the end marker and return the resulting string
    result.append(outputDelimiter);
    return result.toString();
  }
}
