/*
 * Checks whether one byte array ends with another; an empty suffix always matches.
 */
package PrivoRa;

import java.util.Arrays;

final class ByteMatcher {
	private ByteMatcher() {
	}

	/** Whether data ends with the bytes of end. */
	static boolean endsWith(byte[] data, byte[] end) {
		return data.length >= end.length && Arrays.equals(data, data.length - end.length, data.length, end, 0, end.length);
	}
}
