/*
 * Represents a 128-bit identifier, either as time, clock-sequence and six node fields or as a
 * lowercase interned string, and converts between the two forms. The no-argument constructor
 * builds a new value from the millisecond clock, a shared wrapping counter and a node taken once,
 * at class load, from the local host address or from random bytes. The stream constructors read
 * the fields from a DataChannel or a DataInputStream. writeTo and encode write the fields to an
 * NdrOutputStream, first parsing the string when only the string is known. toString caches the
 * interned text, and equals and hashCode depend on that cached string and on the hash fixed at
 * construction.
 */
package com.lantelio.jintegra;

import java.io.ByteArrayInputStream;
import java.io.DataInputStream;
import java.io.IOException;
import java.net.InetAddress;
import java.util.Random;

public final class Uuid {
  /**
   * Set once in each constructor from the string form; hashCode returns it unchanged.
   */
  private int hashValue;
  /**
   * A long, so an unsigned 32-bit value up to 0xffffffff fits without going negative.
   */
  private long timeLow;
  private int timeMid;
  private int timeHigh;
  private int clockSeqHigh;
  private int clockSeqLow;
  /**
   * Null only for a Uuid made from a string whose fields have not been parsed yet; writeTo uses
   * this as its signal to parse.
   */
  private int node[] = null;
  /**
   * Cached interned text; equals compares this reference, so it must be set before a Uuid is
   * compared.
   */
  private String string = null;
  /**
   * Shared by every Uuid from the no-argument constructor; toString and oldToString test node ==
   * localNode by identity to reuse localNodeSuffix.
   */
  private static int localNode[] = new int[6];
  private static String localNodeSuffix;
  private static Object counterLock = new Object();
  /**
   * Kept in 0..16383 so that it fits the 14 bits split over clockSeqLow and clockSeqHigh.
   */
  private static int counter = 0;

  static {
    byte tmp[];
    try {
      // An IPv4 address gives 4 bytes, so localNode[4] and localNode[5] stay 0; a longer address
      // is cut to 6 bytes by the loop bound below.
      tmp = InetAddress.getLocalHost().getAddress();
    } catch (Throwable t) {
      Log.logError(ErrorMessages.translate(
          ErrorMessages.CANNOT_GENERATE_UUIDS_USING_IP_ADDRESS, t));

      // Any failure, including a missing or unresolvable host, falls back to six random bytes.
      tmp = new byte[6];
      new Random().nextBytes(tmp);
    }

    for (int i = 0; i < tmp.length && i < 6; i++) {
      // Masking turns the signed byte into 0..255, e.g. byte -1 becomes 255.
      localNode[i] = ((int) tmp[i]) & 255;
    }

    StringBuffer sb = new StringBuffer();

    for (int i = 0; i < localNode.length; i++) {
      sb.append(localNode[i] < 16 ? "" : "");
      // Built once here so that each locally generated Uuid copies this text instead of formatting
      // the node again.
      sb.append(Integer.toHexString(localNode[i] & 255));
    }
    localNodeSuffix = sb.toString();
  }

  private static int parseHex(final String s, final int fromInc,
      final int toInc) {
    // The end index is exclusive, e.g. parseHex(s, 9, 13) reads the four characters at 9..12;
    // non-hex text throws NumberFormatException.
    return Integer.parseInt(s.substring(fromInc, toInc), 16);
  }

  public Uuid(final String string) {
    // Lowercasing and interning make equal text from different sources the same String object,
    // which the reference test in equals needs.
    this.string = string.toLowerCase().intern();
    this.hashValue = this.string.hashCode();
  }

  Uuid(DataChannel in) throws IOException {
    // Reads 16 bytes in the same field order that writeTo writes them.
    timeLow = in.readUnsignedInt(null, null);
    timeMid = in.readUnsignedShort(null, null);
    timeHigh = in.readUnsignedShort(null, null);
    clockSeqHigh = in.readUnsignedByte(null, null);
    clockSeqLow = in.readUnsignedByte(null, null);

    byte[] nodeBuf = new byte[6];
    in.readBytes(nodeBuf, null);

    ByteArrayInputStream bis = new ByteArrayInputStream(nodeBuf);
    node = new int[6];
    for (int i = 0; i < 6; i++) {
      node[i] = bis.read();
    }
    // toString also fills the string cache here.
    hashValue = toString().hashCode();
  }

