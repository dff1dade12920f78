package com.lantelio.jintegra;

import java.io.IOException;

class RpcBindPacket implements D5F73474_B4DE_4f02_BDEB_ADAB1ABB5A7D {

    static final int MAJOR_VERSION = 10;
    private static final int MAX_XMIT_FRAG = 5840;
    private static final int MAX_RECV_FRAG = 5840;
    private static final Uuid transferSyntaxId = new Uuid(decode(""));
    private static final int MINOR_VERSION = 2;
    private Uuid interfaceId;
    private int numCtxItems;
    private long assocGroup;
    private long callId;
    int authLength = 0;
    private long contextHandle;
    private int ctxIndex;
    private AuthFactory auth;
    int maxXmit;
    int maxRecv;
    long flags;
    Uuid syntaxId;

    Uuid getSyntaxId() {
        return syntaxId;
    }

    long getFlags() {
        return flags;
    }

    long getAssocGroup() {
        return assocGroup;
    }

    int getMaxXmit() {
        return maxXmit;
    }

    int getMaxRecv() {
        return maxRecv;
    }

    Uuid getInterfaceId() {
        return interfaceId;
    }

    int getNumCtxItems() {
        return numCtxItems;
    }

    long getContextHandle() {
        return contextHandle;
    }

    long getCallId() {
        return callId;
    }

    PduHeader readHeader(DataChannel in) throws IOException {
        PduHeader pduHeader = new PduHeader(in);
        final IRpcCommonHeader method = (IRpcCommonHeader) InternalInstanciator.getObj(this);
        if (pduHeader.getFrameType() != method.getValue(3)) {
            Log.logError(ErrorMessages.translate(ErrorMessages.RPC_EXPECTED_BIND_BUT_GOT, Integer.toString(pduHeader.getFrameType())));
            throw new RuntimeException(ErrorMessages.translate(ErrorMessages.EXPECTED_BIND_BUT_GOT, Integer.toString(pduHeader.getFrameType())));
        }
        return pduHeader;
    }

    void readBody(DataChannel in, PduHeader h) throws IOException {
        boolean altFlow = Dispatch.controlFlag;
        this.callId = h.getCallRef();
        this.authLength = h.getAuthLength();
        this.maxXmit = in.readUnsignedShort(decode(""), decode(""));
        this.maxRecv = in.readUnsignedShort(decode(""), decode(""));
        this.assocGroup = in.readUnsignedInt(decode(""), decode(""));
        in.beginLog(decode(""));
        int iNCtxItems = in.readUnsignedByte(decode(""), decode(""));
        in.readUnsignedByte(decode(""), decode(""));
        in.readUnsignedShort(decode(""), decode(""));
        in.beginLog(decode(""));
        this.ctxIndex = in.readUnsignedShort(decode(""), decode(""));
        int i = in.readUnsignedByte(decode(""), decode(""));
        if (i != 1) {
            Log.logError(ErrorMessages.RPC_BIND_PROTOCOL_ERROR);
            throw new RuntimeException(ErrorMessages.RPC_BIND_ERROR);
        }
        in.readUnsignedByte(decode(""), decode(""));
        in.beginLog(decode(""));
        this.syntaxId = in.readUuid(decode(""), decode(""));
        in.readUnsignedInt(decode(""), decode(""));
        in.beginLog(decode(""));
        this.interfaceId = in.readUuid(decode(""), decode(""));
        this.numCtxItems = (int) in.readUnsignedInt(decode(""), decode(""));
        in.end();
        in.end();
        in.end();
        in.end();
        int ctxItem = 1;
        // flattened loop: reads the remaining context items, then the auth trailer
        boolean checkNext = !altFlow;
        while (true) {
            int value;
            if (checkNext) {
                if (ctxItem < iNCtxItems) {
                    checkNext = false;
                    continue;
                }
                value = this.authLength;
                if (!altFlow) {
                    if (value != 0) {
                        in.beginLog(decode(""));
                        in.readUnsignedByte(decode(""), decode(""));
                        in.readUnsignedByte(decode(""), decode(""));
                        in.readUnsignedByte(decode(""), decode(""));
                        in.readUnsignedByte(decode(""), decode(""));
                        this.contextHandle = in.readUnsignedInt(decode(""), decode(""));
                        in.skip(7, decode(""));
                        in.align(4);
                        in.readUnsignedInt(decode(""), decode(""));
                        this.flags = in.readUnsignedInt(decode(""), decode(""));
                        int hasExtraBlock = 0;
                        if ((this.flags & 33554432) != 0) {
                            hasExtraBlock = 1;
                            this.flags &= -33554433;
                        }
                        int firstLength = 0;
                        if ((this.flags & 4096) != 0) {
                            firstLength = in.readUnsignedShort(decode(""), decode(""));
                            in.readUnsignedShort(decode(""), decode(""));
                            in.readUnsignedInt(decode(""), decode(""));
                        }
                        int secondLength = 0;
                        if ((this.flags & 8192) != 0) {
                            secondLength = in.readUnsignedShort(decode(""), decode(""));
                            in.readUnsignedShort(decode(""), decode(""));
                            in.readUnsignedInt(decode(""), decode(""));
                        }
                        if (hasExtraBlock != 0) {
                            in.skip(8, decode(""));
                        }
                        in.skip(secondLength, decode(""));
                        in.skip(firstLength, decode(""));
                        in.end();
                    }
                    return;
                }
            } else {
                in.beginLog(decode(""));
                in.readUnsignedShort(decode(""), decode(""));
                value = in.readUnsignedByte(decode(""), decode(""));
            }
            i = value;
            if (i != 1) {
                Log.logError(ErrorMessages.RPC_BIND_PROTOCOL_ERROR);
                throw new RuntimeException(ErrorMessages.RPC_BIND_ERROR);
            }
            in.readUnsignedByte(decode(""), decode(""));
            in.beginLog(decode(""));
            in.readUuid(decode(""), decode(""));
            in.readUnsignedInt(decode(""), decode(""));
            in.beginLog(decode(""));
            in.readUuid(decode(""), decode(""));
            in.readUnsignedInt(decode(""), decode(""));
            in.end();
            in.end();
            in.end();
            in.end();
            ctxItem++;
            checkNext = true;
        }
    }

