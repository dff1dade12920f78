/*
 * Exports one Java object to DCOM clients. Each constructor registers the stub in ObjectRegistry
 * under five fresh IPIDs and an object ID; getInterfaceRef adds IPIDs on demand, recording an
 * InterfaceDesc for each, and createObjRef hands out object references while adding their public
 * reference counts. dispatchCall routes an incoming call by IPID and method number to the
 * IDispatch, connection-point, error-info, type-info or enumerator handlers, or to callInterface
 * for described interfaces; each reads NDR arguments from a DataChannel and writes its reply to an
 * NdrOutputStream. When the reference count falls to zero, through releaseReference or a lapsed
 * lastTouched, unexport removes every registry entry and drops the target.
 */
package com.lantelio.jintegra;

import java.io.IOException;
import java.lang.reflect.InvocationTargetException;
import java.lang.reflect.Method;
import java.util.Enumeration;
import java.util.Hashtable;

final class ComObjectStub extends ObjectProxy
{
  // IPID -> InterfaceDesc
  private Hashtable descByIpid;
  // IPID -> DispatchFactory (connection points)
  private Hashtable pointsByIpid;
  /**
   * The first constructor takes this from nextOid; the second uses the id it is given; both
   * register it with putLongEntry and unexport removes it.
   */
  private long oid;
  /**
   * Starts at the class-load time in milliseconds and is incremented under counterLock once for
   * each ID the first constructor takes.
   */
  private static long nextOid = System.currentTimeMillis();
  /**
   * Guards the increments of nextOid and instanceCount.
   */
  private static Object counterLock = new Object();
  // IPIDs of the built-in interfaces
  private Uuid dispatchIpid;
  private Uuid containerIpid;
  private Uuid errorInfoIpid;
  private Uuid typeInfoIpid;
  private Uuid B;
  private Uuid enumConnectionsIpid;
  // outstanding reference count
  long refCount = 0L;
  /**
   * Set at construction and by touch(); getRemainingLifetime measures its 360000 ms window from
   * this value.
   */
  private long lastTouched;
  /**
   * Order number of this stub, copied from instanceCount under counterLock.
   */
  int serial;
  static volatile int instanceCount = 0;
  Throwable H = null;

  /**
   * Synchronized with releaseReference and getRemainingLifetime. Besides adding count, it resets
   * countZeroTime to 0 unless it is -1, which cancels a deadline that releaseReference set.
   */
  synchronized void addReference(int count)
  {
    this.refCount += count;
    if (countZeroTime != -1L)
      countZeroTime = 0L;
  }

  /**
   * When the count reaches exactly zero the stub unexports itself and, with Dispatch.H clear,
   * returns at once. The constructors add an extra reference when a lease is configured, so a
   * count of 1 means only that reference remains; a deadline leaseDuration ms ahead is then
   * stored, e.g. at time 1000 with a 500 ms lease it becomes 1500.
   */
  synchronized void releaseReference(long count)
  {
    this.refCount -= count;

    if (this.refCount == 0L)
    {
      unexport();
      if (!Dispatch.H)
        return;
    }
    if ((countZeroTime != -1L) && (this.refCount == 1L) && (ObjectProxy.leaseDuration != 0L))
      countZeroTime = (System.currentTimeMillis() + ObjectProxy.leaseDuration);
  }

  /**
   * Returns milliseconds until the next check. With no references it always returns 120000.
   * Otherwise, touched at 1,000,000 and asked at 1,200,000, it gives 1,000,000 + 360,000 -
   * 1,200,000 = 160,000; asked at 1,400,000, lastTouched is older than the window, so every
   * reference is released (unexporting the stub) and 120000 is returned.
   */
  synchronized long getRemainingLifetime(long now)
  {
    if (this.refCount == 0L)
      return 120000L;

    if (this.lastTouched < now - 360000L)
    {
      releaseReference(this.refCount);
      return 120000L;
    }

    return this.lastTouched + 360000L - now;
  }

  /**
   * Removes every ObjectRegistry entry the stub made: the built-in IPIDs, each IPID in descByIpid,
   * the connection points in both tables, the object ID and the target's export. It then tells
   * Cleaner the target is unreferenced and nulls target and context.
   */
  private void unexport()
  {
    boolean bool = Dispatch.H;
    if (this.dispatchIpid != null)
      ObjectRegistry.removeEntry(this.dispatchIpid);
    if (this.containerIpid != null)
      ObjectRegistry.removeEntry(this.containerIpid);
    if (this.errorInfoIpid != null)
      ObjectRegistry.removeEntry(this.errorInfoIpid);
    if (this.typeInfoIpid != null)
      ObjectRegistry.removeEntry(this.typeInfoIpid);
    if (this.B != null)
      ObjectRegistry.removeEntry(this.B);
    if (this.enumConnectionsIpid != null)
    {
      ObjectRegistry.removeEntry(this.enumConnectionsIpid);
      if ((this.target instanceof EnumConnections))
        ((EnumConnections)this.target).forget(this.enumConnectionsIpid);
    }

    if (this.descByIpid != null)
    {
      Enumeration keys = this.descByIpid.keys();

      // With Dispatch.H clear, step starts at 1, so each pass checks hasMoreElements before taking
      // a key, which makes this an ordinary while loop; the later loops built this way work the
      // same.
      int step = bool ? 0 : 1;
      while (true)
      {
        if (step != 0)
        {
          if (!keys.hasMoreElements())
            break;
          step = 0;
        }
        else
        {
          ObjectRegistry.removeEntry((Uuid)keys.nextElement());
          step = 1;
        }
      }
    }

    if (this.pointsByIpid != null)
    {
      Enumeration keys = this.pointsByIpid.keys();

      int step = bool ? 0 : 1;
      while (true)
      {
        if (step != 0)
        {
          if (!keys.hasMoreElements())
            break;
          step = 0;
        }
        else
        {
          Uuid key = (Uuid)keys.nextElement();
          // Hashtable's keys() Enumeration is not fail-fast, so removing entries during the walk
          // throws no ConcurrentModificationException.
          this.pointsByIpid.remove(key);
          ObjectRegistry.removeEntry(key);
          step = 1;
        }
      }
    }

    // The IID-keyed table filled by findConnectionPoint is emptied as well, so a later lookup
    // builds a fresh connection point.
    if (pointsByIid != null)
    {
      Enumeration keys = pointsByIid.keys();

      int step = bool ? 0 : 1;
      while (true)
      {
        if (step != 0)
        {
          if (!keys.hasMoreElements())
            break;
          step = 0;
        }
        else
        {
          Uuid key = (Uuid)keys.nextElement();
          pointsByIid.remove(key);
          ObjectRegistry.removeEntry(key);
          step = 1;
        }
      }
    }

    ObjectRegistry.removeLongEntry(this.oid);
    ObjectRegistry.removeExported(this.target);
    Cleaner.unreferenced(this.target);
    // Nulling these lets the target be collected even if the stub itself is still referenced.
    this.target = null;
    this.context = null;
  }

