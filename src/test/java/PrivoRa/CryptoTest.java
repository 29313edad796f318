/*
 * Checks the FIPS-mode provider's algorithm factories by name and the crypto helpers around them.
 * Each test asks the one provider for an algorithm by name, gives it fixed keys and inputs, and
 * compares the hex output with expected values or checks a round trip. It then checks that names
 * the provider refuses fail with a CryptoException and an exact message. Separate tests cover the
 * static DiffieHellman helpers, BlockCipherAdapter fed in two chunks, and the two-way OidEntry
 * lookup.
 */
package PrivoRa;

import static org.junit.jupiter.api.Assertions.assertArrayEquals;
import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertFalse;
import static org.junit.jupiter.api.Assertions.assertThrows;
import static org.junit.jupiter.api.Assertions.assertTrue;

import java.math.BigInteger;
import java.nio.charset.StandardCharsets;
import java.util.Arrays;
import java.util.HexFormat;

import org.junit.jupiter.api.Test;
import org.junit.jupiter.api.function.Executable;

class CryptoTest {
	/**
	 * HexFormat.of() writes lowercase digits with no separators, so the expected strings must be
	 * lowercase to match.
	 */
	private static final HexFormat HEX = HexFormat.of();
	/**
	 * JUnit makes a new instance for each test method by default, so each test gets its own
	 * provider.
	 */
	private final FipsCryptoProvider provider = new FipsCryptoProvider();

	/**
	 * ISO-8859-1 maps each char from 0 to 255 to exactly one byte, so byte counts equal string
	 * lengths ("abc" is 3 bytes) and "\0" becomes a single zero byte.
	 */
	private static byte[] bytes(String s) {
		return s.getBytes(StandardCharsets.ISO_8859_1);
	}

	/**
	 * Checks both the exception type and the exact message text, so any change to a message
	 * wording breaks these tests.
	 */
	private static void assertRefused(String message, Executable call) {
		assertEquals(message, assertThrows(CryptoException.class, call).getMessage());
	}

	@Test
	void hashes() throws Exception {
		assertEquals("ba7816bf8f01cfea414140de5dae2223b00361a396177a9cb410ff61f20015ad",
				HEX.formatHex(provider.createHashAlgorithm("SHA-256").computeHash(bytes("abc"))));
		assertEquals("a9993e364706816aba3e25717850c26c9cd0d89d",
				HEX.formatHex(provider.createHashAlgorithmByName("sha1").computeHash(bytes("abc"))));
		// A refused name is echoed back as it was passed, case included, as the next line shows
		// with "md2".
		assertRefused("Hash algorithm \"MD5\" is not supported in FIPS compliance mode.", () -> provider.createHashAlgorithm("MD5"));
		assertRefused("Hash algorithm \"md2\" is not supported in FIPS compliance mode.", () -> provider.createHashAlgorithm("md2"));
		// "sha-1" fails with the generic "not supported" message rather than the FIPS refusal. The
		// spelling "sha1" works only through createHashAlgorithmByName above.
		assertRefused("Could not create hash algorithm: \"sha-1\" not supported.", () -> provider.createHashAlgorithm("sha-1"));
	}

	@Test
	void keyedHash() throws Exception {
		KeyedHashAlgorithm mac = provider.createKeyedHashAlgorithm("HMACSHA256");
		// Hashing before setKey must throw rather than use some default key.
		assertThrows(CryptoException.class, () -> mac.computeHash(bytes("no key")));
		mac.setKey(bytes("key"));
		assertEquals("f7bc83f430538424b13298e6aa6fb143ef4d59a14946175997479dbc2d1a3cd8",
				HEX.formatHex(mac.computeHash(bytes("The quick brown fox jumps over the lazy dog"))));
		assertRefused("Could not create keyed hash algorithm: \"hmacmd5\" not supported.", () -> provider.createKeyedHashAlgorithm("hmacmd5"));
	}

	@Test
	void random() throws Exception {
		byte[] a = new byte[16];
		byte[] b = new byte[16];
		RandomNumberGenerator rng = provider.createRandomGenerator("RNG");
		rng.nextBytes(a);
		rng.nextBytes(b);
		// Two draws from the same generator would be equal only with chance 2^-128, so a match
		// here means the generator repeats itself.
		assertFalse(Arrays.equals(a, b));
		byte[] nonce = new byte[16];
		provider.createRandomGenerator("nonceandiv").nextBytes(nonce);
		// Checks that nextBytes actually filled the buffer: a freshly allocated array is all
		// zeros.
		assertFalse(Arrays.equals(new byte[16], nonce));
		assertRefused("Could not create random number generator: \"system\" not supported.", () -> provider.createRandomGenerator("system"));
	}

