/*
 * Builds and parses a bind-reply-style PDU that can end with an authentication trailer. The
 * RpcBindPacket constructor copies values from the request. write then emits a PduHeader, two
 * 16-bit sizes, the cookie, the server name and one presentation result. When authSize is nonzero,
 * write also adds a trailer whose token comes from NTLMAuthenticate when host credentials exist,
 * and from random bytes otherwise. The DataChannel constructor reads the same layout after the
 * header, accepts only one accepted result, and passes any trailer to the AuthFactory. Subclasses
 * reuse the layout by overriding getPduTypeName and getPacketType.
 */
package com.lantelio.jintegra;

import java.io.IOException;
import java.security.SecureRandom;
import java.util.Random;

class RpcAuthPdu implements PduMarker {
   private static final int DEFAULT_AUTH_SIZE = 40;
   /**
    * Looked up once when the class loads; when it is null, write skips NTLMAuthenticate and uses a
    * random token.
    */
   private static String ntlmCredentials = ConfigLookup.getHostSetting();
   private Uuid interfaceUuid;
   private int contextId;
   int flags;
   int allocHint;
   long cookie;
   byte[] ntlmToken;
   String ntlmSignature;
   long sequenceNumber;
   boolean sealed = false;
   String serverName;
   long timestamp;
   int authSize;
   long negotiateFlags;
   NTLMAuthenticate ntlmAuth;
   /**
    * One SecureRandom shared by all instances, used only when no token was obtained.
    */
   static Random random = new SecureRandom();

   final int getAuthSize() {
      return this.authSize;
   }

   boolean isSealed() {
      return this.sealed;
   }

   long getCookie() {
      return this.cookie;
   }

   long getSequenceNumber() {
      return this.sequenceNumber;
   }

   int getFlags() {
      return this.flags;
   }

   String getPduTypeName() {
      return unscramble("");
   }

   /**
    * Fields are not copied by matching name: flags takes max xmit, allocHint takes max recv,
    * timestamp takes the call id, sequenceNumber takes the context handle, negotiateFlags takes
    * the bind flags, and contextId takes the number of context items.
    */
   RpcAuthPdu(RpcBindPacket bindPdu, long cookie, String serverName) {
      this.interfaceUuid = bindPdu.getInterfaceId();
      this.contextId = bindPdu.getNumCtxItems();
      this.flags = bindPdu.getMaxXmit();
      this.allocHint = bindPdu.getMaxRecv();
      this.timestamp = bindPdu.getCallId();
      this.cookie = cookie;
      this.serverName = serverName;
      this.sequenceNumber = bindPdu.getContextHandle();
      this.negotiateFlags = bindPdu.getFlags();
      // A trailer is written only when the request carried auth data; write later replaces the 40
      // with the measured trailer size.
      if (bindPdu.getAuthLength() != 0) {
         this.authSize = DEFAULT_AUTH_SIZE;
      }

   }

   int getPacketType() {
      return ((IRpcCommonHeader)InternalInstanciator.getObj(this)).getValue(4);
   }

