/*
 * IOException carrying a numeric code, written to and read from NDR in one fixed layout: a 32-bit
 * value, a short, two bytes, the code as a 32-bit value, then a 32-bit zero. marshalTo writes zero
 * in every field except the code. The reading constructor skips the leading fields, keeps only the
 * code, and stops right after it.
 */
package com.lantelio.jintegra;

import java.io.IOException;

/**
 * Exception that carries a numeric error code and can be written to
 * and read from an NDR stream.
 */
final class ErrorCodeException extends IOException {

    long getErrorCode() {
        return errorCode;
    }

    /**
     * A long holds any unsigned 32-bit code read back by readUnsignedInt without going negative.
     */
    ErrorCodeException(long code) {
        errorCode = code;
    }

    private long errorCode;

    void marshalTo(NdrOutputStream ndroutputstream)
            throws IOException {
        // The log label and field names only tag the output and do not change the bytes written.
        ndroutputstream.beginLog(decode(""));
        ndroutputstream.writeUInt32(0, decode(""), decode(""));
        ndroutputstream.writeShort(0, decode(""), decode(""));
        ndroutputstream.writeByteTagged(0, decode(""), decode(""));
        ndroutputstream.writeByteTagged(0, decode(""), decode(""));
        ndroutputstream.writeUInt32(errorCode, decode(""), decode(""));
        ndroutputstream.writeUInt32(0, decode(""), decode(""));
        ndroutputstream.end();
    }

    ErrorCodeException(DataChannel ndrreader)
            throws IOException {
        ndrreader.beginLog(decode(""));
        ndrreader.readUnsignedInt(decode(""), decode(""));
        ndrreader.readUnsignedShort(decode(""), decode(""));
        ndrreader.readUnsignedByte(decode(""), decode(""));
        ndrreader.readUnsignedByte(decode(""), decode(""));
        // Only this field is kept, and the reader does not consume the trailing 32-bit field here.
        errorCode = ndrreader.readUnsignedInt(decode(""), decode(""));
        ndrreader.end();
    }

    /**
     * Five-key positional XOR over each char, with keys specific to this class.
     */
    private static String decode(String x) {
        char[] chars = x.toCharArray();
        int i = chars.length;
        for (int k = 0; k < i; k++) {
            int key;
            switch (k % 5) {
                case 0:
                    key = 16;
                    break;
                case 1:
                    key = 101;
                    break;
                case 2:
                    key = 106;
                    break;
                case 3:
                    key = 72;
                    break;
                default:
                    key = 113;
                    break;
            }
            chars[k] ^= key;
        }

        return new String(chars);
    }

}
