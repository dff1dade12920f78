/*
 * Requests an enumeration of connection points. The body is only the common header. The reply must
 * carry a nonzero marker followed by an object reference, which is stored in objRef for
 * getObjRef(). A zero marker means no reference came back, and readBody then logs the status that
 * follows and throws.
 */
package com.lantelio.jintegra;

import java.io.IOException;

/**
 * 
 * Connection point enumeration request; the response carries the
 * enumerator's object reference.
 * 
**/

class ConnectionPointsEnumRequest extends Rpc
{
	StdObjRef objRef;

	StdObjRef getObjRef()
	{
		return objRef;
	}

	String methodName()
	{
		return decode("");
	}

	void writeBody(NdrOutputStream os) throws IOException
	{
		os.beginLog(decode(""));
		writeHeader(os);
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
		    // The status after a zero marker is read only if it can be: if the read fails, the
		    // IOException is swallowed and 0 is logged instead.
		    long hresult = 0;
		    try
		    {
		        hresult = es.readUnsignedInt(decode(""), decode(""));
		    }catch(IOException ex)
		    {
		        
		    }
		    
			Log.logError(ErrorMessages.translate(ErrorMessages.NO_PPCP_IN_RESPONSE_TO_ENUM_CONNECTION_POINTS, Long.toString(hresult)));
			// This is unchecked, so callers that catch only the declared IOException do not catch
			// it.
			throw new RuntimeException(ErrorMessages.NO_PPCP_IN_RESPONSE);
		}
		objRef = new StdObjRef(false, es);
		es.end();
		es.end();
	}

	int opnum()
	{
		return 7;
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
                base = 24;
                break;
            case 1:
                base = 97;
                break;
            case 2:
                base = 43;
                break;
            case 3:
                base = 1;
                break;
            default:
                base = 113;
                break;
            }
            base ^= chars[ii];
            chars[ii] = (char) base;
        }
        
        return new String(chars);
    }

}
