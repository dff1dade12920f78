/*
 * Answers the resolver's RPC operations for this host. handleRequest chooses a handler by opnum,
 * and each handler reads its arguments from the DataChannel and writes an NDR reply that is sent
 * as fragments. Unsupported opnums get an ErrorCodeException reply instead. Static setup runs
 * first, building string bindings from ConnectionHandlerImpl and the ObjectRegistry that resolve
 * replies rely on. Ping sets live in pingSets under their set id; queries and updates call touch
 * on each registry entry a set lists.
 */
package com.lantelio.jintegra;

import java.io.IOException;
import java.io.PrintStream;
import java.util.Enumeration;
import java.util.Hashtable;
import java.util.Vector;

/**
 * Handles requests made to the OXID resolver interface.
 */
final class OxidResolver {
    private static final Uuid resolverUuid = new Uuid(decode(""));

    int localId = 117669;

    /**
     * OXID that is answered without being reported as unknown
     */
    static final long localOxid = 7021788454466775370L;

    static boolean initialized = false;

    static boolean closing = false;

    /**
     * A singleton instance of the resolver
     */
    static OxidResolver instance = new OxidResolver();

    static ObjectRegistry registry;
    private static StringBinding bindings;
    /**
     * Maps a Long set id to a Vector of registry keys. Only new-set creation locks it.
     */
    private static Hashtable pingSets;
    static Uuid localIpid;
    private static Hashtable clientSets;

    static {
        // Populate our binding array
        ConnectionHandlerImpl.initialize(-1);
        bindings = new StringBinding();
        String[] s = ConnectionHandlerImpl.getStringBindings();
        for (int i = 0; i < s.length; i++) {
            bindings.addString(StringBinding.TYPE_HOST, s[i]);
        }
        // Two security entries follow the host strings, and the second has all-zero values.
        bindings.addSecurity(StringBinding.AUTHN_WINNT, 0xffff, "");
        bindings.addSecurity(0, 0, "");
        registry = new ObjectRegistry(bindings);
        pingSets = new Hashtable();
        // A fresh Uuid is made on each class load.
        localIpid = new Uuid();
        clientSets = new Hashtable();
    }

    /**
     * Returns the binding table for this host
     */
    static StringBinding getBindings() {
        return bindings;
    }

    void handleRequest(PduConnectionHandler handler,
                       DataChannel rdr,
                       int opnum,
                       long call_id,
                       int ctx_id,
                       Uuid object,
                       Uuid iface,
                       int packet_type,
                       PrintStream ps) {

        NdrOutputStream ndrstream = null;

        try {
            ndrstream = new NdrOutputStream(true, ps);
            ndrstream.setAlignmentEnabled(true);

            // Opnums 0 and 4 share one handler, and 4 adds extra fields. Opnum 3 takes no
            // arguments and always replies 0.
            switch (opnum) {
                case 0:
                    handleResolveOxid(rdr, ndrstream, false);
                    break;
                case 1:
                    handleSetQuery(rdr, ndrstream);
                    break;
                case 2:
                    handleSetUpdate(rdr, ndrstream);
                    break;
                case 3:
                    rdr.beginLog(decode(""));
                    rdr.end();
                    ndrstream.beginLog(decode(""));
                    ndrstream.writeUInt32(0, decode(""), decode(""));
                    ndrstream.end();
                    break;
                case 4:
                    handleResolveOxid(rdr, ndrstream, true);
                    break;
                default:
                    Log.log(3, ErrorMessages.translate(ErrorMessages.IOXID_RESOLVER_METHOD_NOT_IMPLEMENTED, Integer.toString(opnum)));
                    // Thrown inside the try, so the catch below turns it into an error reply
                    // rather than letting it escape.
                    throw new ErrorCodeException(1745L);
            }
            // Reached only when the handler succeeded. Any other IOException, including one from
            // this write, ends the call with no reply sent.
            handler.writeFragments(ndrstream, call_id, ctx_id, 0);
        } catch (ErrorCodeException e) {
            handler.writeResponse(e, call_id, ctx_id);
        } catch (IOException e) {
        }
    }

    static void trace(PrintStream ps) {
    }


    private void handleSetQuery(DataChannel rdr, NdrOutputStream ndrstream)
            throws IOException {

        rdr.beginLog(decode(""));
        long hPingId = rdr.readAlignedLong(decode(""), decode(""));
        rdr.end();

        // A missing id makes the reply 1. A known set has every entry touched and the reply is 0.
        Vector v = (Vector) pingSets.get(new Long(hPingId));

        ndrstream.beginLog(decode(""));
        // Unknown set: answer with a failure status
        if (null == v) {
            Log.log(1, ErrorMessages.translate(ErrorMessages.REQUEST_RECEIVED_ON_UNKNOWN_SET, decode(""), Long.toString(hPingId)));
            ndrstream.writeUInt32(1, decode(""), decode(""));
            ndrstream.end();
            return;
        }

        releaseEntries(hPingId, v);

        ndrstream.writeUInt32(0, decode(""), decode(""));
        ndrstream.end();
    }

