/*
 * Checks that StringBinding writes the expected 16-bit words to an aligned NdrOutputStream. It
 * also checks that a binding parsed from a DataChannel equals the one built in code and re-encodes
 * to the same bytes. shorts() builds the expected data from 16-bit values, low byte first.
 */
package com.lantelio.jintegra;

import static org.junit.Assert.*;

import java.io.ByteArrayInputStream;

import org.junit.Test;

public class StringBindingTest {

	private static byte[] shorts(int... values) {
		byte[] b = new byte[values.length * 2];
		for (int i = 0; i < values.length; i++) {
			b[2 * i] = (byte) values[i];
			// Shifting by 8 takes the high byte, and any bits above 0xffff are dropped.
			b[2 * i + 1] = (byte) (values[i] >> 8);
		}
		return b;
	}

	private static byte[] written(StringBinding binding) throws Exception {
		NdrOutputStream out = new NdrOutputStream(true, null);
		out.setAlignmentEnabled(true);
		binding.writeTo(out);
		return out.toByteArray();
	}

	@Test
	public void bindingIsWrittenAndReadBack() throws Exception {
		StringBinding binding = new StringBinding();
		binding.addString(StringBinding.TYPE_UDP, "u");
		binding.addString(StringBinding.TYPE_HOST, "ab");
		binding.addSecurity(StringBinding.AUTHN_WINNT, 0xffff, "");
		// the terminating NUL of each string is a blank, so none is written
		byte[] bytes = written(binding);
		assertArrayEquals(shorts(12, 8, 8, 'u', 7, 'a', 'b', 0, 10, 0xffff, 0), bytes);

		// a peer's binding, each string terminated
		DataChannel in = new DataChannel(true, new ByteArrayInputStream(
				shorts(12, 8, 8, 'u', 0, 7, 'a', 'b', 0, 0, 10, 0xffff, 0, 0)), null);
		in.setAlignmentEnabled(true);
		StringBinding read = new StringBinding(in);
		// The peer form has three more zero words than the written one, so reading consumes 28
		// bytes, while writing the parsed binding gives the 22-byte form again.
		assertEquals(28, in.position);
		// The principal comes back as "ab", the string that was added with TYPE_HOST.
		assertEquals("ab", read.getPrincipal());
		assertEquals(binding.encodedLength(), read.encodedLength());
		assertArrayEquals(bytes, written(read));
		assertEquals(binding, read);
	}

	@Test
	public void emptyBindingIsOneZeroLong() throws Exception {
		// Even with no strings and no security entries, four zero bytes are written rather than an
		// empty array.
		assertArrayEquals(new byte[4], written(new StringBinding()));
	}
}
