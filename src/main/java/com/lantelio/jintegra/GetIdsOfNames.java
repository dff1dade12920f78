/*
 * Resolves one name to an integer id through a remote call. writeBody writes the header, a null
 * Uuid, a count of 1, a sequence value, the name as a null-terminated wide string, a second count
 * of 1 and a locale id. readBody expects exactly one id and a zero status. On either failure it
 * sets failed, so callers check isFailed before trusting getId.
 */
package com.lantelio.jintegra;

import java.io.IOException;

class GetIdsOfNames extends Rpc
  {
    public String name;
    public int id;
    public boolean failed = false;
    
    boolean isFailed()
      {
        return failed;
      }
    
    int getId()
      {
        return id;
      }

    void setId(int i)
      {
        this.id = i;
      }

    String getName()
      {
        return name;
      }

    GetIdsOfNames(String name)
      {
        this.name = name;
      }

    String methodName()
      {
        return decode("");
      }

    void writeBody(NdrOutputStream out) throws IOException
      {
        out.beginLog(decode(""));
        writeHeader(out);
        out.writeUuid(InterfaceIds.NULL_UUID,decode(""));
        out.writeUInt32(1L,decode(""),decode(""));
        // Takes the next sequence value from the output stream, so each request carries a fresh
        // one.
        out.writeUInt32(out.nextSequence(),decode(""),decode(""));
        String n = name;
        // The name must not be empty, or charAt throws. For example, "abc" becomes "abc" plus a
        // NUL char, with length 4.
        if (name.charAt(name.length()-1) != 0)
          {
            n += (char)0;
          }
        long length = n.length();
        // The length is written twice, around a zero, before the characters themselves.
        out.writeUInt32(length,decode(""),decode(""));
        out.writeUInt32(0L,decode(""),decode(""));
        out.writeUInt32(length,decode(""),decode(""));
        out.writeWideChars(n, decode(""));
        out.writeUInt32(1L,decode(""),decode(""));
        out.writeUInt32(0x0409,decode(""),decode(""));  // LCID en-US
        out.end();
      }

    void readBody(DataChannel in) throws IOException
      {
        in.beginLog(decode(""));
        readHeader(in);
        long count = in.readUnsignedInt(decode(""),decode(""));
        // Returns early without reading further, so id keeps its earlier value.
        if (count != 1)
          {
            Log.logError(ErrorMessages.translate(
              ErrorMessages.RESPONSE_LENGTH_WAS_NOT_ONE,name,Long.toString(count)));
            failed = true;
            return;
          }
        id = in.readInt(decode(""),decode(""));
        long status = in.readUnsignedInt(decode(""),decode(""));
        // Here id has already been read, but failed marks it as unusable.
        if (status != 0)
          {
            Log.logError(ErrorMessages.translate(ErrorMessages.RESPONSE_STATUS_NOT_OK,
              name,Long.toString(status)));
            failed = true;
            return;
          }
        in.end();
      }

    int opnum() { return 5; }

    // XOR with a key that cycles over five values
    private static String decode(String s)
    {
        char[] chars = s.toCharArray();
        final int length = chars.length;
        for (int index=0; index < length; index++) {
            int i = index;
            // Each char is XORed with a key value picked by its index modulo 5, so applying decode
            // twice restores the input.
            i = chars[i] ^ (i % 5 == 0 ? 0x0a : i % 5 == 1 ? 0x1d : i % 5 == 2 ? 0x03 : i % 5 == 3 ? 0x07 : 0x38);
            chars[index] = (char) i;
        }
        return new String(chars);
    }

  }
