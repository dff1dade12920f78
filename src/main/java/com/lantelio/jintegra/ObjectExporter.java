/*
 * Keeps per-object and per-exporter-id reference counts for remote objects behind one exporter id,
 * and sends add-ref, release, query-interface and method calls to it. The two count tables change
 * together under this object's monitor. A third table gathers releases to be sent later as one
 * request. With batching on, remoteRelease hands work to ReleaseTask, which lowers the counts and
 * fills batchedRefs; flushBatchedRefs later swaps that table out and sends it. Every remote call
 * first runs ensureConnected, and querying or invoking fails once releaseAll has marked the
 * exporter released.
 */
package com.lantelio.jintegra;

import java.io.IOException;
import java.util.Enumeration;
import java.util.Hashtable;
import java.util.Vector;

final class ObjectExporter {

    long getExporterId() {
        return m_exporterId;
    }

    int getMajorVersion() {
        return transport.getMajorVersion();
    }

    int getMinorVersion() {
        return transport.getMinorVersion();
    }

    void addRef(Uuid uuid, long exporterId, int n) {
        boolean flag = Dispatch.flowFlag;
        IntHolder newOidRef = new IntHolder(n);
        IntHolder newIdRef = new IntHolder(n);
        IntHolder r = null;
        IntHolder r2 = null;
        boolean firstTimeForOid = false;
        boolean firstTimeForId = false;
        String msg = "";
        Long key = new Long(exporterId);
        int cnt = 0;
        int cnt2 = 0;
        // Both tables change under one lock, so releaseRef never sees one updated without the
        // other. A first reference stores a holder starting at n; later ones add n, so 2 existing
        // plus n = 3 gives 5.
        synchronized(this) {
            r = (IntHolder)refsByOid.get(uuid);
            if(r == null)
                firstTimeForOid = true;
            if(firstTimeForOid) {
                refsByOid.put(uuid, newOidRef);
                if(flag)
                    r.increment(n);
            } else {
                r.increment(n);
            }
            cnt = firstTimeForOid ? n : r.value;
            r2 = (IntHolder)refsById.get(key);
            if(r2 == null)
                firstTimeForId = true;
            if(firstTimeForId) {
                refsById.put(key, newIdRef);
                if(flag)
                    r2.increment(n);
            } else {
                r2.increment(n);
            }
            cnt2 = firstTimeForId ? n : r2.value;
        }
        msg = (new StringBuffer()).append(decode("")).append(uuid).append(decode("")).append(cnt).toString();
        msg = (new StringBuffer()).append(msg).append(decode("")).append(exporterId).append(decode("")).append(cnt2).toString();
    }

    void releaseRef(Uuid uuid, long exporterId, int n) {
        boolean flag = Dispatch.flowFlag;
        String msg = "";
        IntHolder r = null;
        IntHolder r2 = null;
        Long key = new Long(exporterId);
        int cnt = 0;
        int cnt2 = 0;
        // An entry is removed only when it reaches exactly 0, so over-releasing leaves a negative
        // count in the table. For example, a count of 2 released with n = 3 becomes -1, stays in
        // the table, and is logged below.
        synchronized(this) {
            r = (IntHolder)refsByOid.get(uuid);
            if(r != null) {
                r.decrement(n);
                cnt = r.value;
                if(cnt == 0)
                    refsByOid.remove(uuid);
            }
            r2 = (IntHolder)refsById.get(key);
            if(r2 != null) {
                r2.decrement(n);
                cnt2 = r2.value;
                if(cnt2 == 0)
                    refsById.remove(key);
            }
            // With collection enabled, the exporter leaves the transport's ping set once no object
            // or id reference remains.
            if(collectEnabled && refsByOid.size() == 0 && refsById.size() == 0)
                transport.removePingSet(m_exporterId);
        }
        // Errors are logged after the lock is dropped, using the values captured inside it.
        if(r == null)
            Log.logError(ErrorMessages.translate(ErrorMessages.ATTEMPT_TO_RELEASE_NON_EXISTENT, decode(""), uuid));
        if(r != null || flag)
            msg = (new StringBuffer()).append(decode("")).append(uuid).append(decode("")).append(cnt).toString();
        if(cnt < 0)
            Log.logError(ErrorMessages.translate(ErrorMessages.ATTEMPT_TO_RELEASE_TOO_MANY_TIMES, decode(""), uuid));
        if(r2 == null)
            Log.logError(ErrorMessages.translate(ErrorMessages.ATTEMPT_TO_RELEASE_NON_EXISTENT, decode(""), Long.toString(exporterId)));
        if(r2 != null || flag)
            msg = (new StringBuffer()).append(msg).append(decode("")).append(key).append(decode("")).append(cnt2).toString();
        if(cnt2 < 0)
            Log.logError(ErrorMessages.translate(ErrorMessages.ATTEMPT_TO_RELEASE_TOO_MANY_TIMES, decode(""), Long.toString(exporterId)));
    }

