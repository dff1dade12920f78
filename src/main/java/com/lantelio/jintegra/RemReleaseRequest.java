/*
 * Builds the RemRelease call (opnum 5) that gives back public references on remote interfaces.
 * writeBody sends the ORPC header and then one entry per IPID in the table, each carrying the
 * count its IntHolder holds and no private references. readBody reads only the reply's ORPC
 * header.
 */
package com.lantelio.jintegra;

import java.io.IOException;
import java.util.Enumeration;
import java.util.Hashtable;

class RemReleaseRequest extends Rpc {

    /**
     * Maps each IPID to an IntHolder with the number of public references to release. A Hashtable
     * key occurs once, so each IPID is sent in one entry.
     */
    Hashtable entries;

    RemReleaseRequest(Hashtable entries) {
        this.entries = entries;
    }

    RemReleaseRequest(Uuid ipid, int refCount) {
        entries = new Hashtable();
        entries.put(ipid, new IntHolder(refCount));
    }

    String methodName() {
        return decode("");
    }

    void writeBody(NdrOutputStream out) throws IOException {
        boolean altFlow = Dispatch.controlFlag;
        out.beginLog(decode(""));
        writeHeader(out);
        // cInterfaceRefs and then the conformant array's count carry the same number, e.g. 3 for
        // three IPIDs.
        int iSize = entries.size();
        out.writeShort(iSize, decode(""), decode(""));
        out.writeUInt32(iSize, decode(""), decode(""));
        out.beginLog(decode(""));
        Enumeration eKeys = entries.keys();
        // flattened loop: checks for another key before each entry is written
        boolean checkNext = !altFlow;
        while (true) {
            Object element;
            if (checkNext) {
                if (eKeys.hasMoreElements()) {
                    checkNext = false;
                    continue;
                }
                out.end();
                element = out;
                if (!altFlow) {
                    ((NDRStream) element).end();
                    return;
                }
            } else {
                element = eKeys.nextElement();
            }
            // Each entry holds the IPID, cPublicRefs taken from its IntHolder, and cPrivateRefs 0.
            Uuid ipid = (Uuid) element;
            int refCount = ((IntHolder) entries.get(ipid)).value;
            out.writeUuid(ipid, decode(""));
            out.writeUInt32(refCount, decode(""), decode(""));
            out.writeUInt32(0L, decode(""), decode(""));
            checkNext = true;
        }
    }

    void readBody(DataChannel in) throws IOException {
        in.beginLog(decode(""));
        readHeader(in);
        in.end();
    }

    int opnum() {
        return 5;
    }

    /**
     * XORs each char with one of five fixed chars picked by its position mod 5, so applying it
     * twice gives back the input.
     */
    private static String decode(String s) {
        char[] chars = s.toCharArray();
        for (int i = 0, len = chars.length; i < len; i++) {
            switch ((i % 5)) {
                case 0:
                    chars[i] = (char) (chars[i] ^ '(');
                    break;
                case 1:
                    chars[i] = (char) (chars[i] ^ 'M');
                    break;
                case 2:
                    chars[i] = (char) (chars[i] ^ ';');
                    break;
                case 3:
                    chars[i] = (char) (chars[i] ^ 'e');
                    break;
                default:
                    chars[i] = (char) (chars[i] ^ 'Y');
                    break;
            }
        }
        return new String(chars);
    }
}