  long getLastTouched()
  {
    return this.lastTouched;
  }

  /**
   * Restarts the 360000 ms window that getRemainingLifetime counts down.
   */
  void touch()
  {
    this.lastTouched = System.currentTimeMillis();
  }

  /**
   * Takes the next serial and object ID, registers five built-in IPIDs and the ID, and starts with
   * one reference, plus one when a lease is configured: 1 without a lease, 2 with one.
   */
  ComObjectStub(Object target, Object context)
  {
    super(target, context);

    this.descByIpid = new Hashtable();
    this.pointsByIpid = new Hashtable();
    this.dispatchIpid = new Uuid();
    this.containerIpid = new Uuid();
    this.errorInfoIpid = new Uuid();
    this.typeInfoIpid = new Uuid();
    this.B = new Uuid();
    this.enumConnectionsIpid = new Uuid();
    this.lastTouched = System.currentTimeMillis();

    synchronized (counterLock)
    {
      this.serial = (instanceCount++);
    }

    // Counted before any registration, so the stub is never registered with a zero count.
    addReference(1);

    synchronized (counterLock)
    {
      this.oid = (nextOid++);
    }

    ObjectRegistry.putEntry(this.dispatchIpid, this);
    ObjectRegistry.putEntry(this.containerIpid, this);
    ObjectRegistry.putEntry(this.errorInfoIpid, this);
    ObjectRegistry.putEntry(this.typeInfoIpid, this);
    ObjectRegistry.putEntry(this.enumConnectionsIpid, this);
    ObjectRegistry.putLongEntry(this.oid, this);

    if (ObjectProxy.leaseDuration != 0L)
    {
      addReference(1);
    }
  }

  /**
   * Like the first constructor, but it keeps the caller's object ID without advancing nextOid and
   * starts with no reference of its own: 0 without a lease, 1 with one.
   */
  ComObjectStub(Object target, long id, Object context)
  {
    super(target, context);

    this.descByIpid = new Hashtable();
    this.pointsByIpid = new Hashtable();
    this.dispatchIpid = new Uuid();
    this.containerIpid = new Uuid();
    this.errorInfoIpid = new Uuid();
    this.typeInfoIpid = new Uuid();
    this.B = new Uuid();
    this.enumConnectionsIpid = new Uuid();
    this.lastTouched = System.currentTimeMillis();

    synchronized (counterLock)
    {
      this.serial = (instanceCount++);
    }
    this.oid = id;

    ObjectRegistry.putEntry(this.dispatchIpid, this);
    ObjectRegistry.putEntry(this.containerIpid, this);
    ObjectRegistry.putEntry(this.errorInfoIpid, this);
    ObjectRegistry.putEntry(this.typeInfoIpid, this);
    ObjectRegistry.putEntry(this.enumConnectionsIpid, this);
    ObjectRegistry.putLongEntry(id, this);

    if (ObjectProxy.leaseDuration != 0L)
    {
      addReference(1);
    }
  }

  /**
   * Builds a reference to the IDispatch IPID from this stub's object ID, the registry start time
   * and the resolver's bindings, and adds the reference's public count; a reference carrying 5
   * public refs raises refCount by 5.
   */
  StdObjRef createObjRef()
  {
    StdObjRef ref = new StdObjRef(this.oid, ObjectRegistry.getStartTime(), OxidResolver.getBindings(), this.dispatchIpid);

    addReference(ref.getCPublicRefs());

    return ref;
  }

  StdObjRef createObjRef(Uuid ipid)
  {
    StdObjRef ref = new StdObjRef(this.oid, ObjectRegistry.getStartTime(), OxidResolver.getBindings(), ipid);

    addReference(ref.getCPublicRefs());

    return ref;
  }

  /**
   * Checks the IPID against the container, the connection points, IDispatch, error info, type info
   * and the enumerator, in that order, and sends anything else to callInterface. With Dispatch.H
   * clear the first match returns null after its handler has written the reply; only callInterface
   * can return an AutomationException.
   */
  AutomationException dispatchCall(DataChannel in, NdrOutputStream out, Uuid ipid, int opnum)
    throws IOException
  {
    boolean bool = Dispatch.H;
    if (ipid.equals(this.containerIpid))
    {
      callConnectionPointContainer(in, out, opnum);
      if (!bool)
        return null;
    }

    if (this.pointsByIpid.containsKey(ipid))
    {
      callConnectionPoint(in, out, opnum, ipid);
      if (!bool)
        return null;
    }

    if (ipid.equals(this.dispatchIpid))
    {
      callDispatch(in, out, opnum);
      if (!bool)
        return null;
    }

    if (ipid.equals(this.errorInfoIpid))
    {
      callSupportErrorInfo(in, out, opnum);
      if (!bool)
        return null;
    }

    if (ipid.equals(this.typeInfoIpid))
    {
      callTypeInfo(in, out, opnum);
      if (!bool)
        return null;
    }

    if (ipid.equals(this.enumConnectionsIpid))
    {
      callEnumConnections(in, out, opnum, ipid);
      if (!bool)
        return null;
    }

    return callInterface(in, out, ipid, opnum);
  }

