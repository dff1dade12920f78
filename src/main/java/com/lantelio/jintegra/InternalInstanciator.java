package com.lantelio.jintegra;

/** Hands out the PDU header constants object for a key: the PDU class asking, or a key class. */
final class InternalInstanciator
{
	// 0-8: PTYPE of request, response, fault, bind, bind_ack, bind_nak, alter_context,
	// alter_context_resp, auth3; 9-20 unused; 21: header length; 22, 23: rpc_vers, rpc_vers_minor;
	// 24-27: pfc_flags first frag, last frag, first|last, object uuid
	private static final int[] VALUES = {0, 2, 3, 11, 12, 13, 14, 15, 16,
			0, 0, 0, 0, 0, 0, 0, 0, 0, 0, 0, 0,
			16, 5, 0, 0x01, 0x02, 0x03, 0x80};

	private static final IRpcCommonHeader HEADER = new IRpcCommonHeader()
	{
		public int getValue(int index)
		{
			return VALUES[index];
		}
	};

	static Object getObj(Object key)
	{
		return HEADER;
	}
}
