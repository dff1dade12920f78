/*
 * Builds an activation call for the class clsid and interface iid, then parses the reply into the
 * exporter id, optional string bindings, IPID, server version and object reference that the
 * getters expose. writeBody chooses between two request layouts: when the static preferNdrOrder
 * flag is set it hands off to writeRequest, otherwise it writes the inline layout. Both layouts
 * take the authentication level from AuthFactory.current(). The getters return null or 0 until
 * readBody has parsed a response.
 */
package com.lantelio.jintegra;

import java.io.IOException;

/**
 * 
 * activates a COM object
 * 
**/

class ActivationRequest extends Rpc
{
	private Uuid ipid;

	private Uuid clsid;

	private Uuid iid;

	private long oxid;

	private StdObjRef stdObjRef;

	private StringBinding oxidBindings;
	
	// when set, the body is written by writeRequest
    private static boolean preferNdrOrder = ConfigLookup.isStrictMode();
	
	/**
	 * Filled by readBody from the two unsigned shorts that follow the IPID, and 0 before any
	 * response is read.
	 */
	int serverVersionMajor;
	int serverVersionMinor;

	long getOxid()
	{
		return oxid;
	}

	Uuid getIpid()
	{
		return ipid;
	}

	StdObjRef getStdObjRef()
	{
		return stdObjRef;
	}

	StringBinding getOxidBindings()
	{
		return oxidBindings;
	}

	ActivationRequest(Uuid clsid, Uuid iid)
	{
		this.clsid = clsid;
		this.iid = iid;
	}

	String methodName()
	{
		return decode("");
	}

	void writeBody(NdrOutputStream os) throws IOException
	{
	    if(preferNdrOrder)
	    {
	        writeRequest(os);
	        return;
	    }
	    
	    os.beginLog(decode(""));
		writeHeader(os);
		os.writeUuid(clsid, decode(""));
		os.writeUInt32(0, decode(""), decode(""));
		os.writeUInt32(0, decode(""), decode(""));
		AuthFactory af = AuthFactory.current();
		// A NullAuth factory sends level 1 instead of its own authenticationLevel(); any other
		// factory sends its own level.
		os.writeUInt32(af instanceof NullAuth ? 1 : af.authenticationLevel(), decode(""), decode(""));
		os.writeUInt32(0, decode(""), decode(""));
		os.writeUInt32(1, decode(""), decode(""));
		os.writeUInt32(os.nextSequence(), decode(""), decode(""));
		os.writeUInt32(1, decode(""), decode(""));
		os.writeUuid(iid, decode(""));
		os.writeShort(1, decode(""), decode(""));
		os.writeUInt32(1, decode(""), decode(""));
		os.writeUInt32(7, decode(""), decode(""));
		os.end();
	}
	
	void writeRequest(NdrOutputStream os)
	throws IOException
	{
	    os.beginLog(decode(""));
	    writeHeader(os);
		os.writeUuid(clsid, decode(""));
		os.beginLog(decode(""));
		os.writeUInt32(0, decode(""), decode(""));
		os.writeUInt32(0, decode(""), decode(""));
		os.end();
		os.beginLog(decode(""));
		os.writeUInt32(0, decode(""), decode(""));
		os.writeUInt32(0, decode(""), decode(""));
		os.end();
		AuthFactory af = AuthFactory.current();
		// In this layout only a null factory falls back to level 1, so a non-null NullAuth factory
		// supplies its own authenticationLevel().
		os.writeUInt32(af == null ? 1 : af.authenticationLevel(), decode(""), decode(""));
		// Passing -1 to writeUInt32 sends a value with all 32 bits set.
		os.writeUInt32(-1, decode(""), decode(""));
		os.writeUInt32(1, decode(""), decode(""));
		os.writeUuid(iid, decode(""));
		os.writeShort(1, decode(""), decode(""));
		os.beginLog(decode(""));
		os.writeUInt32(1, decode(""), decode(""));
		os.writeShort(StringBinding.TYPE_HOST, decode(""), decode(""));
		os.end();
		os.end();
	}

	void readBody(DataChannel es)
	throws IOException, AutomationException
	{
		es.beginLog(decode(""));
		readHeader(es);
		oxid = es.readAlignedLong(decode(""), decode(""));
		// A nonzero value means bindings follow: one more int is skipped and a StringBinding is
		// parsed, otherwise oxidBindings stays null.
		if(es.readUnsignedInt(decode(""), decode("")) != 0)
		{
			es.readUnsignedInt(decode(""), decode(""));
			oxidBindings = new StringBinding(es);
		}
		ipid = es.readUuid(decode(""), decode(""));
		es.readUnsignedInt(decode(""), decode(""));
		es.beginLog(decode(""));
		serverVersionMajor = es.readUnsignedShort(decode(""), decode(""));
		serverVersionMinor = es.readUnsignedShort(decode(""), decode(""));
		es.end();
		long status = es.readUnsignedInt(decode(""), decode(""));
		// A nonzero status stops parsing with an AutomationException that carries the code, so
		// stdObjRef is never set.
		if(status != 0)
		{
			throw new AutomationException(status);
		}
		es.readUnsignedInt(decode(""), decode(""));
		es.readUnsignedInt(decode(""), decode(""));
		stdObjRef = new StdObjRef(false, es);
		// The two trailing ints are read and dropped so the rest of the body is consumed.
		es.readUnsignedInt(decode(""), decode(""));
		es.readUnsignedInt(decode(""), decode(""));
		es.end();
	}

	int opnum()
	{
		return 0;
	}

    /**
     * Returns a copy of code with each char XORed against one of five fixed values, chosen by
     * index mod 5, so indexes 0 and 5 use the same value. Applying it twice gives back the input.
     */
    private static String decode(String code)
    {
        char[] chars = code.toCharArray();
        int len = chars.length;
        
        for (int ii = 0; ii < len; ++ii) {
            int base = 0;
            switch (ii % 5) {
            case 0:
                base = 22;
                break;
            case 1:
                base = 122;
                break;
            case 2:
                base = 73;
                break;
            case 3:
                base = 117;
                break;
            default:
                base = 106;
                break;
            }
            base ^= chars[ii];
            chars[ii] = (char) base;
        }
        
        return new String(chars);
    }

}
