/*
 * Asks the object at ipid for interface iid and stores the returned object reference for
 * getObjRef(). writeBody sends ipid, the fixed value 0x1e and a one-entry list that holds iid.
 * readBody needs a nonzero result marker. If the entry's flag is 1 and its status is 0, the
 * reference is parsed; a nonzero status is only logged and leaves objRef null.
 */
package com.lantelio.jintegra;

import java.io.IOException;

/**
 * RemQueryInterface RPC.
 * 
**/

class RemQueryInterfaceRequest extends Rpc
{
	StdObjRef objRef;

	StdObjRef getObjRef()
	{
		return objRef;
	}

	Uuid ipid;

	Uuid iid;

	RemQueryInterfaceRequest(Uuid ipid, Uuid iid)
	{
		this.ipid = ipid;
		this.iid = iid;
	}

	String methodName()
	{
		return decode("");
	}

	void writeBody(NdrOutputStream os)
	throws IOException
	{
		os.beginLog(decode(""));
		writeHeader(os);
		os.writeUuid(ipid, decode(""));
		os.writeUInt32(0x1e, decode(""), decode(""));
		os.writeShort(1, decode(""), decode(""));
		os.beginLog(decode(""));
		os.writeUInt32(1, decode(""), decode(""));
		os.writeUuid(iid, decode(""));
		os.end();
	}

	void readBody(DataChannel es)
	throws IOException
	{
		es.beginLog(decode(""));
		readHeader(es);
		es.beginLog(decode(""));
		if(es.readUnsignedInt(decode(""), decode("")) == 0)
		{
			// With no result marker, each remaining byte is written as hex into the error log
			// before the throw, so the log shows what the server sent.
			StringBuffer hdrHex = new StringBuffer();
			int avail = es.available();
			for(int ii = 0; ii < avail; ++ii)
			{
				hdrHex.append(Integer.toHexString(es.readByte(null, null)) + " ");
			}
			Log.logError(ErrorMessages.translate(ErrorMessages.NO_QI_RESULT, hdrHex));
			throw new RuntimeException(ErrorMessages.NO_QI_RESULTS_IN_RESPONSE);
		}
		// Only a flag of 1 is followed by a status and a reference. Any other value goes straight
		// to closing the section and leaves objRef null.
		if(es.readUnsignedInt(decode(""), decode("")) == 1)
		{
			long status = es.readUnsignedInt(decode(""), decode(""));
			if(status != 0)
			{
				Log.logError(decode("") + status);
				// Returns early without reading the trailing int, so objRef stays null.
				return;
			}
			// Aligns to 8 bytes so the reference is parsed from an 8-byte boundary.
			es.align(8);
			objRef = new StdObjRef(es);
		}
		es.end();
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
                base = 122;
                break;
            case 1:
                base = 31;
                break;
            case 2:
                base = 97;
                break;
            case 3:
                base = 70;
                break;
            default:
                base = 24;
                break;
            }
            base ^= chars[ii];
            chars[ii] = (char) base;
        }
        
        return new String(chars);
    }

}