  Uuid(DataInputStream in) throws IOException {
    timeLow = in.readLong();
    timeMid = in.readShort();
    timeHigh = in.readShort();
    clockSeqHigh = in.readByte();
    clockSeqLow = in.readByte();

    node = new int[6];
    for (int i = 0; i < 6; i++) {
      node[i] = in.read();
    }
    hashValue = toString().hashCode();
  }

  static byte[] encodeString(final String uuid) throws IOException {
    return new Uuid(uuid).encode();
  }

  /**
   * Filled on the first encode call; later calls return the same array.
   */
  byte[] encoded;

  byte[] encode() throws IOException {
    if (encoded == null) {
      NdrOutputStream out = new NdrOutputStream(true, null);
      writeTo(out);
      encoded = out.toByteArray();
    }

    return encoded;
  }

  public Uuid() {
    long t = System.currentTimeMillis();
    int cnt = 0;
    // The lock gives concurrent constructions in the same millisecond different counts; after
    // 16383 the counter restarts at 1, not 0.
    synchronized (counterLock) {
      if (counter >= 16384) {
        counter = 1;
      }
      cnt = counter++;
    }

    // Splits the clock: bits 0-31 go to timeLow, bits 32-47 to timeMid and bits 48-59 to timeHigh.
    timeLow = t & 4294967295L;

    timeMid = (int) (t >>> 32 & 65535L);
    timeHigh = (int) (t >>> 48 & 4095L);

    // Sets bit 12, so the top four bits of the 16-bit timeHigh read 0001.
    timeHigh |= 4096;

    // With cnt = 300 (0x12c): clockSeqLow = 0x2c = 44 and clockSeqHigh = 1, and setting bit 7
    // below makes it 0x81 = 129.
    clockSeqLow = cnt & 255;
    clockSeqHigh = cnt >>> 8 & 63;

    clockSeqHigh |= 128;

    // Shares the array by reference; the identity test in toString depends on this.
    node = localNode;
    hashValue = toString().hashCode();
  }

  /**
   * Used when legacyFormat is set. It formats each field's hex in order, picks a prefix from the
   * length of that hex, and caches the interned result.
   */
  public String oldToString() {
    if (string != null) {
      return string;
    }
    StringBuffer sb = new StringBuffer(36);
    StringBuffer tmpSb = new StringBuffer(Long.toHexString(timeLow));

    // A timeLow hex string of eight digits matches no case and gets no prefix.
    switch (tmpSb.length()) {
    case 1:
      tmpSb.insert(0, decrypt(""));
      break;
    case 2:
      tmpSb.insert(0, decrypt(""));
      break;
    case 3:
      tmpSb.insert(0, decrypt(""));
      break;
    case 4:
      tmpSb.insert(0, decrypt(""));
      break;
    case 5:
      tmpSb.insert(0, decrypt(""));
      break;
    case 6:
      tmpSb.insert(0, decrypt(""));
      break;
    case 7:
      tmpSb.insert(0, "");
      break;
    }

    sb.append(tmpSb + "");

    tmpSb = new StringBuffer(Integer.toHexString(timeMid));
    switch (tmpSb.length()) {
    case 1:
      tmpSb.insert(0, decrypt(""));
      break;
    case 2:
      tmpSb.insert(0, decrypt(""));
      break;
    case 3:
      tmpSb.insert(0, "");
      break;
    }

    sb.append(tmpSb + "");

    tmpSb = new StringBuffer(Integer.toHexString(timeHigh));
    switch (tmpSb.length()) {
    case 1:
      tmpSb.insert(0, decrypt(""));
      break;
    case 2:
      tmpSb.insert(0, decrypt(""));
      break;
    case 3:
      tmpSb.insert(0, "");
      break;
    }

    sb.append(tmpSb + "");

    tmpSb = new StringBuffer(Integer.toHexString(clockSeqHigh));
    if (tmpSb.length() == 1) {
      tmpSb.insert(0, "");
    }

    sb.append(tmpSb);

    tmpSb = new StringBuffer(Integer.toHexString(clockSeqLow));

    if (tmpSb.length() == 1) {
      tmpSb.insert(0, "");
    }

    sb.append(tmpSb + "");

    if (node == localNode) {
      sb.append(localNodeSuffix);
    } else {
      for (int i = 0; i < node.length; i++) {
        sb.append(node[i] < 16 ? "" : "");
        sb.append(Integer.toHexString(node[i] & 255));
      }
    }
    return string = sb.toString().intern();
  }

