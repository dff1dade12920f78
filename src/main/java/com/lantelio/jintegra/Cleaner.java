package com.lantelio.jintegra;

import java.util.Enumeration;
import java.util.Vector;

/**
 * Releases references on COM objects, and tells its listeners when an
 * exported Java object is no longer referenced by any COM client.
 */
public final class Cleaner {
    private static Vector listeners = new Vector();

    private Cleaner() {
    }

    static void addUnreferencedListener(Unreferenced listener) {
        listeners.addElement(listener);
    }

    /** Releases the reference that a proxy (or an object reference) holds on its COM object. */
    public static void release(Object o) {
        if (o instanceof RemoteObjRef)
            o = ((RemoteObjRef) o).getJintegraDispatch();
        if (o instanceof Dispatch)
            o = ((Dispatch) o).getObjRef();
        if (o instanceof StdObjRef)
            ((StdObjRef) o).release(null);
        else
            Log.logError(ErrorMessages.translate(ErrorMessages.OBJECT_TO_RELEASE_IS_NOT_REMOTE_OBJECT, o));
    }

    /** Releases every reference this JVM holds on remote objects (at shutdown). */
    static void releaseAll() {
        OxidResolverEntry.stopAllRefs();
    }

    /** An exported object lost its last COM client reference. */
    static void unreferenced(Object o) {
        for (Enumeration e = listeners.elements(); e.hasMoreElements(); )
            ((Unreferenced) e.nextElement()).objectUnreferenced(o);
    }
}
