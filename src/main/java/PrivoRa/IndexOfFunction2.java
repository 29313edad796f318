/*
 * Returns, as a string, the 1-based position of the first entry in value equal to parameters[0],
 * or -1 when none matches. Null entries are skipped and the comparison is case-sensitive; for
 * {"a",null,"b"} and "b" the result is 3.
 */
package PrivoRa;

public class IndexOfFunction2 implements ValueFunction {

	@Override
	public String evaluate(String[] value, String[] parameters) throws ServiceException {
		// validate
		if (parameters.length < 1)
			throw new ServiceException(StringUtils.getClassName(this), "You must set one parameter.");
		// return value
		for (int cursor = 0; cursor < value.length; cursor++) {
			if (value[cursor] != null && (value[cursor].equals(parameters[0]))) {
				return StringUtils.fromInt(cursor + 1);
			}

		}
		// default
		return StringUtils.fromInt(-1);
	}

}
