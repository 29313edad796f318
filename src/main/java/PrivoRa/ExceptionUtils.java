/*
 * Gives error text for any throwable that is never null, falling back to the class name.
 */
package PrivoRa;

public final class ExceptionUtils {
	private ExceptionUtils() {
	}

	/** The exception's message, or its simple class name when it has none. */
	public static String getMessage(Throwable t) {
		return t.getMessage() != null ? t.getMessage() : t.getClass().getSimpleName();
	}
}
