package PrivoRa;

/**
 * A message authentication code: a digest under a secret key.
 */
abstract class KeyedHashAlgorithm extends HashAlgorithm {
	public abstract void setKey(byte[] key) throws CryptoException;
}
