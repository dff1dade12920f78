package com.lantelio.jintegra;

/**
 * A reference to a COM interface held by the native COM layer (the Windows
 * DLL that hosts the JVM) in native mode: the interface pointer stands where
 * a STDOBJREF's OXID, OID and IPID stand in DCOM.
 */
final class NativeObjRef extends StdObjRef {
  int flags;
  long pEntry;   // the native interface pointer

  NativeObjRef(String iid, int flags, long pEntry) {
    super(0L, 0L, null, null);
    this.iid = new Uuid(iid);
    this.flags = flags;
    this.pEntry = pEntry;
  }

  ObjectProxy getObjectProxy() {
    return NativeObjectProxy.proxyForThunk(pEntry);
  }

  // implemented by the native COM layer: initializes COM on the calling thread
  static native String initializeCOM(int comMode, boolean flagOne,
      boolean flagTwo, boolean flagThree, boolean flagFour, boolean flagFive);
}
