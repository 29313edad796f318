/*
 * Round-trips the engine's block codecs through byte arrays written in hex and checks how each
 * reacts to truncated and malformed input. It then checks the zlib frame helpers and the
 * fixed-size ByteBuffer. parse returns the offset where reading stopped and sets complete, so the
 * tests assert both the consumed length and the flag. Malformed input raises ProtocolException
 * with code 446.
 */
package PrivoRa;

import static org.junit.jupiter.api.Assertions.assertArrayEquals;
import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertFalse;
import static org.junit.jupiter.api.Assertions.assertNull;
import static org.junit.jupiter.api.Assertions.assertThrows;
import static org.junit.jupiter.api.Assertions.assertTrue;

import java.util.HexFormat;
import java.util.zip.Inflater;

import org.junit.jupiter.api.Test;

class CodecTest {
	static byte[] hex(String s) {
		// Spaces only group the hex for reading and are removed before parsing.
		return HexFormat.of().parseHex(s.replace(" ", ""));
	}

	static byte[] encode(BlockBase e) {
		EncodingBuffer out = new EncodingBuffer();
		e.encode(out);
		return out.toBytes();
	}

	static void assertMalformed(BlockBase e, String input) {
		// Every malformed-input case expects ProtocolException code 446 from parse at offset 0.
		assertEquals(446, assertThrows(ProtocolException.class, () -> e.parse(hex(input), 0)).getCode());
	}

	@Test
	void integerRoundTripsAndRefusesMalformedInput() {
		IntegerDecoder d = new IntegerDecoder();
		d.m_Int = -129;
		// Values on either side of zero each round-trip through the four bytes shown.
		assertArrayEquals(hex("02 02 FF 7F"), encode(d));
		d.m_Int = 128;
		assertArrayEquals(hex("02 02 00 80"), encode(d));
		IntegerDecoder r = new IntegerDecoder();
		// parse returns 4, the bytes consumed, and restores -129.
		assertEquals(4, r.parse(hex("02 02 FF 7F"), 0));
		assertEquals(-129, r.m_Int);
		assertTrue(r.complete);
		// Each of the four inputs below must be rejected rather than read.
		assertMalformed(r, "02 05 01 02 03 04 05");
		assertMalformed(r, "1F 01 00");
		assertMalformed(r, "02 80 00 00");
		assertMalformed(r, "02 85 00 00 00 00 01 00");
	}

	@Test
	void doubleBlockParserRoundTripsAndStopsWhenIncomplete() {
		DoubleBlockParser p = new DoubleBlockParser();
		assertArrayEquals(hex("30 04 05 00 05 00"), encode(p));
		p.block1 = new DataBlock(4, "hi".getBytes());
		p.block2 = new DataBlock(2, new byte[] { 5 });
		byte[] bytes = encode(p);
		assertArrayEquals(hex("30 07 04 02 68 69 02 01 05"), bytes);
		DoubleBlockParser r = new DoubleBlockParser();
		assertEquals(9, r.parse(bytes, 0));
		assertEquals("hi", new String(r.block1.contents));
		// Input cut short stops at offset 2 with complete false instead of throwing.
		assertEquals(2, r.parse(hex("30 07 04 02 68"), 0));
		assertFalse(r.complete);
		// The same two blocks in the second header form parse through all 11 bytes and report a
		// content length of 7; without the last two bytes the parser reads 9 and stays incomplete.
		assertEquals(11, r.parse(hex("30 80 04 02 68 69 02 01 05 00 00"), 0));
		assertTrue(r.complete);
		assertEquals(7, r.length);
		assertEquals(9, r.parse(hex("30 80 04 02 68 69 02 01 05"), 0));
		assertFalse(r.complete);
		// A header whose declared length disagrees with its children is rejected.
		assertMalformed(r, "30 06 04 02 68 69 02 01 05");
		p.block1 = new DataBlock(4, new byte[200]);
		bytes = encode(p);
		// A 200-byte block changes the head of the encoding to the seven bytes shown, and the
		// whole array still parses back.
		assertArrayEquals(hex("30 81 CE 04 81 C8 00"), java.util.Arrays.copyOf(bytes, 7));
		assertEquals(bytes.length, r.parse(bytes, 0));
		assertEquals(200, r.block1.contents.length);
	}

	@Test
	void messageCodecRoundTrips() {
		byte[] bytes = hex("30 08 04 01 41 30 03 02 01 07");
		MessageCodec m = new MessageCodec();
		assertEquals(10, m.parse(bytes, 0));
		// The header block's contents read as text, while the body keeps tag 0x30 and its raw
		// contents, which re-encode to the exact input.
		assertEquals("A", new String(m.headerCodec.contents));
		assertEquals(0x30, m.bodyCodec.tag);
		assertArrayEquals(hex("02 01 07"), m.bodyCodec.contents);
		assertArrayEquals(bytes, encode(m));
		// A truncated message stops at 7 with complete false.
		assertEquals(7, m.parse(hex("30 80 04 01 41 30 03"), 0));
		assertFalse(m.complete);
	}

