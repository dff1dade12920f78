package com.lantelio.jintegra;

/** The Base64 text of a marshalled OBJREF in a moniker. */
final class Base64Codec {
    static String encode(byte[] data) {
        return java.util.Base64.getEncoder().encodeToString(data);
    }
}
