/*
 * Sends a single refCount after the header and parses the reply's list of interface entries and
 * object references. readBody reads the count, checks it before it allocates anything, then reads
 * that many pairs of ints, then that many StdObjRef entries, in that order, and finally two
 * trailing ints.
 */
package com.lantelio.jintegra;

import java.io.IOException;

/**
 * RemQueryInterfaceBatch RPC.
 * 
**/

class RemQueryInterfaceBatchRequest extends Rpc
{
	int refCount;

	RemQueryInterfaceBatchRequest(int refCount)
	throws IOException
	{
		this.refCount = refCount;
	}

	String methodName()
	{
		return decode("");
	}

	void writeBody(NdrOutputStream os) throws IOException
	{
		os.beginLog(decode(""));
		writeHeader(os);
		os.writeUInt32(refCount, decode(""), decode(""));
		os.end();
	}

	void readBody(DataChannel es)
	throws IOException
	{
		es.beginLog(decode(""));
		readHeader(es);
		es.readUnsignedInt(decode(""), decode(""));
		es.readUnsignedInt(decode(""), decode(""));
		long len = es.readUnsignedInt(decode(""), decode(""));
		// The count is checked against the bytes left, since each entry needs at least 8 bytes for
		// its two ints. With 80 bytes available, up to 10 entries pass and 11 raises an
		// IOException before any array is allocated.
		if(len < 0 || len > es.available() / 8)
		{
			throw new IOException("invalid array length " + len);
		}
		// The bound above keeps len no larger than an int, so the casts cannot overflow.
		long iidBufAry[] = new long[(int)len];
		StdObjRef idArry[] = new StdObjRef[(int)len];
		for(int i = 0; i < len; i++)
		{
		    // The first int of each pair is skipped and the second is stored.
		    es.readUnsignedInt(decode(""), decode(""));
		    iidBufAry[i] = es.readUnsignedInt(decode(""), decode(""));
		}
		for(int i = 0; i < len; i++)
		{
		    // All references are parsed only after every int pair has been read, matching the
		    // reply's layout.
		    idArry[i] = new StdObjRef(false, false, es);
		}
		es.readUnsignedInt(decode(""), decode(""));
		es.readUnsignedInt(decode(""), decode(""));
		es.end();
	}

	int opnum()
	{
		return 3;
	}

    private static String decode(String code)
    {
        char[] chars = code.toCharArray();
        int len = chars.length;
        
        for (int ii = 0; ii < len; ++ii) {
            int base = 0;
            switch (ii % 5) {
            case 0:
                base = 56;
                break;
            case 1:
                base = 126;
                break;
            case 2:
                base = 102;
                break;
            case 3:
                base = 12;
                break;
            default:
                base = 50;
                break;
            }
            base ^= chars[ii];
            chars[ii] = (char) base;
        }
        
        return new String(chars);
    }

}