  /**
   * Reads no input. Method 3 replies with three values of 1, method 5 with 1, 1 and 0; any other
   * method number is logged and rejected with ErrorCodeException(1745).
   */
  private void callTypeInfo(DataChannel in, NdrOutputStream out, int opnum)
    throws IOException
  {
    boolean bool = Dispatch.H;
    switch (opnum)
    {
    case 3:
      out.writeUInt32(1L, decode(""), decode(""));
      out.writeUInt32(1L, decode(""), decode(""));
      out.writeUInt32(1L, decode(""), decode(""));
      if (!bool)
        return;
      // falls through when Dispatch.H is set
    case 5:
      out.writeUInt32(1L, decode(""), decode(""));
      out.writeUInt32(1L, decode(""), decode(""));
      out.writeUInt32(0L, decode(""), decode(""));
      if (!bool)
        return;
    }
    Log.log(1, ErrorMessages.translate(ErrorMessages.ITYPE_INFO_METHOD_NOT_IMPLEMENTED, Integer.toString(opnum)));

    throw new ErrorCodeException(1745L);
  }

  private void callSupportErrorInfo(DataChannel in, NdrOutputStream out, int opnum) throws IOException
  {
    switch (opnum)
    {
    // Reads one interface ID and replies 0 whatever ID it was.
    case 3:
      in.beginLog(decode(""));
      in.readUuid(decode(""), decode(""));
      in.end();

      out.beginLog(decode(""));
      out.writeUInt32(0L, decode(""), decode(""));

      out.end();
      if (!Dispatch.H)
        return;
      break;
    }
    Log.log(1, ErrorMessages.translate(ErrorMessages.ISUPPORT_ERROR_INFO_METHOD_NOT_IMPLEMENTED, Integer.toString(opnum)));

    throw new ErrorCodeException(1745L);
  }

  /**
   * Methods 5, 6 and 7 go to advise, unadvise and enumConnections; others are logged and rejected
   * with code 1745.
   */
  private void callConnectionPoint(DataChannel in, NdrOutputStream out, int opnum, Uuid ipid) throws IOException
  {
    boolean bool = Dispatch.H;
    switch (opnum)
    {
    case 5:
      advise(in, out, ipid);
      if (!bool)
        return;
      // falls through when Dispatch.H is set
    case 6:
      unadvise(in, out, ipid);
      if (!bool)
        return;
      // falls through when Dispatch.H is set
    case 7:
      enumConnections(in, out, ipid);
      if (!bool)
        return;
    }
    Log.log(1, ErrorMessages.translate(ErrorMessages.ICONNECTION_POINT_METHOD_NOT_IMPLEMENTED, Integer.toString(opnum)));

    throw new ErrorCodeException(1745L);
  }

  /**
   * dispatchCall routes here only when pointsByIpid holds the IPID, so the lookup finds a factory.
   * The factory exports the client's sink reference and returns a cookie, which is sent back
   * followed by 0. Any failure is logged and rethrown as RuntimeException, so no reply is written.
   */
  private void advise(DataChannel in, NdrOutputStream out, Uuid ipid)
    throws IOException
  {
    in.beginLog(decode(""));

    in.readUnsignedInt(decode(""), decode(""));

    StdObjRef ref = new StdObjRef(false, in);
    in.end();
    try
    {
      long cookie = ((DispatchFactory)this.pointsByIpid.get(ipid)).exportDispatch(ref);

      out.beginLog(decode(""));

      out.writeUInt32(cookie, decode(""), decode(""));

      out.writeUInt32(0L, decode(""), decode(""));

      out.end();
    }
    catch (InvocationTargetException e)
    {
      Log.logError(ErrorMessages.translate(ErrorMessages.PROXY_NOT_FOUND_OR_NOT_CREATED, e));

      e.getTargetException().printStackTrace();
      throw new RuntimeException(ErrorMessages.translate(ErrorMessages.PROXY_NOT_FOUND_OR_NOT_CREATED, e.getTargetException()));
    }
    catch (Exception e)
    {
      Log.logError(ErrorMessages.translate(ErrorMessages.PROXY_NOT_FOUND_OR_NOT_CREATED, e));

      e.printStackTrace();
      throw new RuntimeException(ErrorMessages.translate(ErrorMessages.PROXY_NOT_FOUND_OR_NOT_CREATED, e));
    }
  }

  private void unadvise(DataChannel in, NdrOutputStream out, Uuid ipid)
    throws IOException
  {
    in.beginLog(decode(""));

    long cookie = in.readUnsignedInt(decode(""), decode(""));
    in.end();
    // Stays at DISP_E_EXCEPTION unless takeDispatch returns normally.
    long hresult = StdObjRef.DISP_E_EXCEPTION;
    try
    {
      ((DispatchFactory)this.pointsByIpid.get(ipid)).takeDispatch(cookie);

      hresult = 0L;
    }
    catch (IllegalAccessException e)
    {
      Log.logError(ErrorMessages.translate(ErrorMessages.PROXY_NOT_FOUND_OR_NOT_CREATED, e));
      throw new RuntimeException(ErrorMessages.translate(ErrorMessages.PROXY_NOT_FOUND_OR_NOT_CREATED, e));
    }
    catch (InvocationTargetException e)
    {
      Log.logError(ErrorMessages.translate(ErrorMessages.PROXY_NOT_FOUND_OR_NOT_CREATED, e));
      throw new RuntimeException(ErrorMessages.translate(ErrorMessages.PROXY_NOT_FOUND_OR_NOT_CREATED, e.getTargetException()));
    }
    finally
    {
      // Runs in finally, so a status goes into the reply even when takeDispatch throws, before the
      // RuntimeException propagates.
      out.beginLog(decode(""));

      out.writeUInt32(hresult, decode(""), decode(""));

      out.end();
    }
  }

