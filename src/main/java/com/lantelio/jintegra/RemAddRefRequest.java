/*
 * Adds references to a remote interface. writeBody sends one entry that holds iid and refCount,
 * and readBody checks the single status in the reply. Rpc's writeHeader and readHeader write and
 * read the common header, inside a section opened with beginLog and closed with end.
 */
package com.lantelio.jintegra;

import java.io.IOException;

/**
 * RemAddRef RPC
 * 
**/

class RemAddRefRequest extends Rpc
{
	Uuid iid;

	int refCount;

	RemAddRefRequest(Uuid iid, int refCount)
	{
		this.iid = iid;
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
		// Both fields give an entry count of 1, which matches the single iid/refCount entry
		// written below.
		os.writeShort(1, decode(""), decode(""));
		os.writeUInt32(1, decode(""), decode(""));
		os.beginLog(decode(""));
		os.writeUuid(iid, decode(""));
		os.writeUInt32(refCount, decode(""), decode(""));
		// The third field of the entry is always sent as 0.
		os.writeUInt32(0, decode(""), decode(""));
		os.end();
		os.end();
	}

	void readBody(DataChannel es)
	throws IOException
	{
		es.beginLog(decode(""));
		readHeader(es);
		// A leading int comes before the status and is skipped.
		es.readUnsignedInt(decode(""), decode(""));
		es.beginLog(decode(""));
		long status = es.readUnsignedInt(decode(""), decode(""));
		// Any nonzero status is logged with its value and thrown as an AutomationException.
		if(status != 0)
		{
			Log.logError(ErrorMessages.translate(ErrorMessages.ERROR_ATTEMPTING_TO_REM_ADD_REF, Long.toString(status)));
			throw new AutomationException(status);
		}
		es.end();
		es.end();
	}

	int opnum()
	{
		return 4;
	}

    private static String decode(String code)
    {
        char[] chars = code.toCharArray();
        int len = chars.length;
        
        for (int ii = 0; ii < len; ++ii) {
            int base = 0;
            switch (ii % 5) {
            case 0:
                base = 27;
                break;
            case 1:
                base = 69;
                break;
            case 2:
                base = 64;
                break;
            case 3:
                base = 42;
                break;
            default:
                base = 107;
                break;
            }
            base ^= chars[ii];
            chars[ii] = (char) base;
        }
        
        return new String(chars);
    }

}
