package com.lantelio.jintegra;

import java.io.IOException;

final class AlterContextPacket extends RpcBindPacket {

    AlterContextPacket(Uuid interfaceId, int numCtxItems, Connection connection) {
        super(interfaceId, numCtxItems, connection, null);
    }

    String getOpName() {
        return decode2("");
    }

    void writeHeader(NdrOutputStream out, long callId) throws IOException {
        final IRpcCommonHeader method = (IRpcCommonHeader) InternalInstanciator.getObj(this);
        PduHeader h = new PduHeader(method.getValue(6), 0, callId);
        h.write(out);
    }

    AlterContextPacket(DataChannel in, PduHeader h) throws IOException {
        in.beginLog(getOpName());
        readBody(in, h);
        in.end();
    }

    void writeAuth(NdrOutputStream out) throws IOException {
        out.beginLog(decode2(""));
        int iBeg = out.position;
        out.writeString(decode2(""), decode2(""));
        out.writeByte(0, decode2(""), decode2(""));
        out.writeUInt32(3L, decode2(""), decode2(""));
        byte[] nonce = new byte[52];
        nonce[40] = 23;
        out.writeBytes(nonce, 0, nonce.length, decode2(""));
        out.end();
        this.authLength = out.position - iBeg;
    }

    private static String decode2(String s) {
        char[] chars = s.toCharArray();
        for (int i = 0, len = chars.length; i < len; i++) {
            switch ((i % 5)) {
                case 0:
                    chars[i] = (char) (chars[i] ^ 'D');
                    break;
                case 1:
                    chars[i] = (char) (chars[i] ^ '\u0003');
                    break;
                case 2:
                    chars[i] = (char) (chars[i] ^ '*');
                    break;
                case 3:
                    chars[i] = (char) (chars[i] ^ 'i');
                    break;
                default:
                    chars[i] = (char) (chars[i] ^ 'a');
                    break;
            }
        }
        return new String(chars);
    }
}