  /**
   * Read once at class load, so a change to the configuration afterwards has no effect on the
   * format.
   */
  static boolean legacyFormat;
  static {
    legacyFormat = ConfigLookup.isLegacyUuidFormat();
  }

  public String toString() {
    if (string != null) {
      return string;
    }

    if (legacyFormat) {
      return oldToString();
    }

    // each field is right-aligned so that it ends at its fixed offset
    char[] result = {};
    int pos = 0;
    char[] timeLowStr = Long.toHexString(timeLow).toCharArray();
    // With these end offsets, timeLow fills 0..7, timeMid 9..12, timeHigh 14..17, clockSeqHigh
    // 19..20, clockSeqLow 21..22 and the node 24..35. These ranges match the substrings that
    // writeTo parses.
    System.arraycopy(timeLowStr, 0, result, 8 - timeLowStr.length,
        timeLowStr.length);

    pos = 13;
    char[] timeMidStr = Integer.toHexString(timeMid).toCharArray();
    System.arraycopy(timeMidStr, 0, result, pos - timeMidStr.length,
        timeMidStr.length);

    pos = 18;
    char[] timeHighStr = Integer.toHexString(timeHigh).toCharArray();
    System.arraycopy(timeHighStr, 0, result, pos - timeHighStr.length,
        timeHighStr.length);

    pos = 21;
    char[] clockSeqHighStr = Integer.toHexString(clockSeqHigh).toCharArray();
    System.arraycopy(clockSeqHighStr, 0, result, pos - clockSeqHighStr.length,
        clockSeqHighStr.length);

    pos = 23;
    char[] clockSeqLowStr = Integer.toHexString(clockSeqLow).toCharArray();
    System.arraycopy(clockSeqLowStr, 0, result, pos - clockSeqLowStr.length,
        clockSeqLowStr.length);

    pos = 24;
    if (node == localNode) {
      char[] localNodeStr = localNodeSuffix.toCharArray();

      System.arraycopy(localNodeStr, 0, result, pos, localNodeStr.length);
    } else {
      StringBuffer sb = new StringBuffer();
      for (int i = 0; i < node.length; i++) {
        sb.append(node[i] < 16 ? "" : "");
        sb.append(Integer.toHexString(node[i] & 255));
      }

      char[] tmpSb = sb.toString().toCharArray();
      System.arraycopy(tmpSb, 0, result, pos, tmpSb.length);
    }

    // Interning keeps equal text one object for the reference test in equals.
    return string = new String(result).intern();
  }

  final void writeTo(NdrOutputStream out) throws IOException {
    // a Uuid built from a string parses its fields on first use
    if (node == null) {
      // Long.valueOf is used because eight hex digits such as ffffffff exceed the int range.
      timeLow = Long.valueOf(string.substring(0, 8), 16);
      timeMid = parseHex(string, 9, 13);
      timeHigh = parseHex(string, 14, 18);
      clockSeqHigh = parseHex(string, 19, 21);
      clockSeqLow = parseHex(string, 21, 23);

      // Once node is set, later calls skip parsing and write the stored fields.
      node = new int[6];

      for (int i = 0; i < node.length; i++) {
        node[i] = parseHex(string, 24 + i * 2, 24 + i * 2 + 2);
      }
    }

    out.writeUInt32(timeLow, null, null);
    out.writeShort(timeMid, null, null);
    out.writeShort(timeHigh, null, null);
    out.writeByte(clockSeqHigh, null, null);
    out.writeByte(clockSeqLow, null, null);
    for (int i = 0; i < node.length; i++) {
      out.writeByte(node[i], null, null);
    }
  }

  public int hashCode() {
    return hashValue;
  }

  /**
   * The reference comparison matches equal text only because every cached string is interned.
   */
  public boolean equals(final Object o) {
    return ((Uuid) o).string == string;
  }

  /**
   * XORs each character with one of five keys, chosen by its index modulo 5.
   */
  private static String decrypt(String text) {
    char tmp[] = text.toCharArray();
    int tmpCh;

    for (int i = 0, j = tmp.length; i < j; i++) {
      tmpCh = tmp[i];

      switch (i % 5) {
      case 0:
        tmpCh ^= 52;
        break;
      case 1:
        tmpCh ^= 30;
        break;
      case 2:
        tmpCh ^= 126;
        break;
      case 3:
        tmpCh ^= 62;
        break;
      default:
        tmpCh ^= 21;
        break;
      }

      tmp[i] = (char) tmpCh;
    }

    return new String(tmp);
  }
}
