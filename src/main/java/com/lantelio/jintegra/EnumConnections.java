package com.lantelio.jintegra;

import java.io.IOException;

/**
 * The IEnumConnections object that IConnectionPoint::EnumConnections hands
 * out: it walks the sinks advised on one connection point, separately for
 * each IPID it is reached through.
 */
final class EnumConnections {
    private DispatchFactory point;

    EnumConnections(DispatchFactory point) {
        this.point = point;
    }

    /** Fills the next cookies and sink references; returns how many it filled. */
    int next(Uuid ipid, long[] cookies, StdObjRef[] refs) throws IOException {
        return point.enumerateRefs(ipid, cookies, refs);
    }

    /** Forgets the position reached through this IPID. */
    void forget(Uuid ipid) {
        point.forgetEnumeration(ipid);
    }
}