	@Test
	void blockCiphers() throws Exception {
		SymmetricAlgorithm aes = provider.createSymmetricAlgorithm("AES");
		aes.setKey(HEX.parseHex("2b7e151628aed2a6abf7158809cf4f3c"));
		// A key alone is not enough; encryption needs the IV set first.
		assertRefused("IV not set", () -> aes.encrypt(new byte[16]));
		aes.setIV(HEX.parseHex("000102030405060708090a0b0c0d0e0f"));
		byte[] plain = HEX.parseHex("6bc1bee22e409f96e93d7e117393172a");
		byte[] cipher = aes.encrypt(plain);
		// Only the first 16-byte block is compared, so the check holds no matter what the
		// algorithm appends after it.
		assertEquals("7649abac8119b246cee98e9b12e9197d", HEX.formatHex(cipher, 0, 16));
		assertArrayEquals(plain, aes.decrypt(cipher));

		SymmetricAlgorithm des = provider.createSymmetricAlgorithm("tripledes");
		des.setKey(HEX.parseHex("0123456789abcdef23456789abcdef01456789abcdef0123"));
		des.setIV(new byte[8]);
		// A 3-byte input gives 8 bytes out (16 hex digits), which is one full 8-byte block.
		assertEquals("e2eff66d57aa8233", HEX.formatHex(des.encrypt(bytes("abc"))));
		assertRefused("Could not create symmetric algorithm: \"rc4\" not supported.", () -> provider.createSymmetricAlgorithm("rc4"));
	}

	@Test
	void aeadCiphers() throws Exception {
		SymmetricAlgorithm gcm = provider.createSymmetricAlgorithm("aes-gcm");
		gcm.setKey(new byte[16]);
		gcm.setIV(new byte[12]);
		// An empty plaintext still gives 16 bytes (32 hex digits), all of which come from
		// authentication.
		assertEquals("58e2fccefa7e3061367f1d57a4e7455a", HEX.formatHex(gcm.encrypt(new byte[0])));
		byte[] cipher = gcm.encrypt(new byte[16]);
		// 16 bytes in give 32 bytes out: 16 bytes of ciphertext followed by a 16-byte tag.
		assertEquals("0388dace60b6a392f328c2b971b2fe78ab6e47d42cec13bdf53a67b21257bddf", HEX.formatHex(cipher));
		assertArrayEquals(new byte[16], gcm.decrypt(cipher));
		// Flipping one bit inside the ciphertext must make decrypt throw, not return altered
		// plaintext.
		cipher[3] ^= 1;
		assertThrows(CryptoException.class, () -> gcm.decrypt(cipher));

		SymmetricAlgorithm ccm = provider.createSymmetricAlgorithm("aes-ccm");
		ccm.setKey(new byte[16]);
		ccm.setIV(new byte[12]);
		assertEquals("my text", new String(ccm.decrypt(ccm.encrypt(bytes("my text"))), StandardCharsets.ISO_8859_1));
	}

	@Test
	void signatures() throws Exception {
		for (String name : new String[] { "rsa", "ECDSA" }) {
			AsymmetricAlgorithm alg = provider.createAsymmetricAlgorithm(name);
			// The size argument means modulus bits for RSA and the curve size for ECDSA.
			alg.generateKeyPair(name.equals("rsa") ? 2048 : 256);
			byte[] sig = alg.sign(bytes("abc"), "sha256");
			// The digest is named "sha256" for signing and "sha-256" for verifying. Both must
			// resolve to the same hash, or a valid signature would fail.
			assertTrue(alg.verify(bytes("abc"), sig, "sha-256"));
			// A changed message gives false, not an exception.
			assertFalse(alg.verify(bytes("abd"), sig, "sha256"));
			// Signature algorithms must refuse key agreement.
			assertThrows(CryptoException.class, () -> alg.agree(alg.getPublicKey()));
		}
		assertRefused("Could not create asymmetric algorithm: \"elgamal\" not supported.", () -> provider.createAsymmetricAlgorithm("elgamal"));
	}

	@Test
	void ecdhAgreement() throws Exception {
		// "ecdh" is missing from the listed names, yet the factory below still creates it.
		assertFalse(provider.getAsymmetricAlgorithms().contains("ecdh"));
		AsymmetricAlgorithm a = provider.createAsymmetricAlgorithm("ecdh");
		AsymmetricAlgorithm b = provider.createAsymmetricAlgorithm("ECDH");
		a.generateKeyPair(256);
		b.generateKeyPair(256);
		byte[] secret = a.agree(b.getPublicKey());
		// Agreement on the 256-bit curve gives a 32-byte secret.
		assertEquals(32, secret.length);
		assertArrayEquals(secret, b.agree(a.getPublicKey()));
		assertThrows(CryptoException.class, () -> a.sign(bytes("abc"), "sha256"));
	}

