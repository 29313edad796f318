/*
 * Splits a setting text at its first '=' into a name and an optional value, and converts that
 * value to a string, integer or boolean on request.
 */
package PrivoRa;

/**
 * A component setting: "Name" asks for its value, "Name=Value" sets it.
 */
public class ConfigParam {
	private final String name;
	private final String value;

	public ConfigParam(String text) {
		int eq = text.indexOf('=');
		name = eq < 0 ? text : text.substring(0, eq);
		// "A=" gives the value "", which counts as a set; only a text with no '=' is a get.
		value = eq < 0 ? null : text.substring(eq + 1);
	}

	public String getName() {
		return name;
	}

	/** The name, ignoring case. */
	public boolean isNamed(String n) {
		return name.equalsIgnoreCase(n);
	}

	public boolean isGet() {
		return value == null;
	}

	public String stringValue() {
		return value;
	}

	public int intValue() throws ComponentException {
		try {
			// The trim accepts padded numbers such as " 5 ".
			return Integer.parseInt(value.trim());
		} catch (NumberFormatException e) {
			throw new ComponentException("The value of " + name + " is not an integer: " + value);
		}
	}

	/** True for true, 1, yes and on. */
	public boolean booleanValue() {
		return StringUtils.parseBoolean(value, false);
	}
}