    synchronized void releaseAll() {
        // Shutdown is set first so ReleaseTask instances still queued return without touching the
        // counts. Pending batched releases then go out, followed by one request releasing
        // everything left in refsByOid.
        ReleaseTask.setShutdown(true);
        flushBatchedRefs();
        if(refsByOid.size() == 0)
            return;
        Rpc req = new RemReleaseRequest(refsByOid);
        req.setVersion(getMajorVersion(), getMinorVersion());
        try {
            ensureConnected();
            req.invoke(Connection.get(binding, InterfaceIds.IID_IREM_UNKNOWN, null), oid, m_exporterId, InterfaceIds.IID_IREM_UNKNOWN);
        } catch(IOException ex) {
            Log.logError(ErrorMessages.translate(ErrorMessages.ERROR_RELEASING_ALL_OBJ_REFS, ex));
        }
        // Set even when the request failed, so queryRemoteInterface and invokeRemote refuse any
        // further use.
        released = true;
    }

    // Adds every exporter id not yet in the vector
    void collectUnreferencedIds(Vector v) {
        boolean flag = Dispatch.flowFlag;
        // Iterates over a clone so changes other threads make to refsById during the loop do not
        // disturb the enumeration.
        Enumeration e = ((Hashtable)refsById.clone()).keys();
        boolean needCheck = !flag;
        while(true) {
            if(needCheck) {
                if(!e.hasMoreElements())
                    return;
                needCheck = false;
                continue;
            }
            Object key = e.nextElement();
            while(!v.contains(key)) {
                if(!flag) {
                    v.addElement(key);
                    break;
                }
            }
            needCheck = true;
        }
    }

    ObjectExporter(long n, Uuid o, StringBinding s, OxidResolverEntry t) {
        refsByOid = new Hashtable();
        refsById = new Hashtable();
        batchedRefs = new Hashtable();
        released = false;
        m_exporterId = n;
        oid = o;
        binding = s;
        transport = t;
    }

    /**
     * Leaves oid and binding null, so the first remote call goes through ensureConnected, which
     * asks the transport to ping this exporter.
     */
    ObjectExporter(long n, OxidResolverEntry t) {
        refsByOid = new Hashtable();
        refsById = new Hashtable();
        batchedRefs = new Hashtable();
        released = false;
        m_exporterId = n;
        transport = t;
    }

    void setBinding(Uuid o, StringBinding s) {
        oid = o;
        binding = s;
    }

    private void ensureConnected() throws IOException {
        // Double-checked under this lock. binding is volatile, so the unlocked read sees a value
        // stored by setBinding, and a thread that waited on the lock re-tests binding before
        // calling pingRef.
        if(binding == null)
            synchronized(this) {
                if(binding == null)
                    transport.pingRef(this, authInfo);
            }
    }

    void remoteAddRef(Uuid uuid, long exporterId, int n, AuthInfo authInfo) throws IOException {
        Rpc call = new RemAddRefRequest(uuid, n);
        call.setVersion(getMajorVersion(), getMinorVersion());
        ensureConnected();
        // Local counts rise only after the remote call returns; an IOException leaves them
        // unchanged.
        call.invoke(Connection.get(binding, InterfaceIds.IID_IREM_UNKNOWN, authInfo), oid, m_exporterId, InterfaceIds.IID_IREM_UNKNOWN);
        addRef(uuid, exporterId, n);
    }

    void addBatchedRef(Uuid uuid, long exporterId, int n) {
        IntHolder r = new IntHolder(n);
        Hashtable h = batchedRefs;
        // Locks the table object rather than this, the same monitor flushBatchedRefs holds while
        // swapping tables. Counts for one uuid accumulate, so two batched releases of 1 give 2.
        synchronized(h) {
            IntHolder e = (IntHolder)batchedRefs.get(uuid);
            if(e == null) {
                batchedRefs.put(uuid, r);
                if(Dispatch.flowFlag)
                    e.increment(n);
            } else {
                e.increment(n);
            }
        }
    }

