/*
 * Wraps one provider MessageDigest, created when the object is built, and hashes each buffer with
 * it in a single call.
 */
package PrivoRa;

import java.security.MessageDigest;

/**
 * A SHA digest of the named provider; the name is "sha" and the size, with or without a dash.
 */
class ProviderHashAlgorithm extends HashAlgorithm {
	private final MessageDigest digest;

	ProviderHashAlgorithm(String name, String provider) throws CryptoException {
		try {
			digest = MessageDigest.getInstance("SHA-" + shaSize(name), provider);
		} catch (Exception e) {
			// A failed lookup, such as an unknown provider or size, becomes a CryptoException that
			// keeps only the message.
			throw new CryptoException(e.getMessage());
		}
	}

	/** The size part of a SHA name: "sha-256" and "sha256" give "256". */
	static String shaSize(String name) {
		// Dashes go first and then the first three characters: "SHA-512" becomes "SHA512", then
		// "512".
		return name.replace("-", "").substring(3);
	}

	@Override
	public byte[] computeHash(byte[] data) {
		return digest.digest(data);
	}
}
