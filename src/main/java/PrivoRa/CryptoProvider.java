/*
 * Declares factories that build asymmetric, hash, keyed-hash, random and symmetric algorithm
 * objects by name, plus the lists of names a provider supports. The static block runs once, when
 * the class is initialized. It appends the BCFIPS provider after those already registered.
 */
package PrivoRa;

import java.security.Security;
import java.util.List;

import org.bouncycastle.jcajce.provider.BouncyCastleFipsProvider;

/**
 * A source of cryptographic algorithms, created by name. Loading this class registers the BCFIPS
 * provider once, after the JDK's own providers, which stay as they are.
 */
abstract class CryptoProvider {
	static {
		// Adds the provider only if none named BCFIPS is registered yet, so a provider installed
		// elsewhere is not added a second time.
		if (Security.getProvider("BCFIPS") == null) {
			Security.addProvider(new BouncyCastleFipsProvider());
		}
	}

	public abstract String getProviderName();

	public abstract List getAsymmetricAlgorithms();

	public abstract List getMacAlgorithms();

	public abstract List getCipherAlgorithms();

	public abstract AsymmetricAlgorithm createAsymmetricAlgorithm(String algName) throws CryptoException;

	public abstract HashAlgorithm createHashAlgorithm(String algName) throws CryptoException;

	public abstract HashAlgorithm createHashAlgorithmByName(String algName) throws CryptoException;

	public abstract KeyedHashAlgorithm createKeyedHashAlgorithm(String algName) throws CryptoException;

	public abstract RandomNumberGenerator createRandomGenerator(String algName) throws CryptoException;

	public abstract SymmetricAlgorithm createSymmetricAlgorithm(String algName) throws CryptoException;
}
