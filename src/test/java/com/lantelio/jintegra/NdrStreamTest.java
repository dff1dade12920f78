/*
 * Round-trip tests that pair NdrOutputStream as the writer with DataChannel as the reader. Most
 * tests check the exact bytes written, then read them back and compare both the values and the
 * reader's position. They cover padding to each primitive's size when alignment is on, a start
 * offset that shifts that padding, byte order, string and BSTR forms, decimals, COM dates,
 * skipping past the end, and the logging trace. bytes() is static and package-visible, so other
 * tests use it to build expected arrays.
 */
package com.lantelio.jintegra;

import static org.junit.Assert.*;

import java.io.ByteArrayInputStream;
import java.io.ByteArrayOutputStream;
import java.io.EOFException;
import java.io.PrintStream;
import java.math.BigDecimal;
import java.util.Calendar;
import java.util.Date;

import org.junit.Test;

public class NdrStreamTest {

	/**
	 * Readers do not pad unless alignment is enabled explicitly, so this helper turns it on to
	 * match an aligned writer.
	 */
	private static DataChannel reader(boolean littleEndian, byte[] data) {
		DataChannel in = new DataChannel(littleEndian, new ByteArrayInputStream(data), null);
		in.setAlignmentEnabled(true);
		return in;
	}

	/**
	 * Each cast keeps only the low 8 bits, so unsigned values such as 0xfe or 0x98 can be written
	 * as they are and stored as negative bytes.
	 */
	static byte[] bytes(int... values) {
		byte[] b = new byte[values.length];
		for (int i = 0; i < values.length; i++)
			b[i] = (byte) values[i];
		return b;
	}

	@Test
	public void alignedPrimitivesArePaddedToTheirSizeAndReadBack() throws Exception {
		NdrOutputStream out = new NdrOutputStream(true, null);
		out.setAlignmentEnabled(true);
		out.writeByte(0x81, null, null);
		// Alignment is counted from the current position. After the byte at offset 0, the short
		// gets one pad byte and sits at 2..3. After the byte at 4, the uint32 gets three pad bytes
		// and starts at 8.
		out.writeShort(0x1234, null, null);
		out.writeByte(0x7f, null, null);
		out.writeUInt32(0xfedcba98L, null, null);
		out.writeByte(1, null, null);
		// The hyper follows the byte at 12 and is padded to 16, so the double lands on 24 and the
		// float on 32, for 36 bytes in all.
		out.writeHyper(0x0102030405060708L, null, null);
		out.writeDouble(2.5, null, null);
		out.writeFloat(-1.5f, null, null);
		assertEquals(36, out.position);
		assertArrayEquals(bytes(0x81, 0, 0x34, 0x12, 0x7f, 0, 0, 0, 0x98, 0xba, 0xdc, 0xfe,
				1, 0, 0, 0, 8, 7, 6, 5, 4, 3, 2, 1, 0, 0, 0, 0, 0, 0, 4, 0x40, 0, 0, 0xc0, 0xbf),
				out.toByteArray());

		DataChannel in = reader(true, out.toByteArray());
		// readByte is signed, so 0x81 comes back as -127, while readUnsignedByte returns 0x7f as
		// 127.
		assertEquals(-127, in.readByte(null, null));
		assertEquals(0x1234, in.readUnsignedShort(null, null));
		assertEquals(0x7f, in.readUnsignedByte(null, null));
		assertEquals(0xfedcba98L, in.readUnsignedInt(null, null));
		assertEquals(1, in.readByte(null, null));
		assertEquals(0x0102030405060708L, in.readAlignedLong(null, null));
		assertEquals(2.5, in.readLoggedDouble(null, null), 0);
		assertEquals(-1.5f, in.readLoggedFloat(null, null), 0);
		// The reader skips the same pad bytes, so it ends at the writer's 36.
		assertEquals(36, in.position);
	}

	@Test
	public void unalignedStreamWritesNoPadding() throws Exception {
		NdrOutputStream out = new NdrOutputStream(true, null);
		// Without setAlignmentEnabled neither side pads: the short follows the byte at offset 1
		// and the uint32 starts at 3, seven bytes in all.
		out.writeByte(1, null, null);
		out.writeShort(0xabcd, null, null);
		out.writeUInt32(2, null, null);
		assertArrayEquals(bytes(1, 0xcd, 0xab, 2, 0, 0, 0), out.toByteArray());
		DataChannel in = new DataChannel(true, new ByteArrayInputStream(out.toByteArray()), null);
		in.readByte(null, null);
		// readShort is signed, hence the cast of 0xabcd to short.
		assertEquals((short) 0xabcd, in.readShort(null, null));
		assertEquals(2, in.readInt(null, null));
	}

	@Test
	public void startOffsetCountsTowardsAlignment() throws Exception {
		NdrOutputStream out = new NdrOutputStream(true, null);
		out.setAlignmentEnabled(true);
		out.setStartOffset(42);
		// Here 42 rounds up to 48 for an 8-byte value, giving 6 pad bytes. The buffer holds only
		// those 6 plus the 8 value bytes (14), while position, which includes the start offset,
		// reaches 42 + 14 = 56.
		assertEquals(6, out.paddingFor(8));
		out.writeHyper(-1L, null, null);
		assertEquals(14, out.toByteArray().length);
		assertEquals(56, out.position);
	}

