/*
 * Unchecked exception carrying a numeric code for codec failures, read back through getCode.
 */
package PrivoRa;

/** A codec failure: code 446 for malformed input, 0 for compression. */
class ProtocolException extends RuntimeException {
	private final int code;

	ProtocolException(int code, String msg) {
		super(msg);
		this.code = code;
	}

	int getCode() {
		return code;
	}
}
