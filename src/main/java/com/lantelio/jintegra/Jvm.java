package com.lantelio.jintegra;

import java.util.Hashtable;

/**
 * The JVM as a COM object. Registering it under a name exports it with the
 * fixed OID and IPID that the moniker of GetJvmMoniker names, and starts the
 * listener that COM clients reach it through.
 */
public final class Jvm
{
  /** the OID the JVM object is exported under */
  static long objectId = 1L;

  private static Jvm current;
  private static Hashtable names = new Hashtable();

  private Jvm()
  {
  }

  /** Exports the JVM object under a name and starts listening for COM clients. */
  public static synchronized void register(String name)
  {
    if (current == null)
    {
      current = new Jvm();
      // calls on IDispatch itself are answered by the stub's IDispatch
      if (InterfaceDesc.forIid(InterfaceIds.IID_IDISPATCH) == null)
        InterfaceDesc.descByIid.put(InterfaceIds.IID_IDISPATCH, new InterfaceDesc(InterfaceIds.IID_IDISPATCH, null, null, 7, null));
      ComObjectStub stub = new ComObjectStub(current, objectId, DefaultContext.getInstance());
      stub.addInterface(InterfaceIds.ACTIVATOR_IPID, InterfaceIds.IID_IDISPATCH);
      // a reference of its own: no client's release unexports it
      stub.addReference(1);
      ObjectRegistry.putExported(current, stub);
    }
    names.put(name, current);
    // its static initialisation starts the listener
    OxidResolver.getBindings();
    if (NativeInitInproc.initStarted)
      NativeInitInproc.notifyWaiters();
  }

  /** The JVM object registered under that name, or null. */
  public static Jvm lookup(String name)
  {
    return (Jvm)names.get(name);
  }

  public static Jvm current()
  {
    return current;
  }
}
