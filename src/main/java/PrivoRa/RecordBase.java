/*
 * Keeps a record's fields in a map by index, plus an optional type element, and converts them to
 * and from the tag-length-value form of BlockBase. encode wraps each field in a context tag
 * 0xa0|index inside one constructed outer block. decode reads the children back and treats any
 * child outside the context class as the type. load clears the record and then round-trips another
 * block through encode and parse to fill it.
 */
package PrivoRa;

import java.math.BigInteger;
import java.util.Map;
import java.util.TreeMap;

/**
 * A record of indexed fields (0-30) and an optional type element, encoded as
 * {@code (tag|0x20){ type, [A0|i]{field i}... }}; the explicit context tags keep absent fields absent.
 */
abstract class RecordBase extends BlockBase {
	/**
	 * A TreeMap, so encode writes fields in ascending index order whatever order they were set in.
	 */
	private final Map<Integer, BlockBase> fields = new TreeMap<>();
	private BlockBase type;

	RecordBase() {
		// Defaults the tag to 0x30; encode always adds the constructed bit 0x20 to whatever tag is
		// in effect.
		tag = 0x30;
	}

	void setType(BlockBase type) {
		this.type = type;
	}

	static BlockBase createType(long type) {
		return encodeLong(type);
	}

	/** The field at index, or null when absent. */
	BlockBase getElement(int index) {
		return fields.get(index);
	}

	boolean hasElement(int index) {
		return fields.containsKey(index);
	}

	/** Sets the field at index; null removes it. */
	void setElement(BlockBase e, int index) {
		if (e == null)
			fields.remove(index);
		else
			fields.put(index, e);
	}

	static BlockBase encodeBoolean(boolean v) {
		return new DataBlock(1, new byte[] { (byte) (v ? 0xff : 0) });
	}

	static BlockBase encodeLong(long v) {
		// Minimal two's-complement bytes under tag 2: 300 encodes as 01 2C and -1 as FF.
		return new DataBlock(2, BigInteger.valueOf(v).toByteArray());
	}

	/** The signed value of e's contents, or def when e is absent or empty. */
	static long asLong(BlockBase e, long def) {
		if (e == null || e.contents.length == 0)
			return def;
		// More than eight bytes can't fit in a long, so the value is rejected rather than
		// truncated.
		if (e.contents.length > 8)
			throw malformed();
		return new BigInteger(e.contents).longValue();
	}

	/** Whether e's first content byte is non-zero, or def when e is absent or empty. */
	static boolean asBoolean(BlockBase e, boolean def) {
		if (e == null || e.contents.length == 0)
			return def;
		return e.contents[0] != 0;
	}

	/** Clears this record and, when e is given, reads e's encoding into it. */
	void load(BlockBase e) {
		fields.clear();
		type = null;
		if (e != null) {
			EncodingBuffer s = new EncodingBuffer();
			e.encode(s);
			parse(s.toBytes(), 0);
		}
	}

	@Override
	public void encode(EncodingBuffer out) {
		EncodingBuffer s = new EncodingBuffer();
		if (type != null)
			type.encode(s);
		for (Map.Entry<Integer, BlockBase> f : fields.entrySet()) {
			EncodingBuffer field = new EncodingBuffer();
			f.getValue().encode(field);
			// Index 3 gets tag 0xa3; only the low five bits carry the index, matching the & 0x1f
			// in decode.
			field.setTag(0xa0 | f.getKey());
			s.append(field.toBytes());
		}
		s.setTag(tag | 0x20);
		out.append(s.toBytes());
	}

	@Override
	protected int decode(byte[] b, int off) {
		fields.clear();
		type = null;
		while (hasMoreContent(b, off)) {
			DataBlock child = new DataBlock();
			off = child.parse(b, off);
			// An incomplete child means the input ends inside an element, so the offset reached so
			// far is returned without finishing the decode.
			if (!child.complete)
				return off;
			// Tags 0xa0 to 0xbf mark fields; any other child becomes the type, and a later one
			// replaces an earlier one.
			if ((child.tag & 0xe0) != 0xa0) {
				type = child;
				continue;
			}
			DataBlock field = new DataBlock();
			// A field wrapper must hold exactly one complete element; leftover or truncated
			// contents are malformed.
			if (field.parse(child.contents, 0) != child.contents.length || !field.complete)
				throw malformed();
			// A repeated index overwrites the field read earlier.
			fields.put(child.tag & 0x1f, field);
		}
		return finishDecode(b, off);
	}
}
