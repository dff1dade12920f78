/*
 * Remote call with operation number 6 that sends one cookie value after the common call header and
 * reads back one unsigned integer, which it ignores.
 */
package com.lantelio.jintegra;

class UnAdvise extends Rpc {

	long cookie;
	
	UnAdvise(long cookie) {
		this.cookie = cookie;
	}

	public long getCookie() {
		return cookie;
	}

	String methodName() {
		return decrypt("");
	}

	/**
	 * writeHeader throws unless setVersion was called with a nonzero major. The cookie follows the
	 * header as an unsigned 32-bit value.
	 */
	void writeBody(NdrOutputStream out) throws java.io.IOException {
		out.beginLog(decrypt(""));
		// header..
		writeHeader(out);
		out.writeUInt32(cookie, decrypt(""),decrypt(""));
		out.end();
	}

	void readBody(DataChannel in) throws java.io.IOException {
		in.beginLog(decrypt(""));
		// May store an error in exception without throwing.
		readHeader(in);
		in.readUnsignedInt(decrypt(""), decrypt(""));
		in.end();
	}

	int opnum() {
		return 6;
	}

    /**
     * Same XOR scheme as Rpc's, with its own five keys.
     */
    private static String decrypt(String s)
    {
        final char[] c = s.toCharArray();
        final int l = c.length;
        for (int i=0; i < l; i++)
        {
            int key;
            switch (i % 5)
            {
                case 0: key = 105; break;
                case 1: key = 86; break;
                case 2: key = 40; break;
                case 3: key = 8; break;
                default: key = 120; break;
            }
            c[i]^=key;
        }
        return new String(c);
    }
}