  /**
   * Replies with a pointer value, a new EnumConnections over this IPID's connection point
   * marshalled as IEnumConnections, and 0.
   */
  private void enumConnections(DataChannel in, NdrOutputStream out, Uuid ipid) throws IOException
  {
    in.beginLog(decode(""));

    in.end();

    out.beginLog(decode(""));

    out.writeUInt32(out.nextSequence(), decode(""), decode(""));

    DispatchFactory point = (DispatchFactory)this.pointsByIpid.get(ipid);

    ObjectRegistry.marshal(new EnumConnections(point), InterfaceIds.IID_IENUM_CONNECTIONS, null).writeTo(out, InterfaceIds.IID_IENUM_CONNECTIONS, false);

    out.writeUInt32(0L, decode(""), decode(""));

    out.end();
  }

  /**
   * Only method 3 is served; any other number is logged and rejected with code 1745.
   */
  private void callEnumConnections(DataChannel in, NdrOutputStream out, int opnum, Uuid ipid)
    throws IOException
  {
    switch (opnum)
    {
    case 3:
      nextConnections(in, out, ipid);
      if (!Dispatch.H)
        return;
      break;
    }
    Log.log(1, ErrorMessages.translate(ErrorMessages.IENUM_CONNECTION_POINTS_METHOD_NOT_IMPLEMENTED, Integer.toString(opnum)));

    throw new ErrorCodeException(1745L);
  }

  /**
   * Reads how many connections the client asks for, lets the target EnumConnections fill up to
   * that many cookies and references, then writes the requested count, 0, the fetched count, two
   * cookie values per fetched entry, the IUnknown reference of each non-null entry, the fetched
   * count again, and a final flag.
   */
  private void nextConnections(DataChannel in, NdrOutputStream out, Uuid ipid)
    throws IOException
  {
    boolean bool = Dispatch.H;

    in.beginLog(decode(""));
    long requested = in.readUnsignedInt(decode(""), decode(""));
    EnumConnections connections = (EnumConnections)this.target;
    in.end();
    // The requested count sizes both arrays, so next can fill at most that many entries.
    long[] cookies = new long[(int)requested];
    StdObjRef[] refs = new StdObjRef[(int)requested];

    int fetched = connections.next(ipid, cookies, refs);

    out.beginLog(decode(""));

    out.writeUInt32(requested, decode(""), decode(""));

    out.writeUInt32(0L, decode(""), decode(""));

    out.writeUInt32(fetched, decode(""), decode(""));

    int n = 0;
    int step = bool ? 0 : 1;
    while (true)
    {
      if (step != 0)
      {
        if (n < fetched)
        {
          step = 0;
          continue;
        }
        int m = 0;
        if (!bool)
        {
          int step2 = bool ? 0 : 1;
          while (true)
          {
            if (step2 != 0)
            {
              if (m < fetched)
              {
                step2 = 0;
                continue;
              }
              out.writeUInt32(fetched, decode(""), decode(""));
              if (!bool)
              {
                // 0 when every requested entry came back, else 1; asking for 4 and fetching 2
                // writes 1.
                out.writeUInt32(fetched == requested ? 0L : 1L, decode(""), decode(""));

                out.end();
                return;
              }
            }
            else if (refs[m] != null)
            {
              refs[m].remarshal(InterfaceIds.IID_IUNKNOWN, null).writeTo(out, InterfaceIds.IID_IUNKNOWN, false);
            }
            m++;
            step2 = 1;
          }
        }
      }
      else
      {
        out.writeUInt32(cookies[n], decode(""), decode(""));

        out.writeUInt32(cookies[n], decode(""), decode(""));
      }
      n++;
      step = 1;
    }
  }

  /**
   * Only method 4 is served; any other number is logged with a stack trace and rejected with code
   * 1745.
   */
  private void callConnectionPointContainer(DataChannel in, NdrOutputStream out, int opnum) throws IOException
  {
    switch (opnum)
    {
    case 4:
      findConnectionPoint(in, out);
      if (!Dispatch.H)
        return;
      break;
    }
    Log.log(1, ErrorMessages.translate(ErrorMessages.ICONNECTION_POINT_CONTAINER_METHOD_NOT_IMPLEMENTED, Integer.toString(opnum)));

    try
    {
      throw new Exception();
    }
    catch (Exception e)
    {
      e.printStackTrace();
      throw new ErrorCodeException(1745L);
    }
  }

  /**
   * A cached connection point for the requested IID is reused. Otherwise a class name is derived
   * from the IID and the target is searched for matching add and remove methods; when both exist,
   * a new IPID is registered and a DispatchFactory is cached under both the IPID and the IID. A
   * found point is returned as an IConnectionPoint reference; otherwise the failure is logged and
   * 0 plus a fixed error code are written.
   */
  private void findConnectionPoint(DataChannel in, NdrOutputStream out)
    throws IOException
  {
    boolean bool = Dispatch.H;
    in.beginLog(decode(""));

    Uuid iid = in.readUuid(decode(""), decode(""));
    in.end();

    DispatchFactory point = (DispatchFactory)pointsByIid.get(iid);

    if (point == null)
    {
      String name = ObjectProxy.classNameOf(iid);

      Class listenerClass = loadClass(name);
      Method addMethod = findAddMethod(name, listenerInterfaces(listenerClass));
      Method removeMethod = findRemoveMethod(addMethod);

      if ((addMethod != null) && (removeMethod != null))
      {
        Uuid pointIpid = new Uuid();
        ObjectRegistry.putEntry(pointIpid, this);
        try
        {
          // If the listener class loaded, the factory gets the Class; otherwise it gets the name
          // of the add method's first parameter type.
          if (listenerClass != null)
          {
            point = new DispatchFactory(this.target, addMethod, removeMethod, listenerClass, pointIpid, iid);
          }
          if ((listenerClass == null) || bool)
          {
            Class[] parameterTypes = addMethod.getParameterTypes();

            point = new DispatchFactory(this.target, addMethod, removeMethod, parameterTypes[0].getName(), pointIpid, iid);
          }
          this.pointsByIpid.put(pointIpid, point);
          pointsByIid.put(iid, point);
        }
        catch (ClassNotFoundException e)
        {
        }
        catch (NoSuchMethodException e)
        {
        }
      }
    }

    if (point != null)
    {
      // The point's owner, cast to Uuid, is the IPID its reference is built for; createObjRef adds
      // that reference's counts to this stub.
      Uuid pointIpid = (Uuid)point.getOwner();
      out.beginLog(decode(""));

      out.writeUInt32(out.nextSequence(), decode(""), decode(""));

      createObjRef(pointIpid).writeTo(out, InterfaceIds.IID_ICONNECTION_POINT, false);

      out.writeUInt32(0L, decode(""), decode(""));

      out.end();
      if (!bool)
        return;
    }
    Log.logError(ErrorMessages.translate(ErrorMessages.ICONNECTION_POINT_CONTAINER_FIND_CONNECTION_POINT_FAILED, this));

    out.beginLog(decode(""));

    out.writeUInt32(0L, decode(""), decode(""));

    out.writeUInt32(-2147220992L, decode(""), decode(""));

    out.end();
  }

