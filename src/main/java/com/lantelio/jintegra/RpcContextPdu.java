/*
 * Writes and reads a short PDU that carries a context index. write emits a PduHeader with type key
 * 5, a fixed fragment length of 20, and the bind's call id as call ref. After the header come the
 * index, two version bytes and the constant 5. The reading constructor parses only the body after
 * the header.
 */
package com.lantelio.jintegra;

import java.io.EOFException;
import java.io.IOException;

final class RpcContextPdu implements PduMarker {
   int contextIndex;
   long syntaxVersion;
   long sessionId;

   /**
    * syntaxVersion stays 0 for PDUs built here; write never sends it.
    */
   RpcContextPdu(RpcBindPacket bindPdu, int contextIndex) {
      this.sessionId = bindPdu.getCallId();
      this.contextIndex = contextIndex;
   }

   RpcContextPdu(DataChannel in) throws IOException {
      in.beginLog(unscramble(""));
      this.contextIndex = in.readUnsignedShort(unscramble(""), unscramble(""));

      // Everything after the index is optional on input: an EOFException leaves syntaxVersion at 0
      // and keeps the parsed index, and in.end() still runs.
      try {
         in.readUnsignedByte(unscramble(""), unscramble(""));
         in.readUnsignedByte(unscramble(""), unscramble(""));
         this.syntaxVersion = in.readUnsignedInt(unscramble(""), unscramble(""));
      } catch (EOFException e) {
      }

      in.end();
   }

   void write(NdrOutputStream out) throws IOException {
      out.beginLog(unscramble(""));
      IRpcCommonHeader HEADER = (IRpcCommonHeader)InternalInstanciator.getObj(this);
      // The fragment length is fixed at 20 rather than measured, so changing the body means
      // updating this number to match.
      PduHeader h = new PduHeader(HEADER.getValue(5), HEADER.getValue(26), this.sessionId, 20);
      h.write(out);
      out.writeShort(this.contextIndex, unscramble(""), unscramble(""));
      out.writeByteTagged(HEADER.getValue(22), unscramble(""), unscramble(""));
      out.writeByteTagged(HEADER.getValue(23), unscramble(""), unscramble(""));
      out.writeUInt32(5L, unscramble(""), unscramble(""));
      out.end();
   }

   private static String unscramble(String s) {
      char[] chars = s.toCharArray();

      for(int i = 0; i < chars.length; ++i) {
         int key;
         switch (i % 5) {
            case 0:
               key = 2;
               break;
            case 1:
               key = 66;
               break;
            case 2:
               key = 39;
               break;
            case 3:
               key = 89;
               break;
            default:
               key = 26;
               break;
         }
         chars[i] = (char)(chars[i] ^ key);
      }

      return new String(chars);
   }
}
