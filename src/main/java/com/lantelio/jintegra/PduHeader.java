/*
 * Reads, writes and patches the fixed front portion of an RPC packet. The field constructors build
 * a header for sending, write emits it to an NdrOutputStream, and the DataChannel constructor
 * parses one back in the same order. The static helpers work on a raw packet byte array without
 * building an object, using fixed positions: byte 2 for the packet type, byte 3 for the flags,
 * byte 4 for the data representation, bytes 8 and 10 for the two 16-bit lengths, and byte 12 for
 * the 32-bit call id. writeLengths lets a caller fill in both lengths once the body size is known.
 */
package com.lantelio.jintegra;

import java.io.ByteArrayInputStream;
import java.io.IOException;

final class PduHeader implements PduMarker {
   /**
    * Byte offsets and indexes into a raw packet array, shared by the static helpers and
    * writeLengths.
    */
   private static final int LENGTH_OFFSET = 8;
   private static final int AUTH_LENGTH_OFFSET = 10;
   private static final int CALL_ID_OFFSET = 12;
   private static final int FLAGS_INDEX = 3;
   private static final int DATA_REP_INDEX = 4;
   private int frameType;
   private int flags;
   private byte[] authBytes = new byte[]{};
   private int fragLength = 72;
   private int authLength;
   private long callRef;

   int getFragLength() {
      return this.fragLength;
   }

   int getAuthLength() {
      return this.authLength;
   }

   int getFrameType() {
      return this.frameType;
   }

   long getCallRef() {
      return this.callRef;
   }

   /**
    * True only when every bit of the mask value that HEADER gives for key 27 is set in the parsed
    * flags.
    */
   boolean hasObjectUuid() {
      IRpcCommonHeader HEADER = (IRpcCommonHeader)InternalInstanciator.getObj(this);
      return (this.flags & HEADER.getValue(27)) == HEADER.getValue(27);
   }

   /**
    * Works on the raw flags byte at index 3 and is true if any mask bit is set; a packet shorter
    * than 4 bytes throws ArrayIndexOutOfBoundsException.
    */
   static boolean hasObjectUuid(byte[] packet) throws IOException {
      IRpcCommonHeader HEADER = (IRpcCommonHeader)InternalInstanciator.getObj(new RequestHeaderFlags());
      return (packet[FLAGS_INDEX] & HEADER.getValue(27)) != 0;
   }

   static boolean isLittleEndian(byte[] packet) {
      if (packet.length < 4) {
         int i = 1;
      }
      // Tests the high nibble of byte 4: 0x10 gives true, 0x00 or 0x0F gives false.
      return (packet[DATA_REP_INDEX] & 240) != 0;
   }

   static byte getPacketTypeByte(byte[] packet) throws IOException {
      return packet[2];
   }

   /**
    * Decodes only the two bytes at offset 8, in the byte order the caller passes; the rest of the
    * packet is not touched.
    */
   static int readLength(byte[] packet, boolean littleEndian) throws IOException {
      ByteArrayInputStream bytesIn = new ByteArrayInputStream(packet, LENGTH_OFFSET, 2);
      DataChannel in = new DataChannel(littleEndian, bytesIn, null);
      return in.readUnsignedShort(null, null);
   }

   static long readCallId(byte[] packet, boolean littleEndian) throws IOException {
      return DataChannel.readUInt32At(littleEndian, packet, CALL_ID_OFFSET);
   }

   /**
    * Uses the mask value for key 25 from a ResponseHeaderFlags lookup and tests it against the
    * flags byte at index 3.
    */
   static boolean isLastFragment(byte[] packet) throws IOException {
      IRpcCommonHeader HEADER = (IRpcCommonHeader)InternalInstanciator.getObj(new ResponseHeaderFlags());
      return (packet[FLAGS_INDEX] & HEADER.getValue(25)) != 0;
   }