  /**
   * Built-in IIDs map to the stub's fixed IPIDs, and IUnknown shares the IDispatch one.
   * Collection, IEnumVARIANT and described interfaces get a new IPID on each request the target
   * supports, each with its InterfaceDesc stored. Unsupported requests return null after logging;
   * each returned reference adds references through createObjRef.
   */
  StdObjRef getInterfaceRef(Uuid iid)
  {
    if ((iid.equals(InterfaceIds.IID_IENUM_CONNECTIONS)) && ((this.target instanceof EnumConnections)))
      return createObjRef(this.enumConnectionsIpid);
    if (iid.equals(InterfaceIds.IID_ICONNECTION_POINT_CONTAINER))
      return createObjRef(this.containerIpid);
    if (iid.equals(InterfaceIds.IID_IDISPATCH))
      return createObjRef(this.dispatchIpid);
    if (iid.equals(InterfaceIds.IID_IUNKNOWN))
      return createObjRef(this.dispatchIpid);
    if (iid.equals(InterfaceIds.IID_ISUPPORT_ERROR_INFO))
      return createObjRef(this.errorInfoIpid);
    if (iid.equals(InterfaceIds.IID_VB_COLLECTION))
    {
      Collectionable collectionable = _CollectionProxy.findCollectionable(this.target);
      if (collectionable != null)
      {
        Uuid ipid = new Uuid();
        ObjectRegistry.putEntry(ipid, this);
        this.descByIpid.put(ipid, _CollectionProxy.interfaceDesc);
        // The Collectionable found for the target is registered as the object that serves calls on
        // this IID.
        addIntermediary(iid, collectionable);
        return createObjRef(ipid);
      }

      return null;
    }

    if (iid.equals(InterfaceIds.IID_IENUM_VARIANT))
    {
      if ((this.target instanceof EnumerationWrapper))
      {
        Uuid ipid = new Uuid();
        ObjectRegistry.putEntry(ipid, this);
        this.descByIpid.put(ipid, InterfaceDesc.forIid(InterfaceIds.IID_IENUM_VARIANT));

        return createObjRef(ipid);
      }

      return null;
    }

    loadInterfaceDesc(iid);

    InterfaceDesc desc = InterfaceDesc.forIid(iid);

    if (desc != null)
    {
      // A new IPID is created only when the target implements the interface's Java class.
      if (desc.interfaceClass.isInstance(this.target))
      {
        Uuid ipid = new Uuid();
        ObjectRegistry.putEntry(ipid, this);

        this.descByIpid.put(ipid, desc);

        return createObjRef(ipid);
      }

      Log.logError(ErrorMessages.translate(ErrorMessages.TARGET_NOT_INTERFACE_DESC_TARGET_CLASS, this.target, desc.interfaceClass));
      if (!Dispatch.H)
        return null;
    }
    Log.logError(ErrorMessages.translate(ErrorMessages.INTERFACE_IS_NULL, iid));
    return null;
  }

  /**
   * Registers an IPID chosen by the caller, with the description looked up for the IID.
   */
  void addInterface(Uuid ipid, Uuid iid)
  {
    ObjectRegistry.putEntry(ipid, this);
    this.descByIpid.put(ipid, InterfaceDesc.forIid(iid));
  }

  /**
   * Unknown IPIDs are rejected with ErrorCodeException(1745). Otherwise the member is looked up by
   * method number, its arguments are unmarshalled and invokeSlot runs it; out arguments and the
   * result are written even when the call fails, followed by 0 or the failure's code, and the
   * failure is returned wrapped. Any other throwable is logged and becomes
   * ErrorCodeException(2147614719), while ErrorCodeException passes through unchanged.
   */
  private AutomationException callInterface(DataChannel in, NdrOutputStream out, Uuid ipid, int opnum)
    throws IOException
  {
    MemberDesc member = null;
    try
    {
      InterfaceDesc desc = (InterfaceDesc)this.descByIpid.get(ipid);

      if (desc == null)
      {
        Object[] details = { Integer.toString(opnum), ipid, this };

        Log.log(1, ErrorMessages.translate(ErrorMessages.CALL_METHOD_ON_NONEXISTANT_IPID, details));

        throw new ErrorCodeException(1745L);
      }

      // A description without a proxy class, with 7 inherited slots or no members, is treated as
      // plain IDispatch for method numbers up to 6; method 6 with inheritedSlots 7 goes to
      // callDispatch.
      if ((desc.proxyClass == null) && (opnum <= 6) && ((desc.inheritedSlots == 7) || (desc.members == null)))
      {
        callDispatch(in, out, opnum);
        return null;
      }

      member = desc.memberAt(opnum);

      Marshaller marshaller = new Marshaller(member);
      Object[] args = marshaller.readArguments(in);

      Object result = null;
      AutomationException failure = null;
      try
      {
        result = invokeSlot(desc, opnum, args);
      }
      catch (AutomationException e)
      {
        failure = e;
      }

      // Runs before the status is written, so the reply layout is the same on success and failure.
      marshaller.writeArguments(out, result);

      if (failure == null)
      {
        out.writeUInt32(0L, decode(""), decode(""));
        return null;
      }

      if ((failure instanceof AutomationException))
      {
        out.writeUInt32(failure.getCode(), decode(""), decode(""));
        return AutomationException.wrap(failure);
      }

      out.writeUInt32(2147549445L, decode(""), decode(""));
      return AutomationException.wrap(failure);
    }
    catch (ErrorCodeException e)
    {
      throw e;
    }
    catch (Throwable e)
    {
      Log.logError(ErrorMessages.translate(ErrorMessages.UNEXPECTED_ERROR_INVOKING, e, member));

      Log.printStackTrace(e);
      e.printStackTrace();
      throw new ErrorCodeException(2147614719L);
    }
  }