   void write(NdrOutputStream out) throws IOException {
      out.beginLog(this.getPduTypeName());
      IRpcCommonHeader HEADER = (IRpcCommonHeader)InternalInstanciator.getObj(this);
      // The reply's call ref is the request's call id. Both lengths are written as 0 here because
      // the sizes are not known until the body is written.
      PduHeader h = new PduHeader(this.getPacketType(), HEADER.getValue(26), this.timestamp);
      h.write(out);
      out.writeShort(this.flags, unscramble(""), unscramble(""));
      out.writeShort(this.allocHint, unscramble(""), unscramble(""));
      out.writeUInt32(this.cookie, unscramble(""), unscramble(""));
      out.beginLog(unscramble(""));
      // The server name goes out as a 16-bit character count followed by its characters.
      out.writeShort(this.serverName.length(), unscramble(""), unscramble(""));
      out.writeString(this.serverName, unscramble(""));
      out.end();
      // Alignment to 4 bytes before the result list matches the in.align(4) in the parsing
      // constructor; without it the two sides would disagree on where the results begin.
      out.setAlignmentEnabled(true);
      out.beginTag(4);
      out.beginLog(unscramble(""));
      // One result with a reserved byte and short, then acceptance 0 and reason 0, followed by the
      // interface UUID and contextId.
      out.writeByteTagged(1, unscramble(""), unscramble(""));
      out.writeByteTagged(0, unscramble(""), unscramble(""));
      out.writeShort(0, unscramble(""), unscramble(""));
      out.beginLog(unscramble(""));
      out.writeShort(0, unscramble(""), unscramble(""));
      out.writeShort(0, unscramble(""), unscramble(""));
      out.beginLog(unscramble(""));
      out.writeUuid(this.interfaceUuid, unscramble(""));
      out.writeUInt32(this.contextId, unscramble(""), unscramble(""));
      out.end();
      out.end();
      out.end();
      // Bit 0x4 of negotiateFlags picks the trailer layout: flags 0x5 give version 1, and 0x1 give
      // version 0.
      int version = (this.negotiateFlags & 4L) == 0L ? 0 : 1;
      if (this.authSize != 0) {
         // A failure while setting up authentication is logged, not thrown, so the trailer is
         // still written, with an empty signature and a random token.
         try {
            this.ntlmSignature = "";
            if (ntlmCredentials != null) {
               this.ntlmAuth = new NTLMAuthenticate(ntlmCredentials);
               this.ntlmToken = this.ntlmAuth.negotiate();
               this.ntlmSignature = this.ntlmAuth.getServerName();
            }
         } catch (Exception e) {
            Log.logError(ErrorMessages.translate(ErrorMessages.INITIALIZING_AUTH_EXCEPTION, e));
         }

         out.beginLog(unscramble(""));
         out.writeByteTagged(10, unscramble(""), unscramble(""));
         out.writeByteTagged(2, unscramble(""), unscramble(""));
         out.writeByteTagged(0, unscramble(""), unscramble(""));
         out.writeByteTagged(0, unscramble(""), unscramble(""));
         out.writeUInt32(this.sequenceNumber, unscramble(""), unscramble(""));
         // Records where the measured part of the trailer begins so that authSize can later be set
         // to the number of bytes written from here.
         int start = out.position;
         out.writeString(unscramble(""), unscramble(""));
         out.beginTag(4);
         out.writeUInt32(2L, unscramble(""), unscramble(""));
         if (version != 0) {
            out.writeShort(this.ntlmSignature.length(), unscramble(""), unscramble(""));
            out.writeShort(this.ntlmSignature.length(), unscramble(""), unscramble(""));
            out.writeUInt32(48L, unscramble(""), unscramble(""));
            // Version 1 writes the signature length twice, then offset 48, then the flags with
            // 0x10000 set and 0x1 cleared; for example, 0x5 becomes 0x10004.
            out.writeUInt32((this.negotiateFlags | 65536L) & -2L, unscramble(""), unscramble(""));
         }

         // With Dispatch.fallThrough set, a version-1 PDU gets this version-0 field set as well,
         // written after the first.
         if (version == 0 || Dispatch.fallThrough) {
            out.writeShort(0, unscramble(""), unscramble(""));
            out.writeShort(0, unscramble(""), unscramble(""));
            out.writeUInt32(40L, unscramble(""), unscramble(""));
            out.writeUInt32(this.negotiateFlags, unscramble(""), unscramble(""));
         }

         if (this.ntlmToken == null) {
            this.ntlmToken = new byte[8];
            random.nextBytes(this.ntlmToken);
         }

         // Writes the first 8 token bytes, so a token from negotiate must hold at least 8. It then
         // writes 8 zero bytes from a fresh array, which leaves ntlmToken holding zeros after
         // write.
         out.writeBytes(this.ntlmToken, 0, 8, unscramble(""));
         this.ntlmToken = new byte[8];
         out.writeBytes(this.ntlmToken, 0, 8, unscramble(""));
         if (version != 0) {
            out.writeUInt32(0L, unscramble(""), unscramble(""));
            out.writeUInt32((long)(new StringBuffer()).append(this.ntlmSignature.length()).append("").toString().charAt(0), unscramble(""), unscramble(""));
            out.writeString(this.ntlmSignature, unscramble(""));
         }

         out.end();
         this.authSize = out.position - start;
      }

      out.end();
   }

