/*
 * Collects every byte written to it in memory and copies the whole buffer into the BlobData only
 * on close. When append is set, the buffer starts with the blob's current bytes, so new writes
 * follow them.
 */
package PrivoRa;

import java.io.ByteArrayOutputStream;
import java.io.IOException;
import java.io.OutputStream;

class BlobOutputStream extends OutputStream {

	private BlobData blob = null;
	private ByteArrayOutputStream baos = null;

	public BlobOutputStream(BlobData blob, boolean append) {
		this.blob = blob;
		this.baos = new ByteArrayOutputStream();
		if (append) {
			byte[] ba = blob.getBytes();
			if (ba != null && ba.length > 0) {
				baos.write(ba, 0, ba.length);
			}
		}
	}

	@Override
	public void write(int b) throws IOException {
		// Only the low 8 bits of b are kept, and the byte goes through the array write so the
		// closed-stream check applies to it too.
		byte[] bs = { (byte) (b & 0xFF) };
		this.write(bs, 0, 1);
	}

	@Override
	public void write(byte[] b, int off, int len) throws IOException {
		if (this.baos == null) {
			throw new IOException("The stream is closed.");
		}
		this.baos.write(b, off, len);
	}

	@Override
	public void close() throws IOException {
		// Nulling baos makes later writes throw and a second close do nothing, so the blob is set
		// at most once.
		if (this.baos != null) {
			this.baos.flush();
			this.blob.setBytes(this.baos.toByteArray());
			this.baos.close();
			this.baos = null;
		}
	}

}
