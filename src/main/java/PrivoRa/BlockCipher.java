/*
 * Makes a stream cipher out of a block encryption by XORing each feedbackSize segment with the
 * encrypted shift register, so decrypting also only ever encrypts. update and doFinal both join
 * the held bytes with new input in take, then run transform, which moves the register on segment
 * by segment. doFinal also adds or strips PKCS#7 padding and puts the register back to the IV for
 * the next message. take throws until a subclass has set both keySet and ready.
 */
package PrivoRa;

import java.util.Arrays;

/**
 * A block cipher run in a feedback mode that only ever encrypts blocks: CFB (mode 0) or
 * OFB (mode 1). A subclass sets up its key and encrypts {@link #buffer} in place in
 * {@link #processBuffer()}; it sets {@link #keySet} and {@link #ready} when it can.
 */
abstract class BlockCipher {
	static final int ENCRYPT = 0;
	static final int DECRYPT = 1;
	static final int PADDING_PKCS7 = 1;
	static final int MODE_OFB = 1;

	/** The block processBuffer encrypts in place. */
	protected byte[] buffer;
	protected boolean keySet;
	protected boolean ready;

	private final byte[] iv;
	private byte[] register;
	private final int blockSize;
	private final int feedbackSize;
	private final int padding;
	private final int op;
	private final int mode;
	/** Input not yet processed: a partial segment, or the last block when decrypting padded data. */
	private byte[] held = new byte[0];

	/**
	 * @param iv the initial register, blockSize bytes; null means zeros
	 * @param feedbackSize the bytes processed per block operation
	 * @param padding 0 for none or PADDING_PKCS7
	 * @param op ENCRYPT or DECRYPT
	 * @param mode 0 for CFB or MODE_OFB
	 */
	BlockCipher(byte[] iv, int blockSize, int feedbackSize, int padding, int op, int mode) {
		if (iv != null && iv.length != blockSize) {
			throw new IllegalArgumentException("The IV must be " + blockSize + " bytes long.");
		}
		this.iv = iv == null ? new byte[blockSize] : iv.clone();
		this.register = this.iv.clone();
		this.buffer = new byte[blockSize];
		this.blockSize = blockSize;
		this.feedbackSize = feedbackSize;
		this.padding = padding;
		this.op = op;
		this.mode = mode;
	}

	/** Encrypts the block in buffer in place. */
	protected abstract void processBuffer() throws Exception;

	/** Processes the input's whole segments, holding back the rest for the next call. */
	public byte[] update(byte[] input, int offset, int length) throws CryptoException {
		byte[] data = take(input, offset, length);
		// Only whole segments are processed now: with 8-byte segments, 20 bytes give n = 16 and 4
		// bytes are held.
		int n = data.length - data.length % feedbackSize;
		// A padded decryption holds back its last full block, because only doFinal may strip
		// padding: 32 bytes with an 8-byte block give n = 24.
		if (op == DECRYPT && padding == PADDING_PKCS7 && n == data.length) {
			n = Math.max(0, n - blockSize);
		}
		held = Arrays.copyOfRange(data, n, data.length);
		return transform(data, n);
	}

	/** Processes the held and given input to the end, then starts over from the IV. */
	public byte[] doFinal(byte[] input, int offset, int length) throws CryptoException {
		byte[] data = take(input, offset, length);
		held = new byte[0];
		if (op == ENCRYPT && padding == PADDING_PKCS7) {
			// This always adds 1 to blockSize bytes: 13 bytes with an 8-byte block get three bytes
			// of value 3, and 16 bytes get a whole block of 8s.
			int pad = blockSize - data.length % blockSize;
			data = Arrays.copyOf(data, data.length + pad);
			Arrays.fill(data, data.length - pad, data.length, (byte) pad);
		}
		byte[] out = transform(data, data.length);
		register = iv.clone();
		if (op == DECRYPT && padding == PADDING_PKCS7) {
			// The last byte is read signed, so a value above 127 is negative and fails the range
			// check.
			int pad = out.length == 0 ? 0 : out[out.length - 1];
			boolean valid = pad >= 1 && pad <= blockSize && out.length % blockSize == 0;
			for (int i = out.length - pad; valid && i < out.length; i++) {
				valid = out[i] == pad;
			}
			if (!valid) {
				throw new CryptoException("Invalid padding.");
			}
			out = Arrays.copyOf(out, out.length - pad);
		}
		return out;
	}

	private byte[] take(byte[] input, int offset, int length) {
		if (!keySet || !ready) {
			throw new IllegalStateException("The cipher is not initialized.");
		}
		byte[] data = Arrays.copyOf(held, held.length + length);
		System.arraycopy(input, offset, data, held.length, length);
		return data;
	}

	/** XORs the first length bytes of data with the keystream, segment by segment. */
	private byte[] transform(byte[] data, int length) throws CryptoException {
		byte[] out = new byte[length];
		for (int at = 0; at < length; at += feedbackSize) {
			// processBuffer overwrites buffer, so the register is copied in fresh for every
			// segment.
			System.arraycopy(register, 0, buffer, 0, blockSize);
			try {
				processBuffer();
			} catch (Exception e) {
				throw new CryptoException(e.getMessage());
			}
			int n = Math.min(feedbackSize, length - at);
			for (int i = 0; i < n; i++) {
				out[at + i] = (byte) (data[at + i] ^ buffer[i]);
			}
			// CFB feeds back the ciphertext, OFB the keystream.
			byte[] feedback;
			if (mode == MODE_OFB) {
				feedback = buffer;
			} else {
				feedback = op == ENCRYPT ? out : data;
			}
			int from = mode == MODE_OFB ? 0 : at;
			// The register shifts left by one segment, and the new feedback fills its last
			// feedbackSize bytes.
			System.arraycopy(register, feedbackSize, register, 0, blockSize - feedbackSize);
			System.arraycopy(feedback, from, register, blockSize - feedbackSize, n);
		}
		return out;
	}
}
