/*
 * Unchecked failure of a component, built either around a cause whose message it reuses or with a
 * message of its own.
 */
package PrivoRa;

/**
 * An unchecked error of a component: a bad setting, an unreadable response or a malformed one.
 */
public class ComponentException extends RuntimeException {
	/** Takes the cause's message. */
	public ComponentException(Throwable cause) {
		super(ExceptionUtils.getMessage(cause), cause);
	}

	public ComponentException(String message) {
		super(message);
	}
}
