/*
 * Computes string positions for scalar functions, returning the number as text.
 */
package PrivoRa;

/** Text helpers of the scalar functions. */
class TextFunctions {
	/** The 0-based index of args[0] in input as text, "-1" when absent; args[1] "true" or "1" ignores case. */
	String indexOf(String input, String[] args) {
		boolean ignoreCase = args.length > 1 && StringUtils.parseBoolean(args[1], false);
		// Both sides are lowercased for the case-insensitive search; input Hello with args L, true
		// gives 2, and without the flag gives -1.
		return Integer.toString(ignoreCase ? input.toLowerCase().indexOf(args[0].toLowerCase()) : input.indexOf(args[0]));
	}
}
