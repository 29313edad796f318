package PrivoRa;

/** A component's failure; unchecked. */
public class ComponentException extends RuntimeException {
	public ComponentException(String message) {
		super(message);
	}

	public ComponentException(Throwable cause) {
		super(cause.getMessage(), cause);
	}
}