  /**
   * Method numbers 3 to 6 go to getTypeInfoCount, getTypeInfo, getIdsOfNames and invoke; others
   * are logged and rejected with code 1745.
   */
  private void callDispatch(DataChannel in, NdrOutputStream out, int opnum)
    throws IOException
  {
    boolean bool = Dispatch.H;
    switch (opnum)
    {
    case 3:
      getTypeInfoCount(in, out);
      if (!bool)
        return;
      // falls through when Dispatch.H is set
    case 4:
      getTypeInfo(in, out);
      if (!bool)
        return;
      // falls through when Dispatch.H is set
    case 5:
      getIdsOfNames(in, out);
      if (!bool)
        return;
      // falls through when Dispatch.H is set
    case 6:
      invoke(in, out);
      if (!bool)
        return;
    }
    Log.log(1, ErrorMessages.translate(ErrorMessages.ATTEMPT_TO_INVOKE_UNSUPPORTED_IDISPATCH_METHOD, Integer.toString(opnum), this));

    throw new ErrorCodeException(1745L);
  }

  /**
   * Reads no arguments and replies with a count of 0 and a fixed status code.
   */
  private void getTypeInfoCount(DataChannel in, NdrOutputStream out)
    throws IOException
  {
    in.beginLog(decode(""));

    in.end();

    out.beginLog(decode(""));

    out.writeUInt32(0L, decode(""), decode(""));

    out.writeUInt32(2147500033L, decode(""), decode(""));

    out.end();
  }

  /**
   * Reads and ignores two integers, then replies 0 and a fixed status code.
   */
  private void getTypeInfo(DataChannel in, NdrOutputStream out)
    throws IOException
  {
    in.beginLog(decode(""));

    in.readUnsignedInt(decode(""), decode(""));

    in.readUnsignedInt(decode(""), decode(""));

    in.end();

    out.beginLog(decode(""));

    out.writeUInt32(0L, decode(""), decode(""));

    out.writeUInt32(2147614731L, decode(""), decode(""));

    out.end();
  }

  /**
   * Only a one-name request is looked up; for any other name count the status becomes 2147614727
   * and the id sent back is 0. The name is upper-cased first, so "Count" is looked up as "COUNT",
   * and an id of -1 leaves the status at 2147614726.
   */
  private void getIdsOfNames(DataChannel in, NdrOutputStream out)
    throws IOException
  {
    boolean bool = Dispatch.H;

    // Status sent when the name is not found; it is replaced by 0 once getIdOfName finds one.
    long hresult = 2147614726L;

    in.beginLog(decode(""));

    in.readUuid(decode(""), decode(""));

    int id = 0;
    boolean singleName = in.readUnsignedInt(decode(""), decode("")) == 1L;
    if (!singleName)
    {
      hresult = 2147614727L;
      Log.log(1, ErrorMessages.translate(ErrorMessages.IDISPATCH_GET_IDS_OF_NAMES_NAMED_PARAMETERS_NOT_SUPPORTED, this));
    }
    if (singleName || bool)
    {
      in.readUnsignedInt(decode(""), decode(""));

      in.readUnsignedInt(decode(""), decode(""));

      in.readUnsignedInt(decode(""), decode(""));

      in.readUnsignedInt(decode(""), decode(""));

      String name = in.readWideTerminatedString(decode("")).toUpperCase();

      in.readUnsignedInt(decode(""), decode(""));

      in.readUnsignedInt(decode(""), decode(""));

      in.end();

      id = getIdOfName(name);

      if (id != -1)
      {
        hresult = 0L;
        if (bool)
        {
          Log.log(1, ErrorMessages.translate(ErrorMessages.IDISPATCH_GET_IDS_OF_NAMES_UNKNOWN_MEMBER, this, name));
        }
      }
      else
        Log.log(1, ErrorMessages.translate(ErrorMessages.IDISPATCH_GET_IDS_OF_NAMES_UNKNOWN_MEMBER, this, name));
    }
    // The reply always carries exactly one id, whatever name count was requested.
    out.beginLog(decode(""));

    out.writeUInt32(1L, decode(""), decode(""));

    out.writeUInt32(id, decode(""), decode(""));

    out.writeUInt32(hresult, decode(""), decode(""));

    out.end();
  }