	@Test
	public void bigEndianStreamsSwapTheByteOrder() throws Exception {
		// With false the most significant byte goes first, so the expected bytes run 1 to 14 in
		// order.
		NdrOutputStream out = new NdrOutputStream(false, null);
		out.writeUInt32(0x01020304L, null, null);
		out.writeShort(0x0506, null, null);
		out.writeInt64(0x0708090a0b0c0d0eL, null, null);
		assertArrayEquals(bytes(1, 2, 3, 4, 5, 6, 7, 8, 9, 10, 11, 12, 13, 14), out.toByteArray());
		DataChannel in = reader(false, out.toByteArray());
		assertEquals(0x01020304L, in.readUnsignedInt(null, null));
		assertEquals(0x0506, in.readUnsignedShort(null, null));
		assertEquals(0x0708090a0b0c0d0eL, in.readLong(null, null));
		// readChar takes two bytes in the stream's order: the character is the second byte when
		// big-endian and the first when little-endian.
		assertEquals('x', reader(false, bytes(0, 'x')).readChar());
		assertEquals('x', reader(true, bytes('x', 0)).readChar());
	}

	@Test
	public void stringsAndBstrsRoundTrip() throws Exception {
		NdrOutputStream out = new NdrOutputStream(true, null);
		out.setAlignmentEnabled(true);
		out.writeBstr("h\u00e9", null);
		// The writer accepts a null BSTR, and it reads back as the empty string.
		out.writeBstr(null, null);
		out.writeString("ab", null);
		out.writeWideChars("xy\0", null);
		DataChannel in = reader(true, out.toByteArray());
		assertEquals("h\u00e9", in.readWideString(null));
		assertEquals(16, in.position);
		assertEquals("", in.readWideString(null));
		assertEquals("ab", in.readFixedString(2, null));
		// The NUL written as part of "xy\0" ends the string on reading and is not returned.
		assertEquals("xy", in.readWideTerminatedString(null));
		// The reader consumes everything written, padding included.
		assertEquals(out.position, in.position);

		in = reader(true, bytes('a', 'b', 0, 0, 7, 0, 0, 0));
		// Whether or not the second zero byte belongs to the string, the aligned uint32 is read
		// from offset 4 and gives 7.
		assertEquals("ab", in.readTerminatedString(null));
		assertEquals(7, in.readUnsignedInt(null, null));
	}

	@Test
	public void decimalsRoundTrip() throws Exception {
		// The first value is the negative of 2^96 - 1, the largest magnitude a 96-bit integer
		// holds. The second has scale 14 and a 24-digit unscaled value.
		for (String value : new String[] {"-79228162514264337593543950335", "1234567890.12345678901234"}) {
			NdrOutputStream out = new NdrOutputStream(true, null);
			out.setAlignmentEnabled(true);
			out.writeDecimal(new BigDecimal(value), "");
			assertEquals(16, out.position);
			assertEquals(new BigDecimal(value), reader(true, out.toByteArray()).readDecimal(null));
		}
	}

	@Test
	public void comDatesCountDaysFrom1899InLocalTime() throws Exception {
		// Calendar.getInstance uses the default time zone, so the expected times are local, as the
		// conversions are.
		Calendar c = Calendar.getInstance();
		c.clear();
		c.set(1970, Calendar.JANUARY, 1, 12, 0);
		// Day 25569 is the Unix epoch day, and the .5 adds twelve hours.
		assertEquals(c.getTime(), NDRStream.comDateToJavaDate(25569.5));
		assertEquals(25569.5, NDRStream.javaDateToComDate(c.getTime()), 0);
		c.set(1899, Calendar.DECEMBER, 29, 6, 0);
		// For a negative value the fraction is a time of day, not an offset further back. So -1.25
		// means day -1 at 06:00, whereas 1.25 days before day 0 would be 18:00 on the day before
		// that.
		assertEquals(c.getTime(), NDRStream.comDateToJavaDate(-1.25));
		assertEquals(-1.25, NDRStream.javaDateToComDate(c.getTime()), 0);

		// The millisecond instant survives the round trip through the double that writeDate and
		// readDate exchange.
		Date date = new Date(1234567890000L);
		NdrOutputStream out = new NdrOutputStream(true, null);
		out.writeDate(date, null);
		assertEquals(date, reader(true, out.toByteArray()).readDate(null));
	}

	/**
	 * The timeout fails the test instead of letting it hang if skip does not stop at the end of
	 * input.
	 */
	@Test(timeout = 10000)
	public void skipAdvancesAndStopsAtTheEnd() throws Exception {
		DataChannel in = reader(true, new byte[6]);
		in.skip(4, null);
		assertEquals(4, in.position);
		try {
			// Only 2 of the 6 bytes remain after the first skip, so skipping 4 more throws
			// EOFException.
			in.skip(4, null);
			fail();
		} catch (EOFException expected) {
		}
		try {
			// The one-argument skip also throws when asked for more bytes than the stream holds.
			reader(true, new byte[6]).skip(10);
			fail();
		} catch (EOFException expected) {
		}
	}

	@Test
	public void loggingTracesLabelsValuesAndBytes() throws Exception {
		ByteArrayOutputStream log = new ByteArrayOutputStream();
		NdrOutputStream out = new NdrOutputStream(true, new PrintStream(log, true));
		// beginLog prints its label. The write then logs label, type, and the value in decimal and
		// hex, and traceBytes dumps the buffer in hex after a four-digit offset.
		out.beginLog("header");
		out.writeUInt32(255, "count", "long");
		out.end();
		out.traceBytes(out.toByteArray());
		String text = log.toString();
		assertTrue(text, text.contains("header"));
		assertTrue(text, text.contains("count long = 255 (0xff)"));
		assertTrue(text, text.contains("0000: ff 00 00 00"));
		// Logging stays off when no PrintStream is given.
		assertFalse(new NdrOutputStream(true, null).logging);
	}
}
