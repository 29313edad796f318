/*
 * Builds the Blowfish constants once, when the class loads. expandKey copies them into the
 * caller's subkey array and four tables, XORs in the key, then rewrites every entry through
 * repeated transformBlock calls.
 */
package PrivoRa;

import java.math.BigInteger;

/**
 * The Blowfish key schedule and block transform, over 18 subkeys and four 256-entry tables.
 */
final class BlowfishEngine {
	/**
	 * The initial subkeys and tables, in that order: the hexadecimal digits of pi's fractional part,
	 * computed here by Machin's formula, pi = 16 atan(1/5) - 4 atan(1/239).
	 */
	private static final int[] PI_WORDS = new int[18 + 4 * 256];

	static {
		int bits = 32 * PI_WORDS.length;
		// one stands for 1.0 in fixed point, with bits fraction bits plus guard bits that absorb
		// rounding in the series.
		BigInteger one = BigInteger.ONE.shiftLeft(bits + 64); // 64 guard bits
		BigInteger pi = arctan(5, one).shiftLeft(4).subtract(arctan(239, one).shiftLeft(2));
		// Dropping the guard bits and the integer part 3 leaves the fraction scaled by 2^bits.
		BigInteger fraction = pi.shiftRight(64).subtract(BigInteger.valueOf(3).shiftLeft(bits));
		for (int i = 0; i < PI_WORDS.length; i++) {
			// intValue keeps the low 32 bits, so word i is the i-th 32-bit group after the point.
			PI_WORDS[i] = fraction.shiftRight(bits - 32 * (i + 1)).intValue();
		}
	}

	private BlowfishEngine() {
	}

	/** atan(1/x) in fixed point: the sum of (-1)^k / ((2k+1) x^(2k+1)). */
	private static BigInteger arctan(int x, BigInteger one) {
		BigInteger square = BigInteger.valueOf(x * x);
		BigInteger power = one.divide(BigInteger.valueOf(x));
		BigInteger sum = power;
		// Each power is one/x^(2k+1). The loop stops once integer division has shrunk it to zero,
		// and odd k subtract.
		for (int k = 1; power.signum() != 0; k++) {
			power = power.divide(square);
			BigInteger term = power.divide(BigInteger.valueOf(2 * k + 1));
			sum = k % 2 == 0 ? sum.add(term) : sum.subtract(term);
		}
		return sum;
	}

	/** Fills p and s0..s3 with the schedule of key (1 to 56 bytes). */
	static void expandKey(byte[] key, int[] p, int[] s0, int[] s1, int[] s2, int[] s3) {
		int[][] tables = { p, s0, s1, s2, s3 };
		int at = 0;
		for (int[] table : tables) {
			// The tables take consecutive words: 18 for p, then 256 for each s-table.
			System.arraycopy(PI_WORDS, at, table, 0, table.length);
			at += table.length;
		}
		for (int i = 0, k = 0; i < 18; i++) {
			int word = 0;
			for (int j = 0; j < 4; j++) {
				// The key repeats byte by byte across words, so with a 5-byte key the second word
				// is key bytes 4, 0, 1, 2.
				word = (word << 8) | (key[k++ % key.length] & 0xff);
			}
			p[i] ^= word;
		}
		byte[] block = new byte[8];
		for (int[] table : tables) {
			// The block starts at zeros and chains from one encryption to the next, and each
			// replaced pair is used by the encryptions after it.
			for (int i = 0; i < table.length; i += 2) {
				transformBlock(block, p, s0, s1, s2, s3);
				table[i] = getWord(block, 0);
				table[i + 1] = getWord(block, 4);
			}
		}
	}

	/** Encrypts the 8-byte block in place. */
	static void transformBlock(byte[] block, int[] p, int[] s0, int[] s1, int[] s2, int[] s3) {
		int left = getWord(block, 0);
		int right = getWord(block, 4);
		for (int i = 0; i < 16; i += 2) {
			left ^= p[i];
			right ^= ((s0[left >>> 24] + s1[left >>> 16 & 255]) ^ s2[left >>> 8 & 255]) + s3[left & 255];
			right ^= p[i + 1];
			left ^= ((s0[right >>> 24] + s1[right >>> 16 & 255]) ^ s2[right >>> 8 & 255]) + s3[right & 255];
		}
		putWord(block, 0, right ^ p[17]);
		putWord(block, 4, left ^ p[16]);
	}

	private static int getWord(byte[] b, int at) {
		return (b[at] & 0xff) << 24 | (b[at + 1] & 0xff) << 16 | (b[at + 2] & 0xff) << 8 | (b[at + 3] & 0xff);
	}

	private static void putWord(byte[] b, int at, int word) {
		for (int i = 0; i < 4; i++) {
			b[at + i] = (byte) (word >>> (24 - 8 * i));
		}
	}
}
