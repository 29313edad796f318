/*
 * Frames two data blocks, in order, inside one block tagged 0x30.
 */
package PrivoRa;

class DoubleBlockParser extends BlockBase {
	DataBlock block1 = new DataBlock();
	DataBlock block2 = new DataBlock();

	public DoubleBlockParser() {
		tag = 0x30;
	}

	@Override
	public void encode(EncodingBuffer o) throws ProtocolException {
		EncodingBuffer s = new EncodingBuffer();
		block1.encode(s);
		block2.encode(s);
		s.setTag(tag);
		o.append(s.toBytes());
	}

	@Override
	protected int decode(byte[] b, int off) {
		// Returns the partial offset until each block is complete, so block2 is never parsed
		// before block1 finishes.
		off = block1.parse(b, off);
		if (!block1.complete)
			return off;
		off = block2.parse(b, off);
		if (!block2.complete)
			return off;
		return finishDecode(b, off);
	}

}