	@Test
	void settingsRecordKeepsSetFieldsOnly() {
		SettingsRecord s = new SettingsRecord();
		// Even a record with nothing set encodes to the bytes shown.
		assertArrayEquals(hex("E0 08 02 01 15 A5 03 01 01 FF"), encode(s));
		s.setFirstLong(-129);
		s.setFirstFlag(true);
		NestedRecord n = new NestedRecord();
		// Element 2 of the nested record holds the long 7, read back below through
		// RecordBase.asLong.
		n.setElement(RecordBase.encodeLong(7), 2);
		s.setNestedRecord(n);
		SettingsRecord r = new SettingsRecord();
		byte[] bytes = encode(s);
		assertEquals(bytes.length, r.parse(bytes, 0));
		assertEquals(-129, r.getFirstLong());
		assertTrue(r.getFirstFlag());
		// The unset second field is absent and reads as 0.
		assertFalse(r.hasSecondField());
		assertEquals(0, r.getSecondLong());
		assertEquals(7, RecordBase.asLong(r.getNestedRecord().getElement(2), 0));
		assertArrayEquals(bytes, encode(r));
		AbstractRecord a = new AbstractRecord() {
		};
		// An anonymous AbstractRecord reads the 15 bytes generically; its element 0 cannot be read
		// as a long, and a truncated record is malformed.
		assertEquals(15, a.parse(hex("30 0D A0 0B 02 09 01 00 00 00 00 00 00 00 00"), 0));
		assertThrows(ProtocolException.class, () -> RecordBase.asLong(a.getElement(0), 0));
		assertMalformed(a, "30 02 A0 00");
	}

	@Test
	void listsReadTheirItemsBack() {
		byte[] bytes = hex("30 09 01 01 FF 05 00 04 02 68 69");
		// The same bytes are read both as a BooleanList and as an ElementList.
		BooleanList b = new BooleanList();
		assertEquals(11, b.parse(bytes, 0));
		assertTrue(b.getBoolean(0));
		// Item 1 is held as null, so reading it as a boolean fails with NullPointerException.
		assertThrows(NullPointerException.class, () -> b.getBoolean(1));
		ElementList e = new ElementList();
		e.parse(bytes, 0);
		assertEquals(4, e.getElement(2).tag);
		assertEquals("hi", new String(e.getElement(2).contents));
		// Item 0 is held as a Boolean, not a DataBlock, so getElement cannot return it.
		assertThrows(ClassCastException.class, () -> e.getElement(0));
		assertArrayEquals(bytes, encode(e));
	}

	@Test
	void zlibFramesFollowRfc7692() throws Exception {
		ZlibCodec stream = new ZlibCodec();
		// A non-final frame ends in four trailer bytes, which decodeData strips before sending and
		// encodeData restores before a raw Inflater reads it.
		byte[] frame = stream.compress("Hello".getBytes(), 0, 5, false);
		assertArrayEquals(hex("F2 48 CD C9 C9 07 00 00 00 FF FF"), frame);
		byte[] sent = ZlibCodec.decodeData(frame);
		assertArrayEquals(hex("F2 48 CD C9 C9 07 00"), sent);
		Inflater inflater = new Inflater(true);
		inflater.setInput(ZlibCodec.encodeData(sent));
		byte[] out = new byte[16];
		assertEquals("Hello", new String(out, 0, inflater.inflate(out)));
		// The next message on the same stream is a frame of its own.
		inflater.setInput(stream.compress("Hello".getBytes(), 0, 5, false));
		// Reusing the same Inflater shows that consecutive frames continue one deflate stream.
		assertEquals("Hello", new String(out, 0, inflater.inflate(out)));
		// encodeData leaves a frame that already ends in the trailer unchanged.
		assertArrayEquals(frame, ZlibCodec.encodeData(frame));
		ZlibCodec z = new ZlibCodec();
		// A final frame carries no trailer, and decodeData turns its seven bytes into the eight
		// shown.
		assertArrayEquals(hex("F3 48 CD C9 C9 07 00"), z.compress("Hello".getBytes(), 0, 5, true));
		assertArrayEquals(hex("F3 48 CD C9 C9 07 00 00"), ZlibCodec.decodeData(hex("F3 48 CD C9 C9 07 00")));
		// After a final frame the codec refuses further input with ProtocolException code 0.
		assertEquals(0, assertThrows(ProtocolException.class, () -> z.compress(new byte[1], 0, 1, false)).getCode());
	}

	@Test
	void byteBufferRefusesWritesPastItsCapacity() throws Exception {
		ByteBuffer b = new ByteBuffer(10, new BulkApi());
		// Copies source indexes 1 to 8, values 2 to 9, into positions 0 to 7.
		b.write(new byte[] { 1, 2, 3, 4, 5, 6, 7, 8, 9 }, 1, 8);
		// 8 + 3 exceeds the capacity of 10, so the write throws and leaves the position at 8.
		assertEquals("Buffer size is not enough.", assertThrows(Exception.class, () -> b.write(new byte[3], 0, 3)).getMessage());
		assertEquals(8, b.getPosition());
		// Two more bytes fit exactly, reaching 10.
		b.write(new byte[] { 9, 9 }, 0, 2);
		assertEquals(10, b.getPosition());
		// Index 7 still holds 9, the last byte of the first write.
		assertEquals(9, b.getData()[7]);
	}
}
