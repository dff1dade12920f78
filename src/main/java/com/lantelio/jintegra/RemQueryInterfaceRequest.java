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

	Uuid clsid;

	Uuid iid;

	RemQueryInterfaceRequest(Uuid clsid, Uuid iid)
	{
		this.clsid = clsid;
		this.iid = iid;
	}

	String methodName()
	{
		return decode("");
	}

	void writeBody(NdrOutputStream os)
	throws IOException
	{
		os.begin(decode(""));
		writeHeader(os);
		os.writeUuid(clsid, decode(""));
		os.writeUnsignedLong(0x1e, decode(""), decode(""));
		os.writeUnsignedShort(1, decode(""), decode(""));
		os.begin(decode(""));
		os.writeUnsignedLong(1, decode(""), decode(""));
		os.writeUuid(iid, decode(""));
		os.end();
	}

	void readBody(NdrInputStream es)
	throws IOException
	{
		es.begin(decode(""));
		readHeader(es);
		es.begin(decode(""));
		if(es.readUnsignedLong(decode(""), decode("")) == 0)
		{
			StringBuffer hdrHex = new StringBuffer();
			int avail = es.available();
			for(int ii = 0; ii < avail; ++ii)
			{
				hdrHex.append(Integer.toHexString(es.readByte(null, null)) + " ");
			}
			Log.logError(Messages.translate(Messages.NO_QI_RESULT, hdrHex));
			throw new RuntimeException(Messages.NO_QI_RESULTS_IN_RESPONSE);
		}
		if(es.readUnsignedLong(decode(""), decode("")) == 1)
		{
			long status = es.readUnsignedLong(decode(""), decode(""));
			if(status != 0)
			{
				Log.logError(decode("") + status);
				return;
			}
			es.align(8);
			objRef = new StdObjRef(es);
		}
		es.end();
		es.readUnsignedLong(decode(""), decode(""));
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