    private void releaseEntries(long hPingId, Vector v) {
        for (Enumeration e = v.elements(); e.hasMoreElements(); ) {
            // Keys with no registry entry are skipped silently.
            ComObjectStub cos = ObjectRegistry.findEntry((Long) e.nextElement());
            if (null != cos) {
                cos.touch();
            }
        }
    }

    private void handleSetUpdate(DataChannel rdr, NdrOutputStream ndrstream)
            throws IOException {
        ComplexPingRequest cpr = new ComplexPingRequest();
        cpr.read(rdr);
        long setID = cpr.getSetId();
        Vector v;

        if (setID == 0) {
            // The client wants to create a new set, under an id that no set has yet
            v = new Vector();
            synchronized (pingSets) {
                // Starts from the clock and moves past taken ids. With a clock of 1000 and sets
                // 1000 and 1001 present, the new id is 1002. Holding the lock keeps two creators
                // from choosing the same id.
                setID = System.currentTimeMillis();
                while (pingSets.containsKey(new Long(setID)))
                    setID++;
                pingSets.put(new Long(setID), v);
            }
        } else {
            v = (Vector) pingSets.get(new Long(setID));

            if (null == v) {
                // A nonzero id unknown to the resolver is recreated empty under that id, so a
                // client keeps its set even if the resolver lost it.
                Log.log(1, ErrorMessages.translate(ErrorMessages.REQUEST_RECEIVED_ON_UNKNOWN_SET_CREATING_IT, decode(""), Long.toString(setID)));
                v = new Vector();
                pingSets.put(new Long(setID), v);
            }
        }
        Vector add = cpr.getAdd();
        Vector del = cpr.getDel();

        // Additions go in before touching and deletions come out after, so both new and deleted
        // entries are touched in this update.
        for (Enumeration e = add.elements(); e.hasMoreElements(); ) {
            v.addElement(e.nextElement());
        }
        releaseEntries(setID, v);

        for (Enumeration e = del.elements(); e.hasMoreElements(); ) {
            // removeElement drops only the first match, so a key added twice needs two deletions.
            v.removeElement(e.nextElement());
        }
        // Echoing the id lets a client that sent 0 learn the id of its new set.
        cpr.setSetId(setID);
        cpr.writeReply(ndrstream, 0);
    }


    private void handleResolveOxid(
            DataChannel rdr,
            NdrOutputStream ndrstream,
            boolean version2)
            throws IOException {
        String label = decode("") + (version2 ? "" : "") + decode("");
        rdr.beginLog(label + decode(""));
        long requestOxid = rdr.readAlignedLong(decode(""), decode(""));
        int cRequestedProtseq = rdr.readUnsignedShort(decode(""), decode(""));
        rdr.readUnsignedInt(decode(""), decode(""));
        // The requested protocol sequence ids are read only to consume them, and their count sets
        // the loop length.
        for (int i = 0; i < cRequestedProtseq; i++) rdr.readUnsignedShort(decode(""), decode("") + i + "");
        rdr.end();

        ndrstream.beginLog(label + decode(""));
        long status = 0;
        long startTime = ObjectRegistry.getStartTime();

        // Compares the registry start time with the requested OXID. The result -1 falls to default
        // and then into case 1, so every path writes the same reply and only the logging differs.
        // With a start time of 500, 500 gives 0 with no log, while 400 or 600 logs unless it
        // equals localOxid.
        switch (startTime < requestOxid ? -1 : startTime == requestOxid ? 0 : 1) {
            default:
            case 1:
                if (requestOxid != OxidResolver.localOxid)
                    Log.log(1, ErrorMessages.translate(ErrorMessages.REQUEST_RECEIVED_FOR_UNKNOWN_OXID, label, Long.toHexString(requestOxid)));
                // fall through
            case 0:
                StringBinding bindings = ObjectRegistry.getHost();

                ndrstream.writeUInt32(ndrstream.nextSequence(), decode(""), decode(""));
                // Written as the encoded length less two, right before the bindings themselves.
                ndrstream.writeUInt32(bindings.encodedLength() - 2, decode(""), decode(""));
                bindings.writeTo(ndrstream);

                ndrstream.writeUuid(ObjectRegistry.getLocalUuid(), decode(""));
                ndrstream.writeUInt32(1, decode(""), decode(""));
                // Only opnum 4 adds these two shorts, between the count and the status.
                if (version2) {
                    ndrstream.beginLog(decode(""));
                    ndrstream.writeShort(5, decode(""), decode(""));
                    ndrstream.writeShort(2, decode(""), decode(""));
                    ndrstream.end();
                }
                // status stays 0, so a resolve never reports failure here.
                ndrstream.writeUInt32(status, decode(""), decode(""));
        }
        ndrstream.end();
    }

    // XOR-decodes an encoded string constant.
    private static String decode(String x) {
        // Each char is XORed with a key picked by its position modulo 5, so one routine both
        // encodes and decodes.
        char[] chars = x.toCharArray();
        int i = chars.length;
        for (int k = 0; k < i; k++) {
            int key;
            switch (k % 5) {
                case 0:
                    key = 82;
                    break;
                case 1:
                    key = 17;
                    break;
                case 2:
                    key = 101;
                    break;
                case 3:
                    key = 12;
                    break;
                default:
                    key = 97;
                    break;
            }
            chars[k] ^= key;
        }

        return new String(chars);
    }

}
