package PrivoRa;

import java.util.List;
import java.util.Vector;

/**
 * FIPS-compliant cryptography provider. Hash and cipher algorithms are created
 * on top of the BCFIPS provider.
 */
class FipsCryptoProvider extends CryptoProvider {
	/**
	 * The getters return these lists themselves, not copies. A caller that changes the asymmetric,
	 * MAC or cipher list changes what is advertised, and for asymmetric and MAC also what is
	 * accepted.
	 */
	private List asymmetricAlgorithms = new Vector(); // asymmetric algorithms
	private List hashAlgorithms = new Vector(); // hash algorithms
	private List macAlgorithms = new Vector(); // MAC algorithms
	private List randomAlgorithms = new Vector(); // random algorithms
	private List cipherAlgorithms = new Vector(); // symmetric algorithms

	/**
	 * Creates a new instance of FipsCryptoProvider.
	 */
	public FipsCryptoProvider() {
		// add supported algorithms to lists
		asymmetricAlgorithms.add("dsa");
		asymmetricAlgorithms.add("ecdsa");
		asymmetricAlgorithms.add("rsa");
		hashAlgorithms.add("sha1");
		hashAlgorithms.add("sha224");
		// Lookups are exact lowercase matches, so both spellings are listed. sha1 has no dashed
		// form, so "sha-1" is rejected.
		hashAlgorithms.add("sha-224");
		hashAlgorithms.add("sha256");
		hashAlgorithms.add("sha-256");
		hashAlgorithms.add("sha384");
		hashAlgorithms.add("sha-384");
		hashAlgorithms.add("sha512");
		hashAlgorithms.add("sha-512");
		macAlgorithms.add("hmacsha1");
		macAlgorithms.add("hmacsha224");
		macAlgorithms.add("hmacsha256");
		macAlgorithms.add("hmacsha384");
		macAlgorithms.add("hmacsha512");
		randomAlgorithms.add("default");
		randomAlgorithms.add("nonceandiv");
		cipherAlgorithms.add("aes");
		cipherAlgorithms.add("aes-gcm");
		cipherAlgorithms.add("3des");
		cipherAlgorithms.add("tripledes");
	}

	// //////////////////////////////////////////////////////////////////////////
	// CryptoProvider IMPLEMENTATION
	// //////////////////////////////////////////////////////////////////////////

	/** Provider name. */
	@Override
	public String getProviderName() {
		return "Fabrikam FIPS-Compliant Crypto Provider";
	}

	/** Returns list of supported asymmetric algorithms. */
	@Override
	public List getAsymmetricAlgorithms() {
		return asymmetricAlgorithms;
	}

	/** Returns list of supported MAC algorithms. */
	@Override
	public List getMacAlgorithms() {
		return macAlgorithms;
	}

	/** Returns list of supported symmetric algorithms. */
	@Override
	public List getCipherAlgorithms() {
		return cipherAlgorithms;
	}

	/** Creates the required algorithm by name. */
	@Override
	public AsymmetricAlgorithm createAsymmetricAlgorithm(String algName) throws CryptoException {
		// A null name throws NullPointerException here, and the same holds in every create method.
		String name = algName.toLowerCase();
		// ecdh is accepted but is not in the list, so getAsymmetricAlgorithms does not report it.
		if (!asymmetricAlgorithms.contains(name) && !name.equals("ecdh")) {
			throw new CryptoException("Could not create asymmetric algorithm: \"" + algName + "\" not supported.");
		}
		return new FipsAsymmetricAlgorithm(name);
	}

	/** Creates the required algorithm by name. */
	@Override
	public HashAlgorithm createHashAlgorithm(String algName) throws CryptoException {
		String name = algName.toLowerCase();
		if (hashAlgorithms.contains(name)) {
			return new ProviderHashAlgorithm(name, "BCFIPS");
		}
		// MD5 and MD2 get a FIPS-specific message. Every other unknown name gets the generic one.
		if (name.equals("md5") || name.equals("md2")) {
			throw new CryptoException("Hash algorithm \"" + algName + "\" is not supported in FIPS compliance mode.");
		}
		throw new CryptoException("Could not create hash algorithm: \"" + algName + "\" not supported.");
	}

	/** Creates the required algorithm by name. */
	@Override
	public HashAlgorithm createHashAlgorithmByName(String algName) throws CryptoException {
		return createHashAlgorithm(algName);
	}

	/** Creates the required algorithm by name. */
	@Override
	public KeyedHashAlgorithm createKeyedHashAlgorithm(String algName) throws CryptoException {
		String name = algName.toLowerCase();
		if (macAlgorithms.contains(name)) {
			return new FipsKeyedHashAlgorithm(name);
		}
		throw new CryptoException("Could not create keyed hash algorithm: \"" + algName + "\" not supported.");
	}

	/** Creates the required algorithm by name. */
	@Override
	public RandomNumberGenerator createRandomGenerator(String algName) throws CryptoException {
		String name = algName.toLowerCase();

		// "rng" is an alias for the default generator
		if (name.equals("rng"))
			name = "default";

		// "nonceandiv" is the only other accepted generator.
		if (randomAlgorithms.contains(name)) {
			return new FipsRandomGenerator(name);
		}
		throw new CryptoException("Could not create random number generator: \"" + algName + "\" not supported.");
	}

	/** Creates the required algorithm by name. */
	@Override
	public SymmetricAlgorithm createSymmetricAlgorithm(String algName) throws CryptoException {
		String name = algName.toLowerCase();
		// The cipher list is not consulted here. "aesgcm" and "aes-ccm" are accepted even though
		// getCipherAlgorithms does not list them.
		if (name.equals("aes") || name.equals("3des") || name.equals("tripledes")) {
			return new ProviderBlockCipher(name, "BCFIPS");
		}

		if (name.equals("aes-gcm") || name.equals("aesgcm") || name.equals("aes-ccm")) {
			return new ProviderAeadCipher(name, "BCFIPS");
		}

		throw new CryptoException("Could not create symmetric algorithm: \"" + algName + "\" not supported.");
	}
}
