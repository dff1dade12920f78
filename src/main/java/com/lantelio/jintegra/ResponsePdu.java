/*
 * Holds one authentication response message in both directions. The reading constructor consumes
 * it from a DataChannel: fixed header bytes, a message-type field that must equal 3, then five
 * descriptors (length, second length, offset) for payload, auxiliary data, user, domain and host,
 * then an optional sixth descriptor with a flags word, then the strings, and last the two byte
 * blocks. writeTo emits a header, fixed bytes and the call id, then lets the AuthFactory write the
 * body and records its size in bodyLength. The two-argument constructor only sets auth and callId
 * for writing.
 */
package com.lantelio.jintegra;

import java.io.IOException;

final class ResponsePdu implements D5F73474_B4DE_4f02_BDEB_ADAB1ABB5A7D {
  AuthFactory auth;
  int bodyLength;
  long callId;
  byte[] payload;
  byte[] auxData;
  String user;
  String domain;
  String host;
  
  int getBodyLength() {
    return bodyLength;
  }
  
  ResponsePdu(AuthFactory auth, long callId) {
    this.auth = auth;
    this.callId = callId;
  }
  
  ResponsePdu(DataChannel r, PduHeader h) throws IOException {
    long field;
    
    r.beginLog(decodeString(""));
    r.readBytes(new byte[4], decodeString(""));
    r.beginLog(decodeString(""));
    r.readUnsignedByte(decodeString(""), decodeString(""));
    r.readUnsignedByte(decodeString(""), decodeString(""));
    r.readUnsignedByte(decodeString(""), decodeString(""));
    r.readUnsignedByte(decodeString(""), decodeString(""));
    r.readUnsignedInt(decodeString(""), decodeString(""));
    r.beginLog(decodeString(""));
    r.readBytes(new byte[8], decodeString(""));
    // Any other type is logged and the constructor returns early, leaving payload, auxData and the
    // strings null and skipping the three end calls.
    long messageType = r.readUnsignedInt(decodeString(""), decodeString(""));
    if (messageType != 3) {
      Log.logError(ErrorMessages.translate(ErrorMessages.UNEXPECTED_MESSAGE_TYPE_IN_SPDU, Long.toString(messageType)));
      return;
    } else {
		// each block: length, second length, offset
		int payloadLength = r.readUnsignedShort(decodeString(""), decodeString(""));
		r.readUnsignedShort(decodeString(""), decodeString(""));
		r.readUnsignedInt(decodeString(""), decodeString(""));
		int auxLength = r.readUnsignedShort(decodeString(""), decodeString(""));
		r.readUnsignedShort(decodeString(""), decodeString(""));
		r.readUnsignedInt(decodeString(""), decodeString(""));
		int userLength = r.readUnsignedShort(decodeString(""), decodeString(""));
		r.readUnsignedShort(decodeString(""), decodeString(""));
		// The user descriptor's offset is kept: when it is 52, no sixth descriptor or flags word
		// is read; any other offset reads them.
		field = r.readUnsignedInt(decodeString(""), decodeString(""));
		int domainLength = r.readUnsignedShort(decodeString(""), decodeString(""));
		r.readUnsignedShort(decodeString(""), decodeString(""));
		r.readUnsignedInt(decodeString(""), decodeString(""));
		int hostLength = r.readUnsignedShort(decodeString(""), decodeString(""));
		r.readUnsignedShort(decodeString(""), decodeString(""));
		r.readUnsignedInt(decodeString(""), decodeString(""));
		boolean notNT = (field) == 52;
		
		// Without a flags word, isUnicode stays true and field is reset to 0, so the 0x2000000
		// test below is false.
		boolean isUnicode = true;
		int skipLength = 0;
		field = 0;
		
		if (!notNT) {
			skipLength = r.readUnsignedShort(decodeString(""), decodeString(""));
			r.readUnsignedShort(decodeString(""), decodeString(""));
			r.readUnsignedInt(decodeString(""), decodeString(""));
			field = r.readUnsignedInt(decodeString(""), decodeString(""));
			// Bit 0 clear sets isUnicode; for example, flags 0x2000001 give isUnicode false and
			// also trigger the extra 8-byte read.
			isUnicode = (field & 1) == 0;
		}
		
		if ((field & 0x2000000) != 0) {
			// with this flag set, another 8 bytes precede the strings
			r.readFixedString(8, decodeString(""));
		}
		// When isUnicode is true, the lengths go unchanged to readFixedString; otherwise they are
		// halved for readWideChars, so a 10-byte user block yields 5 characters.
		if (isUnicode) {
			user = r.readFixedString(userLength, decodeString(""));
			domain = r.readFixedString(domainLength, decodeString(""));
			host = r.readFixedString(hostLength, decodeString(""));
		} else {
    		user = r.readWideChars(decodeString(""), userLength/2);
    		domain = r.readWideChars(decodeString(""), domainLength/2);
    		host = r.readWideChars(decodeString(""), hostLength/2);
		}
// Payload and auxiliary blocks follow the strings, in that order, sized from their descriptors; a
// zero length allocates an empty array.
payload =new byte[payloadLength];
    r.readBytes(payload, decodeString(""));
    auxData =new byte[auxLength];
    r.readBytes(auxData, decodeString(""));
    // The sixth block's bytes are read and discarded, but only when its descriptor was read.
    if (!notNT)
    	r.readBytes(new byte[skipLength], decodeString(""));
		}
    // Three end calls, matching the three beginLog calls above.
    r.end();
    r.end();
    r.end();
  }
  
  final void writeTo(NdrOutputStream s) throws IOException {
    s.beginLog(decodeString(""));
    // The header value comes from the object InternalInstanciator returns for this PDU.
    PduHeader h = new PduHeader(((IRpcCommonHeader) InternalInstanciator.getObj(this)).getValue(8), 0, 0L);
    h.write(s);
    s.writeBytes(new byte[0], 0, 8, decodeString(""));
    s.beginLog(decodeString(""));
    s.writeByteTagged(0x0a, decodeString(""), decodeString(""));
    s.writeByteTagged(0x02, decodeString(""), decodeString(""));
    s.writeByteTagged(0x00, decodeString(""), decodeString(""));
    s.writeByteTagged(0x00, decodeString(""), decodeString(""));
    s.writeUInt32(callId, decodeString(""), decodeString(""));
    // bodyLength counts only what auth.writeBody writes, measured by stream position; position 24
    // before and 120 after gives 96.
    int bodyStart = s.position;
    auth.writeBody(s);
    bodyLength = s.position - bodyStart;
    // Two end calls close the two beginLog sections opened in this method.
    s.end();
    s.end();
  }
  
  // XOR-decodes an obfuscated string literal
  private static String decodeString(String x) {
    char[] charArray = x.toCharArray();
    for (int i = 0, n = charArray.length; i < n; i++) {
      charArray[i] = (char) (charArray[i] ^ key1(i));
    }
    return new String(charArray);
  }

  private static int key1(int i) {
    int result;
    switch (i % 5) {
    case 0: result = 91;
            break;
    case 1: result = 6;
            break;
    case 2: result = 119;
            break;
    case 3: result = 25;
            break;
    default: result = 3;
            break;
    }
    return result;
  }

}
