package com.lantelio.jintegra;

import java.io.IOException;

final class AlterContextPacket extends RpcBindPacket {

    AlterContextPacket(Uuid interfaceId, int numCtxItems, Connection connection) {
        super(interfaceId, numCtxItems, connection, null);
    }

    String getOpName() {
        return decode("");
    }

    void writeHeader(NdrOutputStream out, long callId) throws IOException {
        final IRpcCommonHeader constants = (IRpcCommonHeader) InternalInstanciator.getObj(this);
        PduHeader h = new PduHeader(constants.getValue(6), 0, callId);
        h.write(out);
    }

    AlterContextPacket(DataChannel in, PduHeader h) throws IOException {
        in.beginLog(getOpName());
        readBody(in, h);
        in.end();
    }

    void writeAuth(NdrOutputStream out) throws IOException {
        out.beginLog(decode(""));
        int iBeg = out.position;
        out.writeString(decode(""), decode(""));
        out.writeByte(0, decode(""), decode(""));
        out.writeUInt32(3L, decode(""), decode(""));
        byte[] nonce = new byte[52];
        nonce[40] = 23;
        out.writeBytes(nonce, 0, nonce.length, decode(""));
        out.end();
        this.authLength = out.position - iBeg;
    }

    private static String decode(String s) {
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