  /**
   * Reads the DISPID, flags, positional and named arguments and the by-reference arguments, moves
   * the named ones into place, runs the call, then replies with the result and the by-reference
   * values. An AutomationException is sent back as error information; any other throwable is
   * logged and becomes ErrorCodeException(2147614719).
   */
  private void invoke(DataChannel in, NdrOutputStream out) throws IOException
  {
    boolean bool = Dispatch.H;
    Variant[] refArgs = null;
    try
    {
      in.beginLog(decode(""));

      int dispId = in.readInt(decode(""), decode(""));

      in.readUuid(decode(""), decode(""));

      in.readUnsignedInt(decode(""), decode(""));

      long flags = in.readUnsignedInt(decode(""), decode(""));

      int[] namedCount = { 0 };

      Variant[] args = readArguments(in, flags, namedCount);

      int[] namedIds = readNamedArgIds(in, namedCount[0]);

      int refCount = (int)in.readUnsignedInt(decode(""), decode(""));

      int[] refIndexes = new int[refCount];

      refArgs = readRefArguments(in, args, refIndexes);

      placeNamedArguments(args, namedIds, flags);

      Variant result = performIDispatchInvoke(dispId, flags, args);

      int n = 0;
      int step = bool ? 0 : 1;
      while (true)
      {
        if (step != 0)
        {
          if (n >= refCount)
          {
            writeInvokeReply(out, null, result, refArgs);
            if (!bool)
              return;
            n++;
            continue;
          }
          step = 0;
          continue;
        }
        // Arguments are held last-first, so reference index i refers to args[length - i - 1]; with
        // 3 arguments index 0 is args[2]. A slot that is null after the call drops its
        // by-reference value from the reply.
        if (args[(args.length - refIndexes[n] - 1)] == null)
          refArgs[n] = null;
        n++;
        step = 1;
      }
    }
    catch (AutomationException e)
    {
      writeInvokeReply(out, e, null, refArgs);
    }
    catch (Throwable e)
    {
      Log.logError(ErrorMessages.translate(ErrorMessages.UNEXPECTED_ERROR_AT_STAGE, Integer.toString(-1), e));

      e.printStackTrace();
      throw new ErrorCodeException(2147614719L);
    }
  }

  /**
   * After the header it reads count 4-byte pointer values, then each Variant from the last index
   * down to 0, each aligned to 8. Finally it aligns to 4 when the next 8-byte boundary is 4 or
   * more bytes away, else to 8: at offset 18 that gives 20, at offset 22 it gives 24.
   */
  private Variant[] readArguments(DataChannel in, long flags, int[] namedCount)
    throws IOException
  {
    boolean bool = Dispatch.H;
    in.beginLog(decode(""));

    in.readUnsignedInt(decode(""), decode(""));

    in.readUnsignedInt(decode(""), decode(""));

    int count = (int)in.readUnsignedInt(decode(""), decode(""));

    Variant[] args = new Variant[count];

    namedCount[0] = ((int)in.readUnsignedInt(decode(""), decode("")));

    in.readUnsignedInt(decode(""), decode(""));

    int n = 0;
    int step = bool ? 0 : 1;
    while (true)
    {
      if (step != 0)
      {
        if (n < count)
        {
          step = 0;
          continue;
        }
        int index = count - 1;
        if (!bool)
        {
          int step2 = bool ? 0 : 1;
          while (true)
          {
            if (step2 != 0)
            {
              if (index >= 0)
              {
                step2 = 0;
                continue;
              }
              if (!bool)
              {
                if (in.paddingFor(8) >= 4)
                {
                  in.align(4);

                  if (bool)
                    in.align(8);
                }
                else
                {
                  in.align(8);
                }
                in.end();
                return args;
              }
            }
            in.align(8);

            args[index] = new Variant(new StringBuffer().append(decode("")).append(index).toString());

            args[index].readContents(in);
            index--;
            step2 = 1;
          }
        }
      }
      else
      {
        in.readFixedString(4, decode(""));
      }
      n++;
      step = 1;
    }
  }

  /**
   * Returns null for a count of 0 without reading anything; otherwise it reads one leading value,
   * then one id per named argument.
   */
  int[] readNamedArgIds(DataChannel in, int count) throws IOException
  {
    boolean bool = Dispatch.H;
    if (count == 0) {
      return null;
    }
    int[] ids = new int[count];
    in.readUnsignedInt(decode(""), decode(""));

    int n = 0;
    int step = bool ? 0 : 1;
    while (true)
    {
      if (step != 0)
      {
        if (n < count)
        {
          step = 0;
          continue;
        }
        if (!bool)
          return ids;
      }
      ids[n] = ((int)in.readUnsignedInt(decode(""), decode("")));
      n++;
      step = 1;
    }
  }

  /**
   * Copies the arguments aside, clears every slot, then puts the m-th named argument, held at
   * original[length - m - 1], into args[namedIds[m]]. With 3 arguments and namedIds {2},
   * original[2] goes to args[2], and every slot not named stays null. When flag bit 4 is set with
   * exactly one named argument, that argument goes to index 0 whatever id was sent.
   */
  void placeNamedArguments(Variant[] args, int[] namedIds, long flags)
  {
    boolean bool = Dispatch.H;
    if (namedIds == null) {
      return;
    }
    Variant[] original = new Variant[args.length];

    int n = 0;
    int step = bool ? 0 : 1;
    while (true)
    {
      if (step != 0)
      {
        if (n >= args.length)
        {
          if (((flags & 4L) != 0L) && (namedIds.length == 1))
          {
            namedIds[0] = 0;
          }

          int m = 0;
          int step2 = bool ? 0 : 1;
          while (true)
          {
            if (step2 != 0)
            {
              if (m >= namedIds.length)
                return;
              step2 = 0;
              continue;
            }
            args[namedIds[m]] = original[(args.length - m - 1)];
            m++;
            step2 = 1;
          }
        }
        step = 0;
        continue;
      }
      original[n] = args[n];
      args[n] = null;
      n++;
      step = 1;
    }
  }

