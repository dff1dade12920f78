package com.lantelio.jintegra;

import java.util.Hashtable;

/**
 * The proxy of a Java object that the native COM layer (the Windows DLL that
 * hosts the JVM) exposes to COM clients in native mode. The DLL builds the
 * COM-callable thunk of each proxy; this class keeps the Java side, with the
 * proxies in ObjectRegistry's table of exported objects.
 */
final class NativeObjectProxy extends ObjectProxy {
  private static boolean licensed = false;

  // thunk address -> proxy
  private static Hashtable thunks = new Hashtable();

  private NativeObjectProxy(Object target) {
    super(target, null);
  }

  static synchronized void checkLicense(Class c) {
    licensed = true;
  }

  static ObjectProxy proxyFor(Object object) {
    return (ObjectProxy) ObjectRegistry.exportedObjects.get(object);
  }

  static ObjectProxy proxyForThunk(long thunk) {
    return (ObjectProxy) thunks.get(new Long(thunk));
  }

  /**
   * Returns the native COM interface pointer of the object for the interface
   * iid, creating the object's proxy on first use; 0 when the native layer
   * cannot make one.
   */
  static long thunkFor(Object object, String iid) {
    ObjectProxy proxy;
    synchronized (ObjectRegistry.exportedObjects) {
      proxy = proxyFor(object);
      if (proxy == null) {
        proxy = new NativeObjectProxy(object);
        ObjectRegistry.exportedObjects.put(object, proxy);
      }
    }
    long thunk = createThunk(proxy, iid);
    if (thunk != 0L)
      thunks.put(new Long(thunk), proxy);
    return thunk;
  }

  // implemented by the native COM layer
  private static native long createThunk(ObjectProxy proxy, String iid);
}
