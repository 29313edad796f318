/*
 * Builds a CBC block cipher with PKCS#5 padding through the base class and passes the inherited iv
 * as the cipher's parameters.
 */
package PrivoRa;

import java.security.spec.AlgorithmParameterSpec;

import javax.crypto.spec.IvParameterSpec;

/**
 * AES ("aes") or triple DES ("3des", "tripledes") in CBC mode with PKCS#5 padding.
 */
class ProviderBlockCipher extends SymmetricAlgorithm {
	ProviderBlockCipher(String name, String provider) {
		// Any name other than "aes" selects DESede, so an unrecognised name also gets triple DES.
		super(name.equals("aes") ? "AES/CBC/PKCS5Padding" : "DESede/CBC/PKCS5Padding", provider);
	}

	@Override
	protected AlgorithmParameterSpec getParameters() {
		return new IvParameterSpec(iv);
	}
}
