/*
 * Holds string codes that tag the driver's diagnostic messages.
 */
package PrivoRa;

/** Codes of the driver's diagnostics. */
final class MessageCodes {
	static final String FUNCTION_ERROR = "FunctionError";

	private MessageCodes() {
	}
}
