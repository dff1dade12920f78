/*
 * Makes a remote call that asks for a connection point by interface id. writeBody writes the
 * inherited header and then the interface Uuid. readBody reads the header and a presence value,
 * and then a StdObjRef that getConnectionPoint returns. If the presence value is zero, it reads a
 * status code, logs it and throws RuntimeException.
 */
package com.lantelio.jintegra;

import java.io.IOException;

class FindConnectionPoint extends Rpc
  {
    Uuid interfaceId;
    StdObjRef connectionPoint;
    
    public String getRIIDString()
      {
        // Concatenation yields the text "null" if no id was given.
        return interfaceId + "";
      }
    
    StdObjRef getConnectionPoint()
      {
        return connectionPoint;
      }

    public void setConnectionPoint(StdObjRef connectionPoint)
      {
		this.connectionPoint = connectionPoint;
      }

    FindConnectionPoint(Uuid interfaceId)
      {
        this.interfaceId = interfaceId;
      }

    String methodName()
      {
        return decode("");
      }

    void writeBody(NdrOutputStream out) throws IOException
      {
        out.beginLog(decode(""));
        writeHeader(out);
        out.writeUuid(interfaceId,decode(""));
        out.end();
      }

    void readBody(DataChannel in) throws IOException
      {
        in.beginLog(decode(""));
        readHeader(in);
        in.beginLog(decode(""));
        
        // Zero here means no object reference follows.
        long hasReturned = in.readUnsignedInt(decode(""),decode(""));
        
        if (hasReturned == 0L)
          {
            long hresult = 0;
            // Reading the status is best effort: an IOException is swallowed and the error is
            // logged with 0.
            try
              {
                hresult = in.readUnsignedInt(decode(""),decode(""));
              }
            catch (IOException e)
              {
                // hresult stays 0 when it cannot be read
              }
            Log.logError(ErrorMessages.translate(
                ErrorMessages.NO_PPCP_IN_RESPONSE_TO_FIND_CONNECTION_POINT,
                 Long.toString(hresult)));
                 
            throw new RuntimeException(
              ErrorMessages.NO_PPCP_IN_RESPONSE_TO_FIND_CONNECTION_POINT_TEXT);
          }
          
        // Reads the returned reference from the same stream. The two end calls close the two
        // beginLog sections opened above.
        connectionPoint = new StdObjRef(false,in);
        in.end();
        in.end();
      }

    int opnum()
      {
        return 4;
      }

    // XOR with a key that cycles over five values
    private static String decode(String s)
    {
        char[] chars = s.toCharArray();
        final int length = chars.length;
        for (int j = 0; j < length; j++) {
            int i = j;
            // This key differs from the ones used by the other classes, so text is decoded only
            // through its own class.
            i = chars[i] ^ (i % 5 == 0 ? 0x0a : i % 5 == 1 ? 0x6a : i % 5 == 2 ? 0x62 : i % 5 == 3 ? 0x5f : 0x0a);
            chars[j] = (char) i;
        }
        return new String(chars);
    }

    
  }