    void flushBatchedRefs() {
        Hashtable table = batchedRefs;
        Hashtable h = new Hashtable();
        synchronized(table) {
            // Later batched refs go into the fresh table while the old one is sent without a lock
            // held. On an IOException the swapped-out counts are logged and not restored.
            batchedRefs = h;
        }
        if(table.size() == 0)
            return;
        Rpc call = new RemReleaseRequest(table);
        call.setVersion(getMajorVersion(), getMinorVersion());
        try {
            ensureConnected();
            call.invoke(Connection.get(binding, InterfaceIds.IID_IREM_UNKNOWN, null), oid, m_exporterId, InterfaceIds.IID_IREM_UNKNOWN);
        } catch(IOException ex) {
            Log.logError(ErrorMessages.translate(ErrorMessages.ERROR_RELEASING_BATCHED_OBJ_REFS, table, ex));
        }
    }

    void remoteRelease(Uuid uuid, long exporterId, int n, boolean throwException, AuthInfo authInfo) throws IOException {
        // The call returns at once, and a ReleaseTask later lowers the local counts and queues the
        // refs for the next flush. No request is sent here.
        if(batchingEnabled && !throwException) {
            ReleaseTask r = new ReleaseTask(this, uuid, exporterId, n);
            Dispatch.getExecutor().executeOnce(r, null, null);
            return;
        }
        // Local counts drop before the remote call, so they reflect the release even if the
        // request then fails.
        releaseRef(uuid, exporterId, n);
        Rpc call = new RemReleaseRequest(uuid, n);
        call.setVersion(getMajorVersion(), getMinorVersion());
        try {
            ensureConnected();
            call.invoke(Connection.get(binding, InterfaceIds.IID_IREM_UNKNOWN, authInfo), oid, m_exporterId, InterfaceIds.IID_IREM_UNKNOWN);
        } catch(IOException ex) {
            // A failed request is swallowed unless the caller asked for the exception.
            if(throwException)
                throw ex;
        }
    }

    StdObjRef queryRemoteInterface(Uuid object, Uuid iid, AuthInfo authInfo) throws IOException {
        RemQueryInterfaceRequest request = null;
        checkNotReleased();
        if(iid == null)
            throw new NullPointerException();
        request = new RemQueryInterfaceRequest(object, iid);
        request.setVersion(getMajorVersion(), getMinorVersion());
        ensureConnected();
        request.invoke(Connection.get(binding, InterfaceIds.IID_IREM_UNKNOWN, authInfo), oid, m_exporterId, InterfaceIds.IID_IREM_UNKNOWN);
        // A reply without an object reference is logged and reported as null rather than thrown.
        // Otherwise the reference is bound to this exporter and the transport's connection.
        if(request.getObjRef() == null) {
            Log.logError(ErrorMessages.translate(ErrorMessages.RESPONSE_FROM_REM_QUERY_INTERFACE_FOR_IID, iid, object));
            return null;
        } else {
            StdObjRef objRef = request.getObjRef();
            objRef.bindExporter(transport.getConnection(), this, iid);
            return objRef;
        }
    }

    void invokeRemote(Uuid object, Rpc req, Uuid iid, AuthInfo authInfo) throws IOException {
        checkNotReleased();
        ensureConnected();
        Connection c = Connection.get(binding, iid, authInfo);
        c.setInterfaceId(iid);
        req.setVersion(getMajorVersion(), getMinorVersion());
        req.invoke(c, object, m_exporterId, iid);
    }

    private void checkNotReleased() {
        if(released) {
            String msg = ErrorMessages.translate(ErrorMessages.CANNOT_USE_COM_OBJS, decode(""));
            Log.logError(msg);
            throw new RuntimeException(msg);
        } else {
            return;
        }
    }

    public String toString() {
        return ErrorMessages.translate(ErrorMessages.REM_OBJECT_EXPORTER_TO_STRING, Long.toHexString(m_exporterId), binding);
    }

    private volatile Uuid oid;
    private volatile StringBinding binding;
    private long m_exporterId;
    private Hashtable refsByOid;
    private Hashtable refsById;
    private Hashtable batchedRefs;
    private OxidResolverEntry transport;
    /**
     * Set only by releaseAll and never cleared in this class.
     */
    private boolean released;
    /**
     * Read once at class initialization; later changes to the property have no effect here.
     */
    private static boolean collectEnabled = ConfigLookup.isCollectEnabled();
    AuthInfo authInfo;
    static boolean batchingEnabled = Dispatch.isBatchReleaseEnabled();

    private static String decode(String input) {
        char chars[] = input.toCharArray();
        int len = chars.length;
        for(int i = 0; i < len; i++) {
            char ch = chars[i];
            char key;
            switch(i % 5) {
            case 0:
                key = '8';
                break;

            case 1:
                key = '{';
                break;

            case 2:
                key = 'l';
                break;

            case 3:
                key = 'R';
                break;

            default:
                key = '\t';
                break;
            }
            chars[i] = (char)(ch ^ key);
        }

        return new String(chars);
    }

}