  /**
   * Reads the index of each by-reference argument into refIndexes, then for a non-empty list the
   * pointer values (one extra when the first value differs from a fixed marker), then each Variant
   * aligned to 8. Each Variant replaces the positional argument it refers to and is returned in
   * reference order, so writing into it updates both arrays.
   */
  private Variant[] readRefArguments(DataChannel in, Variant[] args, int[] refIndexes)
    throws IOException
  {
    boolean bool = Dispatch.H;
    in.readUnsignedInt(decode(""), decode(""));

    int count = refIndexes.length;

    int n = 0;
    int step = bool ? 0 : 1;
    while (true)
    {
      if (step != 0)
      {
        if (n < count)
        {
          step = 0;
          continue;
        }
        in.readUnsignedInt(decode(""), decode(""));
        if (!bool)
        {
          if (count > 0)
          {
            if (!in.readFixedString(4, decode("")).equals(decode("")))
            {
              in.readFixedString(4, decode(""));
            }

            int m = 1;
            int step2 = bool ? 0 : 1;
            while (true)
            {
              if (step2 != 0)
              {
                if (m >= count)
                  break;
                step2 = 0;
              }
              else
              {
                in.readFixedString(4, decode(""));
                m++;
                step2 = 1;
              }
            }
          }

          Variant[] refArgs = new Variant[count];

          int m = 0;
          int step2 = bool ? 0 : 1;
          while (true)
          {
            Variant[] source;
            if (step2 != 0)
            {
              if (m < count)
              {
                step2 = 0;
                continue;
              }
              source = refArgs;
              if (!bool)
                return source;
            }
            else
            {
              in.align(8);
              source = args;
            }

            int index = source.length - refIndexes[m] - 1;

            Variant variant = new Variant(new StringBuffer().append(decode("")).append(index).toString());

            refArgs[m] = variant;

            args[index] = variant;

            variant.readContents(in);
            m++;
            step2 = 1;
          }
        }
      }
      else
      {
        refIndexes[n] = ((int)in.readUnsignedInt(decode(""), new StringBuffer().append(decode("")).append(n).append("").toString()));
      }
      n++;
      step = 1;
    }
  }

  /**
   * Writes a pointer value, 1, the result Variant or an empty one, 0, and a second pointer value.
   * Next come the error information, with zero shorts and words, the failure's code, source and
   * description, and a detail string (all null and 0 on success), then the by-reference values
   * and, last, the code again.
   */
  void writeInvokeReply(NdrOutputStream out, AutomationException failure, Variant result, Variant[] refArgs)
    throws IOException
  {
    boolean bool = Dispatch.H;
    out.beginLog(decode(""));

    out.writeUInt32(out.nextSequence(), decode(""), decode(""));

    out.writeUInt32(1L, decode(""), decode(""));

    if (result == null)
    {
      Variant.writeEmpty(out);
      if (bool)
        result.writeContents(out);
    }
    else {
      result.writeContents(out);
    }
    out.writeUInt32(0L, decode(""), decode(""));

    out.writeUInt32(out.nextSequence(), decode(""), decode(""));

    long code = 0L;
    String source = null;
    String detail = null;
    String description = null;
    if (failure != null)
    {
      code = failure.getCode();
      description = failure.getDescription();
      source = failure.getSource();
      detail = decode("");
    }

    out.beginLog(decode(""));

    out.writeShort(0, decode(""), decode(""));

    out.writeShort(0, decode(""), decode(""));

    out.writeUInt32(0L, decode(""), decode(""));

    out.writeUInt32(0L, decode(""), decode(""));

    out.writeUInt32(code, decode(""), decode(""));

    out.writeBstr(source, decode(""));
    out.writeBstr(description, decode(""));
    out.writeBstr(detail, decode(""));

    out.end();

    out.writeUInt32(0L, decode(""), decode(""));

    // For each by-reference value it writes a pointer value or 0, then the contents of each
    // written entry. An entry counts as absent when it is null, or of type 9 or 13 with a null
    // getVARIANT(); with two values where the second is null, this writes 2, a pointer, 0, then
    // the first value's contents.
    if ((refArgs != null) && (refArgs.length > 0))
    {
      out.writeUInt32(refArgs.length, decode(""), decode(""));

      int n = 0;
      int step = bool ? 0 : 1;
      while (true)
      {
        if (step != 0)
        {
          if (n < refArgs.length)
          {
            step = 0;
            continue;
          }
          out.beginTag(8);
          int m = 0;
          if (!bool)
          {
            int step2 = bool ? 0 : 1;
            while (true)
            {
              if (step2 != 0)
              {
                if (m >= refArgs.length)
                  break;
                step2 = 0;
              }
              else
              {
                if ((refArgs[m] != null)
                    && ((refArgs[m].getVT() != 9) || (refArgs[m].getVARIANT() != null))
                    && ((refArgs[m].getVT() != 13) || (refArgs[m].getVARIANT() != null)))
                {
                  refArgs[m].writeContents(out);
                }
                m++;
                step2 = 1;
              }
            }
            break;
          }
          out.writeUInt32(0L, decode(""), decode(""));
        }
        else if ((refArgs[n] != null)
            && ((refArgs[n].getVT() != 9) || (refArgs[n].getVARIANT() != null))
            && ((refArgs[n].getVT() != 13) || (refArgs[n].getVARIANT() != null)))
        {
          out.writeUInt32(out.nextSequence(), decode(""), decode(""));
          if (bool)
            out.writeUInt32(0L, decode(""), decode(""));
        }
        else
        {
          out.writeUInt32(0L, decode(""), decode(""));
        }
        n++;
        step = 1;
      }
    }
    else {
      out.writeUInt32(0L, decode(""), decode(""));
    }

    out.writeUInt32(code, decode(""), decode(""));

    out.end();
  }

  /**
   * Drops a single reference; when it was the last one, releaseReference unexports the stub.
   */
  void expire()
  {
    releaseReference(1L);
  }

  private byte[] toHyperBytes(long value)
    throws IOException
  {
    NdrOutputStream stream = new NdrOutputStream(true, null);

    stream.writeHyper(value, null, null);

    return stream.toByteArray();
  }

  protected void finalize()
  {
    // Releases the target when the stub is collected, even if unexport never ran.
    this.target = null;
  }

  // Decodes an obfuscated string literal (XOR with a repeating 5-value key).
  private static String decode(String text)
  {
    char[] chars = text.toCharArray();
    int length = chars.length;
    for (int n = 0; n < length; n++)
    {
      int index = n;
      char c = chars[index];
      switch (n % 5)
      {
      case 0:
        c = (char)(c ^ 0x25);
        break;
      case 1:
        c = (char)(c ^ 0x22);
        break;
      case 2:
        c = (char)(c ^ 0x1F);
        break;
      case 3:
        c = (char)(c ^ 0x33);
        break;
      default:
        c = (char)(c ^ 0x67);
      }

      chars[index] = c;
    }

    return new String(chars);
  }
}
