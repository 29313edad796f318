/*
 * Copies a slice of a byte array into a new array.
 */
package PrivoRa;

import java.util.Arrays;

final class ByteCopy {
	private ByteCopy() {
	}

	/** A copy of len bytes of data from off. */
	static byte[] copy(byte[] data, int off, int len) {
		return Arrays.copyOfRange(data, off, off + len);
	}
}
