package com.lantelio.jintegra;

import java.io.IOException;

class SimplePingRequest extends Rpc {

    long oxid;

    SimplePingRequest(long oxid) {
        this.oxid = oxid;
    }

    String methodName() {
        return decode("");
    }

    void writeBody(NdrOutputStream out) throws IOException {
        out.beginLog(decode(""));
        out.writeHyper(oxid, decode(""), decode(""));
        out.end();
    }

    void readBody(DataChannel in) throws IOException {
    }

    int opnum() {
        return 1;
    }

    private static String decode(String s) {
        char[] chars = s.toCharArray();
        for (int i = 0, len = chars.length; i < len; i++) {
            switch ((i % 5)) {
                case 0:
                    chars[i] = (char) (chars[i] ^ '#');
                    break;
                case 1:
                    chars[i] = (char) (chars[i] ^ 'H');
                    break;
                case 2:
                    chars[i] = (char) (chars[i] ^ '\u0005');
                    break;
                case 3:
                    chars[i] = (char) (chars[i] ^ '\u000b');
                    break;
                default:
                    chars[i] = (char) (chars[i] ^ '#');
                    break;
            }
        }
        return new String(chars);
    }
}
