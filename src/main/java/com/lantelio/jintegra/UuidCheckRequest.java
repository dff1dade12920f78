/*
 * Checks whether the server accepts the interface id iid. The request carries only the header and
 * iid, and readBody sets supported from the single int in the reply. A reply of 0 means supported
 * and any other value means not. getSupported() returns false until readBody has run.
 */
package com.lantelio.jintegra;

import java.io.IOException;

/**
 * UuidCheck RPC request.
 * 
**/

class UuidCheckRequest extends Rpc
{
	Uuid iid;

	boolean supported;

	boolean getSupported()
	{
		return supported;
	}

	UuidCheckRequest(Uuid iid)
	{
		this.iid = iid;
	}

	String methodName()
	{
		return decode("");
	}
	
	void writeBody(NdrOutputStream os) throws IOException
	{
		os.beginLog(decode(""));
		writeHeader(os);
		os.writeUuid(iid, decode(""));
		os.end();
	}

	void readBody(DataChannel es)
	throws IOException
	{
		es.beginLog(decode(""));
		readHeader(es);
		// For example, a reply of 0 gives true and a reply of 1 gives false.
		supported = es.readUnsignedInt(decode(""), decode("")) == 0 ? true : false;
		es.end();
	}

	int opnum()
	{
		return 3;
	}

    /**
     * Uses the same five-value XOR cycle as the other request classes, with this class's own
     * values.
     */
    private static String decode(String code)
    {
        char[] chars = code.toCharArray();
        int len = chars.length;
        
        for (int ii = 0; ii < len; ++ii) {
            int base = 0;
            switch (ii % 5) {
            case 0:
                base = 65;
                break;
            case 1:
                base = 47;
                break;
            case 2:
                base = 104;
                break;
            case 3:
                base = 93;
                break;
            default:
                base = 27;
                break;
            }
            base ^= chars[ii];
            chars[ii] = (char) base;
        }
        
        return new String(chars);
    }

}