   /**
    * Expects the caller to have already read the PduHeader and passed it in. The server name is
    * read and discarded.
    */
   RpcAuthPdu(DataChannel in, PduHeader header, AuthFactory authFactory) throws IOException {
      in.beginLog(this.getPduTypeName());
      this.flags = in.readUnsignedShort(unscramble(""), unscramble(""));
      this.allocHint = in.readUnsignedShort(unscramble(""), unscramble(""));
      this.cookie = in.readUnsignedInt(unscramble(""), unscramble(""));
      in.beginLog(unscramble(""));
      in.readFixedString(in.readUnsignedShort(unscramble(""), unscramble("")), unscramble(""));
      in.end();
      in.align(4);
      in.beginLog(unscramble(""));
      int pres1 = in.readUnsignedByte(unscramble(""), unscramble(""));
      in.readUnsignedByte(unscramble(""), unscramble(""));
      in.readUnsignedShort(unscramble(""), unscramble(""));
      // Exactly one result is accepted; any other count throws a RuntimeException before the rest
      // is read.
      if (pres1 != 1) {
         throw new RuntimeException(ErrorMessages.translate(ErrorMessages.EXPECTED_RESULT_EQUAL_TO_ONE_BUT_GOT, Integer.toString(pres1)));
      } else {
         in.beginLog(unscramble(""));
         int acceptance = in.readUnsignedShort(unscramble(""), unscramble(""));
         int reason0 = in.readUnsignedShort(unscramble(""), unscramble(""));
         // A nonzero acceptance is both logged and thrown, with the acceptance and reason values
         // in the message.
         if (acceptance != 0) {
            Log.logError(ErrorMessages.translate(ErrorMessages.EXPECTED_ACCEPTANCE_BUT_GOT, acceptance, reason0));
            throw new RuntimeException(ErrorMessages.translate(ErrorMessages.EXPECTED_ACCEPTANCE_BUT_GOT, acceptance, reason0));
         } else {
            in.beginLog(unscramble(""));
            in.readUuid(unscramble(""), unscramble(""));
            in.readUnsignedInt(unscramble(""), unscramble(""));
            in.end();
            in.end();
            in.end();
            // The trailer is read only when the header declared a nonzero auth length.
            if (header.getAuthLength() != 0) {
               this.readPayload(in, authFactory);
            }

            in.end();
         }
      }
   }

   /**
    * Discards the four leading trailer bytes, keeps the sequence number, and hands the rest to
    * readTrailer.
    */
   void readPayload(DataChannel in, AuthFactory authFactory) throws IOException {
      in.beginLog(unscramble(""));
      in.readUnsignedByte(unscramble(""), unscramble(""));
      in.readUnsignedByte(unscramble(""), unscramble(""));
      in.readUnsignedByte(unscramble(""), unscramble(""));
      in.readUnsignedByte(unscramble(""), unscramble(""));
      this.sequenceNumber = in.readUnsignedInt(unscramble(""), unscramble(""));
      this.readTrailer(in, authFactory);
      in.end();
   }

   /**
    * Overridable step; by default the AuthFactory consumes the remaining trailer from the stream.
    */
   void readTrailer(DataChannel in, AuthFactory authFactory) throws IOException {
      authFactory.read(in);
   }

   private static String unscramble(String s) {
      char[] chars = s.toCharArray();

      for(int i = 0; i < chars.length; ++i) {
         int key;
         switch (i % 5) {
            case 0:
               key = 120;
               break;
            case 1:
               key = 66;
               break;
            case 2:
               key = 60;
               break;
            case 3:
               key = 123;
               break;
            default:
               key = 122;
               break;
         }
         chars[i] = (char)(chars[i] ^ key);
      }

      return new String(chars);
   }
}
