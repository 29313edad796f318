/*
 * Creates a BCFIPS HMAC from its name, takes a key and computes tags; setKey must come before
 * computeHash.
 */
package PrivoRa;

import javax.crypto.Mac;
import javax.crypto.spec.SecretKeySpec;

/**
 * HMAC over SHA on BCFIPS; the name is "hmacsha" and the size.
 */
class FipsKeyedHashAlgorithm extends KeyedHashAlgorithm {
	private final Mac mac;

	FipsKeyedHashAlgorithm(String name) throws CryptoException {
		try {
			// substring(7) drops "hmacsha", so "hmacsha256" gives HmacSHA256.
			mac = Mac.getInstance("HmacSHA" + name.substring(7), "BCFIPS");
		} catch (Exception e) {
			throw new CryptoException(e.getMessage());
		}
	}

	@Override
	public void setKey(byte[] key) throws CryptoException {
		try {
			mac.init(new SecretKeySpec(key, mac.getAlgorithm()));
		} catch (Exception e) {
			throw new CryptoException(e.getMessage());
		}
	}

	/** Fails when no key is set. */
	@Override
	public byte[] computeHash(byte[] data) throws CryptoException {
		try {
			// doFinal resets the MAC, so the same key can tag many messages in turn.
			return mac.doFinal(data);
		} catch (IllegalStateException e) {
			throw new CryptoException(e.getMessage());
		}
	}
}
