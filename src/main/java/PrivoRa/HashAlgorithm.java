package PrivoRa;

/**
 * A message digest.
 */
abstract class HashAlgorithm {
	/** Returns the digest of data. */
	public abstract byte[] computeHash(byte[] data) throws CryptoException;
}
