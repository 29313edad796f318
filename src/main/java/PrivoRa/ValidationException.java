/*
 * Passes Validation as the first ServiceException argument, with the message.
 */
package PrivoRa;

/**
 * A request that lacks a value the service requires.
 */
public class ValidationException extends ServiceException {
	public ValidationException(String message) {
		super("Validation", message);
	}
}
