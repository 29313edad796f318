/*
 * Wraps JCA key generation, signing, verification and ECDH agreement on the BCFIPS provider,
 * around one key pair held in the instance. generateKeyPair must run first; every other operation
 * reads the pair through keys() and fails with CryptoException until then. The name picks the key
 * type and the allowed operations: ecdh may only agree, and the others may only sign and verify.
 * Provider errors come back as CryptoException carrying only the message.
 */
package PrivoRa;

import java.security.KeyFactory;
import java.security.KeyPair;
import java.security.KeyPairGenerator;
import java.security.Signature;
import java.security.spec.X509EncodedKeySpec;

import javax.crypto.KeyAgreement;

/**
 * RSA, DSA and ECDSA signatures, and ECDH key agreement, on BCFIPS.
 */
class FipsAsymmetricAlgorithm extends AsymmetricAlgorithm {
	private final String name;
	private final String keyAlgorithm;
	private KeyPair keyPair;

	FipsAsymmetricAlgorithm(String name) {
		this.name = name;
		// rsa and dsa map directly; any other name, ecdh included, uses EC keys.
		if (name.equals("rsa")) {
			this.keyAlgorithm = "RSA";
		} else if (name.equals("dsa")) {
			this.keyAlgorithm = "DSA";
		} else {
			this.keyAlgorithm = "EC";
		}
	}

	@Override
	public void generateKeyPair(int bits) throws CryptoException {
		try {
			KeyPairGenerator generator = KeyPairGenerator.getInstance(keyAlgorithm, "BCFIPS");
			generator.initialize(bits);
			keyPair = generator.generateKeyPair();
		} catch (Exception e) {
			throw new CryptoException(e.getMessage());
		}
	}

	@Override
	public byte[] getPublicKey() throws CryptoException {
		return keys().getPublic().getEncoded();
	}

	@Override
	public byte[] sign(byte[] data, String hashName) throws CryptoException {
		Signature signature = signature(hashName);
		try {
			// A missing key pair is caught below and thrown again with its message unchanged.
			signature.initSign(keys().getPrivate());
			signature.update(data);
			return signature.sign();
		} catch (Exception e) {
			throw new CryptoException(e.getMessage());
		}
	}

	@Override
	public boolean verify(byte[] data, byte[] sig, String hashName) throws CryptoException {
		Signature signature = signature(hashName);
		try {
			signature.initVerify(keys().getPublic());
			signature.update(data);
			return signature.verify(sig);
		} catch (Exception e) {
			throw new CryptoException(e.getMessage());
		}
	}

	@Override
	public byte[] agree(byte[] otherPublicKey) throws CryptoException {
		if (!name.equals("ecdh")) {
			throw new CryptoException("Key agreement is not supported by " + name + ".");
		}
		try {
			KeyAgreement agreement = KeyAgreement.getInstance("ECDH", "BCFIPS");
			agreement.init(keys().getPrivate());
			// The peer key must be X.509 SubjectPublicKeyInfo bytes, the same form getPublicKey
			// returns, so two instances can exchange keys directly.
			agreement.doPhase(KeyFactory.getInstance("EC", "BCFIPS").generatePublic(new X509EncodedKeySpec(otherPublicKey)), true);
			return agreement.generateSecret();
		} catch (Exception e) {
			throw new CryptoException(e.getMessage());
		}
	}

	private KeyPair keys() throws CryptoException {
		if (keyPair == null) {
			throw new CryptoException("No key pair has been generated.");
		}
		return keyPair;
	}

	/** "SHA256withRSA" and the like, for the hash name and this algorithm. */
	private Signature signature(String hashName) throws CryptoException {
		if (name.equals("ecdh")) {
			throw new CryptoException("Signatures are not supported by ecdh.");
		}
		try {
			String algorithm = keyAlgorithm.equals("EC") ? "ECDSA" : keyAlgorithm;
			// E.g. a hash name whose size is 256, on EC keys, gives SHA256withECDSA.
			return Signature.getInstance("SHA" + ProviderHashAlgorithm.shaSize(hashName) + "with" + algorithm, "BCFIPS");
		} catch (Exception e) {
			throw new CryptoException(e.getMessage());
		}
	}
}
