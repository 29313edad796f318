/*
 * Encodes and decodes a list block of tag 0x30 whose children are held in items. encode writes
 * every child into a separate buffer and appends that buffer under the list's tag. decode clears
 * items and refills them child by child, mapping tags 1 and 5 back to Boolean and null.
 */
package PrivoRa;

import java.util.ArrayList;
import java.util.List;

/**
 * A SEQUENCE OF elements: a BOOLEAN is held as a Boolean, a NULL as null, anything else as a
 * DataBlock.
 */
abstract class TypedList extends BlockBase {
	protected final List<Object> items = new ArrayList<>();

	TypedList() {
		tag = 0x30;
	}

	@Override
	public void encode(EncodingBuffer out) {
		EncodingBuffer s = new EncodingBuffer();
		for (Object item : items) {
			BlockBase e;
			// A null item is written as a fresh, empty DataBlock.
			if (item == null) {
				e = new DataBlock();
			} else if (item instanceof Boolean) {
				e = RecordBase.encodeBoolean((Boolean) item);
			} else {
				e = (BlockBase) item;
			}
			e.encode(s);
		}
		s.setTag(tag);
		out.append(s.toBytes());
	}

	@Override
	protected int decode(byte[] b, int off) {
		items.clear();
		while (hasMoreContent(b, off)) {
			DataBlock child = new DataBlock();
			off = child.parse(b, off);
			// A truncated child ends decoding at the offset reached, with the items read so far
			// kept.
			if (!child.complete)
				return off;
			if (child.tag == 1) {
				items.add(RecordBase.asBoolean(child, false));
			} else if (child.tag == 5) {
				items.add(null);
			} else {
				items.add(child);
			}
		}
		return finishDecode(b, off);
	}
}
