/*
 * Keeps the Blob's content in one byte array that every method reads or replaces: reads copy
 * ranges out, writes copy bytes in and grow the array, and truncate and free swap in a shorter or
 * empty one.
 */
package PrivoRa;

import java.io.ByteArrayInputStream;
import java.io.InputStream;
import java.io.OutputStream;
import java.sql.Blob;
import java.sql.SQLException;
import java.sql.SQLFeatureNotSupportedException;
import java.util.Arrays;

/**
 * The driver's in-memory Blob. Positions are 1-based, as java.sql.Blob defines them; a stream from
 * setBinaryStream hands its bytes over when it is closed.
 */
public class BlobData implements Blob {
	private byte[] data;

	public BlobData(byte[] data) {
		// Null becomes an empty array, so length and the reads never see null.
		this.data = data == null ? new byte[0] : data;
	}

	public byte[] getBytes() {
		// Returns the array itself, not a copy.
		return data;
	}

	/** The bytes a stream from setBinaryStream wrote: from the first byte, they overwrite. */
	public void setBytes(byte[] data) {
		setBytes(1, data);
	}

	public long length() {
		return data.length;
	}

	public byte[] getBytes(long pos, int length) {
		// Turns the 1-based pos into an index and clips at the end: with 10 bytes, pos 8 and
		// length 5 give bytes 8 to 10, three in all, and a pos past the end gives an empty array.
		int from = (int) Math.min(pos - 1, data.length);
		return Arrays.copyOfRange(data, from, Math.min(from + length, data.length));
	}

	public InputStream getBinaryStream() {
		return new ByteArrayInputStream(data);
	}

	public InputStream getBinaryStream(long pos, long length) {
		return new ByteArrayInputStream(getBytes(pos, (int) length));
	}

	/** The 1-based position of pattern at or after start, or -1. */
	public long position(byte[] pattern, long start) {
		// Scanning stops once the pattern would run past the end; a start below 1 fails the i >= 0
		// test and gives -1.
		for (int i = (int) start - 1; i >= 0 && i + pattern.length <= data.length; i++) {
			if (Arrays.equals(data, i, i + pattern.length, pattern, 0, pattern.length)) {
				return i + 1;
			}
		}
		return -1;
	}

	public long position(Blob pattern, long start) throws SQLException {
		return position(pattern.getBytes(1, (int) pattern.length()), start);
	}

	public int setBytes(long pos, byte[] bytes) {
		return setBytes(pos, bytes, 0, bytes.length);
	}

	public int setBytes(long pos, byte[] bytes, int offset, int len) {
		int at = (int) pos - 1;
		// Writing past the end grows the array first and zero-fills any gap: with 4 bytes, writing
		// 2 at pos 7 gives 8 bytes, with bytes 5 and 6 zero.
		if (at + len > data.length) {
			data = Arrays.copyOf(data, at + len);
		}
		System.arraycopy(bytes, offset, data, at, len);
		return len;
	}

	/** Writing starts at the first byte (overwriting the content from there) or just past the last (appending). */
	public OutputStream setBinaryStream(long pos) throws SQLException {
		if (pos == 1) {
			return new BlobOutputStream(this, false);
		}
		if (pos == data.length + 1) {
			return new BlobOutputStream(this, true);
		}
		throw new SQLFeatureNotSupportedException("A Blob stream starts at position 1 or at the end.");
	}

	public void truncate(long len) {
		// A len at or above the length keeps every byte.
		data = Arrays.copyOf(data, (int) Math.min(len, data.length));
	}

	public void free() {
		data = new byte[0];
	}
}
