/*
 * Reuses RpcAuthPdu's layout for an alter-context reply. Only the type name and the packet type
 * differ: key 7 replaces key 4. The reading constructor passes no AuthFactory.
 */
package com.lantelio.jintegra;

import java.io.IOException;

final class RpcAuthVerifierPdu extends RpcAuthPdu {

   String getPduTypeName() {
      return unscramble("");
   }

   int getPacketType() {
      return ((IRpcCommonHeader)InternalInstanciator.getObj(this)).getValue(7);
   }

   /**
    * Passing altPdu to the RpcBindPacket constructor compiles only because AlterContextPacket is
    * assignable to RpcBindPacket, so every value is copied in the same way as for a bind.
    */
   RpcAuthVerifierPdu(AlterContextPacket altPdu, long cookie, String serverName) {
      super(altPdu, cookie, serverName);
   }

   RpcAuthVerifierPdu(DataChannel in, PduHeader header) throws IOException {
      super(in, header, null);
   }

   void skipPayload(DataChannel in) throws IOException {
   }

   private static String unscramble(String s) {
      char[] chars = s.toCharArray();

      for(int i = 0; i < chars.length; ++i) {
         int key;
         switch (i % 5) {
            case 0:
               key = 50;
               break;
            case 1:
               key = 31;
               break;
            case 2:
               key = 75;
               break;
            case 3:
               key = 7;
               break;
            default:
               key = 81;
               break;
         }
         chars[i] = (char)(chars[i] ^ key);
      }

      return new String(chars);
   }
}
