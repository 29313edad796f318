/*
 * Declares the public-key operations an implementation supplies over one key pair held inside the
 * object: exporting its public half, signing and checking data, and deriving a shared secret.
 * Keys, signatures and secrets pass as raw byte arrays, and any failure surfaces as
 * CryptoException.
 */
package PrivoRa;

/**
 * A public-key algorithm working with its own key pair.
 */
abstract class AsymmetricAlgorithm {
	/** Generates the key pair used by the other calls. */
	public abstract void generateKeyPair(int bits) throws CryptoException;

	/** The public key, X.509 DER encoded. */
	public abstract byte[] getPublicKey() throws CryptoException;

	/** Signs data with the private key, hashing it with hashName ("sha256", "sha-384", ...). */
	public abstract byte[] sign(byte[] data, String hashName) throws CryptoException;

	public abstract boolean verify(byte[] data, byte[] signature, String hashName) throws CryptoException;

	/** Key agreement: the secret shared with the owner of otherPublicKey (X.509 DER). */
	public abstract byte[] agree(byte[] otherPublicKey) throws CryptoException;
}