    RpcBindPacket() {
    }

    RpcBindPacket(DataChannel in) throws IOException {
        in.beginLog(getOpName());
        PduHeader header = readHeader(in);
        final IRpcCommonHeader method = (IRpcCommonHeader) InternalInstanciator.getObj(this);
        if (header.getFrameType() != method.getValue(3)) {
            Log.logError(ErrorMessages.translate(ErrorMessages.RPC_EXPECTED_BIND_BUT_GOT, Integer.toString(header.getFrameType())));
            throw new RuntimeException(ErrorMessages.translate(ErrorMessages.EXPECTED_BIND_BUT_GOT, Integer.toString(header.getFrameType())));
        }
        readBody(in, header);
        in.end();
    }

    RpcBindPacket(Uuid interfaceId, int numCtxItems,
                  Connection connection, AuthFactory auth) {
        this.interfaceId = interfaceId;
        this.numCtxItems = numCtxItems;
        this.callId = connection.getCallId();
        this.contextHandle = connection.getContextHandle();
        this.ctxIndex = connection.getContextIndex(interfaceId);
        this.assocGroup = connection.getAssocGroup();
        this.auth = auth;
    }

    final int getAuthLength() {
        return authLength;
    }

    void writeHeader(NdrOutputStream out, long callId) throws IOException {
        final IRpcCommonHeader method = (IRpcCommonHeader) InternalInstanciator.getObj(this);
        PduHeader h = new PduHeader(method.getValue(3), 0, callId);
        h.write(out);
    }

    String getOpName() {
        return decode("");
    }

    final void write(NdrOutputStream out) throws IOException {
        out.beginLog(getOpName());
        writeHeader(out, this.callId);
        out.writeShort(MAX_XMIT_FRAG, decode(""), decode(""));
        out.writeShort(MAX_RECV_FRAG, decode(""), decode(""));
        out.writeUInt32(this.assocGroup, decode(""), decode(""));
        out.beginLog(decode(""));
        out.writeByte(1, decode(""), decode(""));
        out.writeByte(0, decode(""), decode(""));
        out.writeShort(0, decode(""), decode(""));
        out.beginLog(decode(""));
        out.writeShort(this.ctxIndex, decode(""), decode(""));
        out.writeByte(1, decode(""), decode(""));
        out.writeByte(0, decode(""), decode(""));
        out.beginLog(decode(""));
        out.writeUuid(this.interfaceId, decode(""));
        out.writeUInt32(this.numCtxItems, decode(""), decode(""));
        out.beginLog(decode(""));
        out.writeUuid(transferSyntaxId, decode(""));
        out.writeUInt32(2L, decode(""), decode(""));
        out.end();
        out.end();
        out.end();
        out.end();
        if (this.auth != null && !(this.auth instanceof NullAuth)) {
            out.beginLog(decode(""));
            out.writeByte(10, decode(""), decode(""));
            out.writeByte(2, decode(""), decode(""));
            out.writeByte(0, decode(""), decode(""));
            out.writeByte(0, decode(""), decode(""));
            out.writeUInt32(this.contextHandle, decode(""), decode(""));
            writeAuth(out);
            out.end();
        }
    }

    void writeAuth(NdrOutputStream out) throws IOException {
        int signatureStart = out.position;
        this.auth.write(out);
        this.authLength = out.position - signatureStart;
    }

    private static String decode(String s) {
        char[] chars = s.toCharArray();
        for (int i = 0, len = chars.length; i < len; i++) {
            switch ((i % 5)) {
                case 0:
                    chars[i] = (char) (chars[i] ^ 'd');
                    break;
                case 1:
                    chars[i] = (char) (chars[i] ^ '\u0003');
                    break;
                case 2:
                    chars[i] = (char) (chars[i] ^ 'H');
                    break;
                case 3:
                    chars[i] = (char) (chars[i] ^ '\u0011');
                    break;
                default:
                    chars[i] = (char) (chars[i] ^ '_');
                    break;
            }
        }
        return new String(chars);
    }
}