	@Test
	void diffieHellman() throws Exception {
		BigInteger p = BigInteger.valueOf(23);
		BigInteger g = BigInteger.valueOf(5);
		// The first argument is the other side's public value and the second is our private one:
		// 19^6 mod 23 = 3 * 16 mod 23 = 2. The secret comes back as the minimal big-endian bytes
		// {2}.
		assertArrayEquals(new byte[] { 2 }, DiffieHellman.computeSecret(BigInteger.valueOf(19), BigInteger.valueOf(6), p, g));
		// A toy group gives y = 1 or p - 1 too often, which BCFIPS refuses; 2^127 - 1 is prime.
		p = BigInteger.ONE.shiftLeft(127).subtract(BigInteger.ONE);
		g = BigInteger.valueOf(3);
		// Each result holds the private value at index 0 and the public value at index 1, as the
		// next two checks show.
		BigInteger[] a = DiffieHellman.generateKeyPair(g, p, 1000);
		BigInteger[] b = DiffieHellman.generateKeyPair(g, p, 1000);
		assertEquals(125, a[0].bitLength());
		assertEquals(g.modPow(a[0], p), a[1]);
		// Each side combines the other's public value with its own private value, so both must
		// arrive at the same secret.
		assertArrayEquals(DiffieHellman.computeSecret(b[1], a[0], p, g), DiffieHellman.computeSecret(a[1], b[0], p, g));
	}

	/**
	 * Splits the input at one third, sends the first part through update and the rest through
	 * doFinal, then joins the outputs. This checks that the adapter carries its state across
	 * calls. For example, a 29-byte input gives cut = 9, so update gets 9 bytes and doFinal gets
	 * 20.
	 */
	private static byte[] blowfish(byte[] key, byte[] iv, int padding, int op, int mode, byte[] data) throws Exception {
		BlockCipherAdapter cipher = new BlockCipherAdapter(key, iv, padding, op, mode);
		int cut = data.length / 3;
		byte[] head = cipher.update(data, 0, cut);
		byte[] tail = cipher.doFinal(data, cut, data.length - cut);
		byte[] out = Arrays.copyOf(head, head.length + tail.length);
		System.arraycopy(tail, 0, out, head.length, tail.length);
		return out;
	}

	@Test
	void blowfish() throws Exception {
		byte[] zero = new byte[8];
		assertEquals("4ef997456198dd78", HEX.formatHex(blowfish(zero, zero, 0, 0, 0, zero)));

		byte[] key = HEX.parseHex("0123456789abcdeff0e1d2c3b4a59687");
		byte[] iv = HEX.parseHex("fedcba9876543210");
		// The text is 29 bytes, which is not a multiple of 8. With padding 0 each expected output
		// below is also 29 bytes.
		byte[] text = bytes("7654321 Now is the time for \0");
		String[] expected = { "e73214a2822139caf26ecf6d2eb9e76e3da3de04d1517200519d57a6c3",
				"e73214a2822139ca62b343cc5b65587310dd908d0c241b2263c2cf80da" };
		for (int mode = 0; mode < 2; mode++) {
			byte[] cipher = blowfish(key, iv, 0, 0, mode, text);
			// The outputs of the two modes share their first 8 bytes and differ after that.
			assertEquals(expected[mode], HEX.formatHex(cipher));
			assertArrayEquals(text, blowfish(key, iv, 0, 1, mode, cipher));
		}
		// With padding 1, the 3 bytes of "abc" come out as 8 bytes (16 hex digits).
		byte[] padded = blowfish(key, iv, 1, 0, 0, bytes("abc"));
		assertEquals("b1664293b4160def", HEX.formatHex(padded));
		assertArrayEquals(bytes("abc"), blowfish(key, iv, 1, 1, 0, padded));
		// Decrypting the 29-byte text with padding on must throw.
		assertThrows(CryptoException.class, () -> blowfish(key, iv, 1, 1, 0, text));
	}

	@Test
	void oidNames() {
		// The lookup works in both directions. getName gives "3DES" for the OID that getOid also
		// reaches from "3DESCBC".
		assertEquals("2.16.840.1.101.3.4.2.1", OidEntry.getOid("SHA256"));
		assertEquals("SHA256", OidEntry.getName("2.16.840.1.101.3.4.2.1"));
		assertEquals("3DES", OidEntry.getName("1.2.840.113549.3.7"));
		assertEquals("1.2.840.113549.3.7", OidEntry.getOid("3DESCBC"));
		// The lookup is case-sensitive. An unknown name such as lowercase "sha256" comes back
		// unchanged instead of failing.
		assertEquals("sha256", OidEntry.getOid("sha256"));
	}
}
