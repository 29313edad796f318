/*
 * Wraps a BCFIPS SecureRandom chosen by name and fills byte arrays from it.
 */
package PrivoRa;

import java.security.SecureRandom;

/**
 * A BCFIPS generator: "default" or "nonceandiv".
 */
class FipsRandomGenerator extends RandomNumberGenerator {
	private final SecureRandom random;

	FipsRandomGenerator(String name) throws CryptoException {
		try {
			// The name is upper-cased, so "nonceandiv" selects NONCEANDIV.
			random = SecureRandom.getInstance(name.toUpperCase(), "BCFIPS");
		} catch (Exception e) {
			throw new CryptoException(e.getMessage());
		}
	}

	@Override
	public void nextBytes(byte[] bytes) {
		random.nextBytes(bytes);
	}
}
