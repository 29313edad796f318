package PrivoRa;

/**
 * A source of random bytes.
 */
abstract class RandomNumberGenerator {
	/** Fills bytes with random values. */
	public abstract void nextBytes(byte[] bytes);
}
