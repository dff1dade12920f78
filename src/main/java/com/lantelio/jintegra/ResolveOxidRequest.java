/*
 * Builds a request carrying one OXID and parses a string binding and an IPID from the reply. The
 * constructor stores the OXID, writeBody serialises it followed by one TYPE_HOST entry, and
 * readBody fills the ipid and stringBinding fields that the getters expose. Both getters return
 * null until readBody has completed without throwing.
 */
package com.lantelio.jintegra;

import java.io.IOException;

class ResolveOxidRequest extends Rpc {

    long oxid;
    private Uuid ipid;
    private StringBinding stringBinding;

    String methodName() {
        return decode("");
    }

    Uuid getIpid() {
        return ipid;
    }

    StringBinding getStringBinding() {
        return stringBinding;
    }

    ResolveOxidRequest(long oxid) {
        this.oxid = oxid;
    }

    void writeBody(NdrOutputStream out) throws IOException {
        out.beginLog(decode(""));
        out.writeHyper(oxid, decode(""), decode(""));
        out.writeShort(1, decode(""), decode(""));
        out.writeUInt32(1L, decode(""), decode(""));
        // Only TYPE_HOST is written after the two leading values of 1.
        out.writeShort(StringBinding.TYPE_HOST, decode(""), decode(""));
        out.end();
    }

    void readBody(DataChannel in) throws IOException {
        in.beginLog(decode(""));
        // A zero first value means the reply has no binding to parse, so reading stops with a
        // RuntimeException instead of building a StringBinding from absent data.
        if (in.readUnsignedInt(decode(""), decode("")) == 0L) {
            throw new RuntimeException(ErrorMessages.IOXID_RESOLVER_NO_DUAL_STRING_ARRAY);
        }
        // Read and discarded; it only advances the stream to the binding.
        in.readUnsignedInt(decode(""), decode(""));
        stringBinding = new StringBinding(in);
        ipid = in.readUuid(decode(""), decode(""));
        // The remaining reads only consume fields and their values are dropped; each beginLog is
        // closed by a matching end.
        in.readUnsignedInt(decode(""), decode(""));
        in.beginLog(decode(""));
        in.readUnsignedShort(decode(""), decode(""));
        in.readUnsignedShort(decode(""), decode(""));
        in.end();
        in.readUnsignedInt(decode(""), decode(""));
        in.end();
    }

    /**
     * Operation number 4 selects this call on the remote interface.
     */
    int opnum() {
        return 4;
    }

    private static String decode(String s) {
        char[] chars = s.toCharArray();
        for (int i = 0, len = chars.length; i < len; i++) {
            switch ((i % 5)) {
                case 0:
                    chars[i] = (char) (chars[i] ^ '5');
                    break;
                case 1:
                    chars[i] = (char) (chars[i] ^ 20);
                    break;
                case 2:
                    chars[i] = (char) (chars[i] ^ 'M');
                    break;
                case 3:
                    chars[i] = (char) (chars[i] ^ '\'');
                    break;
                default:
                    chars[i] = (char) (chars[i] ^ '>');
                    break;
            }
        }
        return new String(chars);
    }
}