   /**
    * Encodes both shorts into one four-byte buffer in the requested byte order. It then copies
    * bytes 0-1 to offset 8 and bytes 2-3 to offset 10, overwriting the packet in place, so the
    * packet must be at least 12 bytes long.
    */
   static void writeLengths(byte[] packet, int length, int authLength, boolean littleEndian) throws IOException {
      NdrOutputStream out = new NdrOutputStream(littleEndian, null);
      out.writeShort(length, null, null);
      out.writeShort(authLength, null, null);
      byte[] buf = out.toByteArray();
      System.arraycopy(buf, 0, packet, LENGTH_OFFSET, 2);
      System.arraycopy(buf, 2, packet, AUTH_LENGTH_OFFSET, 2);
   }

   /**
    * Defaults both fragLength and authLength to 0.
    */
   PduHeader(int frameType, int flags, long callRef) throws IOException {
      this(frameType, flags, callRef, 0, 0);
   }

   PduHeader(int frameType, int flags, long callRef, int fragLength) throws IOException {
      this(frameType, flags, callRef, fragLength, 0);
   }

   PduHeader(int frameType, int flags, long callRef, int fragLength, int authLength) throws IOException {
      this.frameType = frameType;
      this.flags = flags;
      this.fragLength = fragLength;
      this.authLength = authLength;
      this.callRef = callRef;
   }

   /**
    * Fields are written in wire order: two version bytes from HEADER keys 22 and 23, the type, the
    * flags, the authBytes field, the fragment length and the auth length. The call ref is written
    * last, and it is left out when frameType equals HEADER's value for key 8.
    */
   final void write(NdrOutputStream out) throws IOException {
      out.beginLog(unscramble(""));
      IRpcCommonHeader HEADER = (IRpcCommonHeader)InternalInstanciator.getObj(this);
      out.writeByteTagged(HEADER.getValue(22), unscramble(""), unscramble(""));
      out.writeByteTagged(HEADER.getValue(23), unscramble(""), unscramble(""));
      out.writeByteTagged(this.frameType, unscramble(""), unscramble(""));
      out.writeByteTagged(this.flags, unscramble(""), unscramble(""));
      out.writeBytes(this.authBytes, 0, 4, unscramble(""));
      out.writeShort(this.fragLength, unscramble(""), unscramble(""));
      out.writeShort(this.authLength, unscramble(""), unscramble(""));
      if (this.frameType != HEADER.getValue(8)) {
         out.writeUInt32(this.callRef, unscramble(""), unscramble(""));
      }

      out.end();
   }

   /**
    * Assumes the stream is at the packet start. The two version bytes are read and discarded
    * without any check. The call ref is always read, even for the frame type that write leaves it
    * out for.
    */
   PduHeader(DataChannel in) throws IOException {
      in.beginLog(unscramble(""));
      in.readUnsignedByte(unscramble(""), unscramble(""));
      in.readUnsignedByte(unscramble(""), unscramble(""));
      this.frameType = in.readUnsignedByte(unscramble(""), unscramble(""));
      this.flags = in.readUnsignedByte(unscramble(""), unscramble(""));
      in.readBytes(this.authBytes, unscramble(""));
      this.fragLength = in.readUnsignedShort(unscramble(""), unscramble(""));
      this.authLength = in.readUnsignedShort(unscramble(""), unscramble(""));
      this.callRef = in.readUnsignedInt(unscramble(""), unscramble(""));
      in.end();
   }

   /**
    * XORs each character with a key picked by its position mod 5 (61, 122, 21, 52, 3, then
    * repeating), so the output has the same length and applying it twice returns the input.
    */
   private static String unscramble(String s) {
      char[] chars = s.toCharArray();

      for(int i = 0; i < chars.length; ++i) {
         int key;
         switch (i % 5) {
            case 0:
               key = 61;
               break;
            case 1:
               key = 122;
               break;
            case 2:
               key = 21;
               break;
            case 3:
               key = 52;
               break;
            default:
               key = 3;
               break;
         }
         chars[i] = (char)(chars[i] ^ key);
      }

      return new String(chars);
   }
}
