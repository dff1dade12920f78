/*
 * Tests PduHeader as an object written to NdrOutputStream or read from DataChannel, and through
 * its static helpers that read and patch fields of a raw packet array in place. Expected frame and
 * packet types come from HEADER and are compared by value rather than spelled out. It also checks
 * a fault status round trip through ErrorCodeException.
 */
package com.lantelio.jintegra;

import static com.lantelio.jintegra.NdrStreamTest.bytes;
import static org.junit.Assert.*;

import java.io.ByteArrayInputStream;

import org.junit.Test;

public class PduHeaderTest {

	private static final IRpcCommonHeader HEADER = (IRpcCommonHeader) InternalInstanciator.getObj(new HeaderProvider());

	@Test
	public void headerIsWrittenUpToTheBlankDataRepresentation() throws Exception {
		PduHeader header = new PduHeader(HEADER.getValue(0), HEADER.getValue(26), 7L, 24);
		NdrOutputStream out = new NdrOutputStream(true, null);
		try {
			// The write emits four bytes and then throws IndexOutOfBoundsException, and the test
			// requires those four bytes to reach the stream first.
			header.write(out);
			fail();
		} catch (IndexOutOfBoundsException blank) {
		}
		assertArrayEquals(bytes(5, 0, 0, 3), out.toByteArray());
	}

	@Test
	public void headerIsReadBack() throws Exception {
		// Byte 3 holds flags. The 0x83 here and the 3 in the second packet differ only in bit
		// 0x80, which is the bit hasObjectUuid reports.
		byte[] packet = bytes(5, 0, 2, 0x83, 0x10, 0, 0, 0, 24, 0, 0, 0, 7, 0, 0, 0);
		PduHeader header = new PduHeader(new DataChannel(true, new ByteArrayInputStream(packet), null));
		assertEquals(HEADER.getValue(1), header.getFrameType());
		assertTrue(header.hasObjectUuid());
		assertFalse(new PduHeader(new DataChannel(true, new ByteArrayInputStream(bytes(5, 0, 0, 3, 0, 0, 0, 0, 0, 0, 0, 0)), null)).hasObjectUuid());
	}

	@Test
	public void packetFieldsAreReadAndPatchedInPlace() throws Exception {
		byte[] packet = bytes(5, 0, 11, 0x82, 0x10, 0, 0, 0, 0, 0, 0, 0, 0x78, 0x56, 0x34, 0x12);
		// Byte 4 is 0x10, which isLittleEndian reports as true, yet writeLengths takes the byte
		// order as an argument. With true it stores 0x0408 low byte first at offset 8 and 16 at
		// offset 10.
		PduHeader.writeLengths(packet, 0x0408, 16, true);
		assertEquals(0x0408, PduHeader.readLength(packet, true));
		assertEquals(16, packet[10]);
		// The call id bytes at offsets 12..15 are 78 56 34 12, which read little-endian as
		// 0x12345678.
		assertEquals(0x12345678L, PduHeader.readCallId(packet, true));
		assertEquals(HEADER.getValue(3), PduHeader.getPacketTypeByte(packet));
		// Flags 0x82 set bits 0x80 and 0x02. Replacing them with 1 below clears both, so
		// hasObjectUuid and isLastFragment turn false.
		assertTrue(PduHeader.hasObjectUuid(packet));
		assertTrue(PduHeader.isLastFragment(packet));
		assertTrue(PduHeader.isLittleEndian(packet));

		PduHeader.writeLengths(packet, 0x0408, 16, false);
		// Big-endian puts the high byte 0x04 of the length first at offset 8, and the same call id
		// bytes then read as 0x78563412.
		assertEquals(4, packet[8]);
		assertEquals(0x0408, PduHeader.readLength(packet, false));
		assertEquals(0x78563412L, PduHeader.readCallId(packet, false));
		packet[3] = 1;
		packet[4] = 0;
		assertFalse(PduHeader.hasObjectUuid(packet));
		assertFalse(PduHeader.isLastFragment(packet));
		assertFalse(PduHeader.isLittleEndian(packet));
	}

	@Test
	public void faultStatusIsWrittenAndReadBack() throws Exception {
		NdrOutputStream out = new NdrOutputStream(true, null);
		out.setAlignmentEnabled(true);
		// 24 is a multiple of 8, so the reader, which starts at position 0, pads exactly as the
		// writer did for any alignment up to 8.
		out.setStartOffset(24);
		new ErrorCodeException(0x80010108L).marshalTo(out);
		assertEquals(16, out.toByteArray().length);
		DataChannel in = new DataChannel(true, new ByteArrayInputStream(out.toByteArray()), null);
		in.setAlignmentEnabled(true);
		assertEquals(0x80010108L, new ErrorCodeException(in).getErrorCode());
	}
}
