/*
 * Checked exception that reports a failed cryptographic operation by message alone.
 */
package PrivoRa;

/**
 * A failure of a cryptographic operation, carrying only a message.
 */
public class CryptoException extends Exception {
	public CryptoException(String message) {
		super(message);
	}
}
