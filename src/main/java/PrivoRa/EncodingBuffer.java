/*
 * Builds tag-length-value encodings. Raw bytes are appended, and once setTag is called, toBytes
 * puts the tag and a DER length in front of them. Nested elements are therefore built in a child
 * buffer and appended whole.
 */
package PrivoRa;

import java.io.ByteArrayOutputStream;
import java.math.BigInteger;

/** Collects encoded bytes; once a tag is set, toBytes wraps them as one element. */
class EncodingBuffer {
	private final ByteArrayOutputStream data = new ByteArrayOutputStream();
	private int tag = -1;

	void append(byte[] b) {
		data.writeBytes(b);
	}

	void setTag(int tag) {
		this.tag = tag;
	}

	/** Appends a whole INTEGER element with minimal two's-complement contents. */
	void writeInteger(int v, int tag) {
		EncodingBuffer s = new EncodingBuffer();
		// BigInteger gives the shortest two's-complement bytes, e.g. 128 becomes 00 80 and -1
		// becomes FF.
		s.append(BigInteger.valueOf(v).toByteArray());
		s.setTag(tag);
		append(s.toBytes());
	}

	/** The raw bytes, or tag, DER length and the bytes once a tag is set. */
	byte[] toBytes() {
		if (tag < 0)
			return data.toByteArray();
		ByteArrayOutputStream o = new ByteArrayOutputStream();
		o.write(tag);
		int n = data.size();
		if (n < 0x80)
			o.write(n);
		else {
			// k is the number of bytes in n: for n = 300 there are 23 leading zeros, so (39 - 23)
			// / 8 = 2 and the length is written 0x82 0x01 0x2C; write keeps only the low byte of
			// each shift.
			int k = (39 - Integer.numberOfLeadingZeros(n)) / 8;
			o.write(0x80 | k);
			for (int i = k - 1; i >= 0; i--)
				o.write(n >>> 8 * i);
		}
		o.writeBytes(data.toByteArray());
		return o.toByteArray();
	}
}
