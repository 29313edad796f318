/*
 * Encrypts and decrypts whole byte arrays with a JCE cipher chosen by transformation and provider
 * name. Callers set the key and IV first. Every call to encrypt or decrypt builds and initialises
 * a fresh Cipher, so no cipher state carries from one message to the next. Subclasses supply the
 * parameter spec, built from iv.
 */
package PrivoRa;

import java.security.spec.AlgorithmParameterSpec;

import javax.crypto.Cipher;
import javax.crypto.spec.SecretKeySpec;

/**
 * A symmetric cipher of the named provider, run over whole messages with the key and IV set.
 */
abstract class SymmetricAlgorithm {
	private final String transformation;
	private final String provider;
	private byte[] key;
	protected byte[] iv;

	SymmetricAlgorithm(String transformation, String provider) {
		this.transformation = transformation;
		this.provider = provider;
	}

	public void setKey(byte[] key) throws CryptoException {
		this.key = key;
	}

	public void setIV(byte[] iv) throws CryptoException {
		this.iv = iv;
	}

	public byte[] encrypt(byte[] data) throws CryptoException {
		return run(Cipher.ENCRYPT_MODE, data);
	}

	public byte[] decrypt(byte[] data) throws CryptoException {
		return run(Cipher.DECRYPT_MODE, data);
	}

	/** The cipher's parameters, built from iv. */
	protected abstract AlgorithmParameterSpec getParameters();

	private byte[] run(int mode, byte[] data) throws CryptoException {
		// Only the IV is checked here, since getParameters builds from it and both directions need
		// it set first.
		if (iv == null) {
			throw new CryptoException("IV not set");
		}
		try {
			Cipher cipher = Cipher.getInstance(transformation, provider);
			// The key algorithm is the transformation up to its first slash, so
			// "AES/CBC/PKCS5Padding" gives "AES"; a transformation without a slash makes substring
			// throw, which the catch below turns into a CryptoException.
			String algorithm = transformation.substring(0, transformation.indexOf('/'));
			cipher.init(mode, new SecretKeySpec(key, algorithm), getParameters());
			return cipher.doFinal(data);
		} catch (Exception e) {
			// Every JCE failure, from an unknown provider to bad padding, reaches the caller as a
			// CryptoException carrying only the message.
			throw new CryptoException(e.getMessage());
		}
	}
}
