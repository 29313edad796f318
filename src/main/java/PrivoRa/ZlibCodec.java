package PrivoRa;

import java.io.ByteArrayOutputStream;

class ZlibCodec {

	private ByteArrayOutputStream os = null;
	private CompressingOutputStream out = null;
	
	public ZlibCodec() {
		os = new ByteArrayOutputStream();
		out = new CompressingOutputStream(os);
	}

	/**
	 * When flush is true the stream is closed, which ends the compressed data. Otherwise it is
	 * only flushed, so later calls can add to it. Each call returns only the bytes it added.
	 */
	public byte[] compress(byte[] buffer, int off, int len, boolean flush) {
		try {
			out.write(buffer, off, len);
			if(flush)
				out.close();
			else
				out.flush();
			byte[] data = os.toByteArray();
			os.reset();
			return data;
		} catch (Exception ex) {
			throw new ProtocolException(0, "Failed to compress the data: " + ExceptionUtils.getMessage(ex));
		}
	}

	// Trailer removed before decoding and appended when encoding.
	private static final byte[] MARKER = { 0, 0, -1, -1 };

	/**
	 * Strips the four-byte marker when present. Otherwise it returns a copy with one zero byte
	 * appended. Null and empty input are returned unchanged.
	 */
	public static byte[] decodeData(byte[] data) {
		if (data == null || data.length == 0)
			return data;
		if (ByteMatcher.endsWith(data, MARKER)) {
			return ByteCopy.copy(data, 0, data.length - MARKER.length);
		} else {
			byte[] ndata = new byte[data.length + 1];
			System.arraycopy(data, 0, ndata, 0, data.length);
			ndata[data.length] = 0;
			return ndata;
		}
	}

	/**
	 * Adds the marker only when it is missing, so encoding twice adds it once. Null is returned as
	 * is.
	 */
	public static byte[] encodeData(byte[] data) {
		if (data == null || ByteMatcher.endsWith(data, MARKER))
			return data;
		byte[] ndata = new byte[data.length + MARKER.length];
		System.arraycopy(data, 0, ndata, 0, data.length);
		System.arraycopy(MARKER, 0, ndata, data.length, MARKER.length);
		return ndata;
	}
}
