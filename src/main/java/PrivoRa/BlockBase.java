/*
 * Reads one element in three steps. parse reads the identifier octet and the length into fields.
 * decode(byte[], int) copies the contents and calls the decode() hook. finishDecode checks where
 * the contents end and sets complete. A subclass that overrides decode(byte[], int) must stop at
 * contentStart + length, or at the 00 00 marker of an indefinite length. Missing input never
 * throws: each step returns the offset it reached and leaves complete false.
 */
package PrivoRa;

import java.util.Arrays;

/**
 * One BER/DER-style element: an identifier octet, a length (short, long or, on a constructed tag,
 * indefinite) and contents. Subclasses with children override {@link #decode(byte[], int)}; primitive
 * ones read {@code length} and {@code contents} in {@link #decode()}.
 */
abstract class BlockBase {
	int tag, length;
	byte[] contents;
	/** Set once the whole element has been read; stays false while input is missing. */
	boolean complete;
	int contentStart;
	private boolean indefinite;

	void setTag(int tag) {
		this.tag = tag;
	}

	/** Writes tag, DER length and the raw contents. */
	public void encode(EncodingBuffer out) {
		EncodingBuffer s = new EncodingBuffer();
		s.append(contents);
		s.setTag(tag);
		out.append(s.toBytes());
	}

	/**
	 * Reads the element at off. While bytes are missing it returns the offset reached with
	 * {@code complete} false; otherwise the offset after the element.
	 */
	public int parse(byte[] b, int off) {
		// complete is cleared first, so every early return reports an unfinished element.
		complete = false;
		if (off >= b.length)
			return off;
		tag = b[off++] & 0xff;
		// Tag numbers in the multi-octet form are rejected.
		if ((tag & 0x1f) == 0x1f)
			throw malformed();
		if (off >= b.length)
			return off;
		int n = b[off++] & 0xff;
		indefinite = n == 0x80;
		if (indefinite) {
			if ((tag & 0x20) == 0)
				throw malformed();
			n = 0;
		} else if (n > 0x80) {
			// In the long form the low seven bits count the length octets, so 82 01 00 gives k = 2
			// and a length of 256. More than four octets, or a value that sets the sign bit, is
			// malformed.
			int k = n - 0x80;
			if (k > 4)
				throw malformed();
			if (k > b.length - off)
				return off;
			for (n = 0; k > 0; k--)
				n = n << 8 | b[off++] & 0xff;
			if (n < 0)
				throw malformed();
		}
		length = n;
		contentStart = off;
		if (!indefinite && length > b.length - off)
			return off;
		return decode(b, off);
	}

	/** Keeps the contents raw (an indefinite length is found by walking the children), then finishes. */
	protected int decode(byte[] b, int off) {
		if (indefinite) {
			DataBlock child = new DataBlock();
			// Each child is parsed only to find where it ends, and an incomplete child returns the
			// offset it reached.
			while (hasMoreContent(b, off)) {
				off = child.parse(b, off);
				if (!child.complete)
					return off;
			}
			contents = Arrays.copyOfRange(b, contentStart, off);
		} else {
			contents = Arrays.copyOfRange(b, off, off + length);
			off += length;
		}
		decode();
		return finishDecode(b, off);
	}

	/** Hook for primitive elements, called once the contents are read. */
	protected void decode() {
	}

	/** Checks the end of the contents (or reads the 00 00 of an indefinite length) and marks the element complete. */
	protected int finishDecode(byte[] b, int off) {
		if (indefinite) {
			if (2 > b.length - off)
				return off;
			if (b[off] != 0 || b[off + 1] != 0)
				throw malformed();
			// The measured size replaces the zero that parse stored.
			length = off - contentStart;
			off += 2;
		} else if (off != contentStart + length)
			throw malformed();
		complete = true;
		return off;
	}

	/** Whether a child starts at off, before the end of the contents. */
	boolean hasMoreContent(byte[] b, int off) {
		return indefinite ? off < b.length && b[off] != 0 : off < contentStart + length;
	}

	static ProtocolException malformed() {
		return new ProtocolException(446, "Error decoding.");
	}
}
