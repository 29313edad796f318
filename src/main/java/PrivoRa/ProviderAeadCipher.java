/*
 * Chooses the AES CCM or GCM transformation for the superclass by name; every name other than
 * exactly aes-ccm selects GCM. The cipher parameters are a 128-bit tag length with the inherited
 * iv.
 */
package PrivoRa;

import java.security.spec.AlgorithmParameterSpec;

import javax.crypto.spec.GCMParameterSpec;

/**
 * AES-GCM ("aes-gcm", "aesgcm") or AES-CCM ("aes-ccm") with a 128-bit tag and no additional data.
 * The IV is the nonce; the ciphertext is followed by the tag, and a wrong tag fails decryption.
 */
class ProviderAeadCipher extends SymmetricAlgorithm {
	ProviderAeadCipher(String name, String provider) {
		super(name.equals("aes-ccm") ? "AES/CCM/NoPadding" : "AES/GCM/NoPadding", provider);
	}

	@Override
	protected AlgorithmParameterSpec getParameters() {
		return new GCMParameterSpec(128, iv);
	}
}
