package com.lantelio.jintegra;

/** A generated wrapper of a COM object: it hands out the Dispatch proxy it calls through. */
public interface RemoteObjRef {
    Dispatch getJintegraDispatch();
}
