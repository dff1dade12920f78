package com.lantelio.jintegra;

import static org.junit.Assert.*;

import java.io.ByteArrayInputStream;

import org.junit.Test;

public class TransportTest {

	// the body of a FAULT PDU as PduConnectionHandler.writeResponse writes it and
	// Rpc.invoke reads it (the 16-byte header before it stops at the blank
	// data representation of PduHeader): alloc hint, context id, cancel count,
	// reserved, status, reserved
	@Test
	public void faultBodyCarriesItsStatusToTheCaller() throws Exception {
		NdrOutputStream out = new NdrOutputStream(true, null);
		new ErrorCodeException(0x1C010002L).marshalTo(out);
		byte[] body = out.toByteArray();
		assertArrayEquals(NdrStreamTest.bytes(0, 0, 0, 0, 0, 0, 0, 0, 2, 0, 1, 0x1c, 0, 0, 0, 0), body);
		DataChannel in = new DataChannel(true, new ByteArrayInputStream(body), null);
		assertEquals(0x1C010002L, new ErrorCodeException(in).getErrorCode());
		assertEquals(12, in.position);
	}
}
