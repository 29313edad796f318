/*
 * Compresses written bytes as raw deflate in sync-flush mode, and frees the native deflater on
 * close.
 */
package PrivoRa;

import java.io.IOException;
import java.io.OutputStream;
import java.util.zip.Deflater;
import java.util.zip.DeflaterOutputStream;

/** Raw deflate (no zlib header) with sync flush, so each flush ends in 00 00 FF FF. */
class CompressingOutputStream extends DeflaterOutputStream {
	CompressingOutputStream(OutputStream out) {
		super(out, new Deflater(Deflater.DEFAULT_COMPRESSION, true), true);
	}

	@Override
	public void close() throws IOException {
		super.close();
		// This Deflater was passed in by the constructor, so the superclass close does not end it;
		// end releases its native memory.
		def.end();
	}
}
