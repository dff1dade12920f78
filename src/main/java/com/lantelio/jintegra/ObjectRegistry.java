/*
 * Keeps a process-wide registry of Java objects exported to remote COM clients and answers the
 * remote reference-management requests made on them. Each exported object is paired with a
 * ComObjectStub in exportedObjects, and stubs are also indexed by Uuid and by long id. The
 * handlers read an NDR request from a DataChannel, look up stubs by the Uuid they read, and write
 * the reply to an NdrOutputStream. marshal turns objects into StdObjRef values, and in native mode
 * it hands the work to NativeObjectProxy instead of the tables. All state is static, so every
 * instance shares it.
 */
package com.lantelio.jintegra;

import com.dorrotor.license.LicenseException;
import com.lantelio.spi.CallerCredentials;
import com.lantelio.spi.Executor;

import java.io.IOException;
import java.io.PrintStream;
import java.util.Enumeration;
import java.util.Hashtable;
import java.util.Vector;

class ObjectRegistry {
  /**
   * Keyed by Long values; putLongEntry and removeLongEntry box their argument, and Long equality
   * is by value, so findEntry matches any equal Long.
   */
  private static Hashtable entriesByLong = new Hashtable();
  /**
   * Keyed by Uuid; every request handler resolves the ipid it reads through getEntry on this
   * table.
   */
  private static Hashtable entriesByUuid = new Hashtable();
  private static Uuid localUuid = new Uuid();
  private static long startTime = System.currentTimeMillis();
  private int sequence;
  private static volatile int generation = 0;
  private static Executor executor = Dispatch.getExecutor();
  private static boolean licensed = false;
  private static ObjectExportChecker exportChecker = null;
  
  /**
   * Static but assigned by the constructor, so the most recently constructed registry decides what
   * getHost returns for all callers.
   */
  private static StringBinding host;
  
  //  Map each exported Object to the ComObjectStub that represents it
  //  and wraps it for export.
  
  static JHashtable exportedObjects = new JHashtable();
  
  /** @exclude **/
  static String getStatus() {
      // Joins the current sizes of both lookup tables into one status string.
      return decodeString("")+entriesByLong.size()+
		  decodeString("")+entriesByUuid.size();
  }
  
  /** @exclude **/
  protected static synchronized void checkLicense (Class c) {
    // Throws before licensed is touched, so the flag becomes true only after a class passes the
    // name-prefix test.
    if (!c.getName().startsWith(decodeString("")))
      throw new LicenseException(decodeString(""));
    licensed = true;
  }
  /** @exclude **/
  static void reset() {}
  /** @exclude **/
  static void setLogStream(PrintStream out) {}
  
  static synchronized void setExportChecker(ObjectExportChecker checker)
  throws SecurityException
  {
	  // Only one checker may ever be installed: a second call throws even with the same checker,
	  // while passing null leaves the slot open for a later install.
	  if (exportChecker != null)
		throw new SecurityException(ErrorMessages.OBJECT_EXPORT_CHECKER_ALREADY_INSTALLED);
	  exportChecker = checker;
  }

  static Object unwrap(StdObjRef ref) {
    // Null-safe: a null reference unwraps to null rather than throwing.
    return ref == null? null : ref.getLocalObject();
  }

  static long getStartTime() { return startTime; }

  static void putEntry(Uuid uuid, ComObjectStub obj) {
    entriesByUuid.put(uuid, obj);
  }

  static void putLongEntry(long l, ComObjectStub obj) {
    entriesByLong.put(new Long(l), obj);
  }

  static void removeEntry(Uuid uuid) { entriesByUuid.remove(uuid); }

  static void removeLongEntry(long l) { entriesByLong.remove(new Long(l)); }

  static Uuid getLocalUuid() { return localUuid; }

  static ComObjectStub getEntry(Uuid uuid) {
    return (ComObjectStub) entriesByUuid.get(uuid);
  }

  static ComObjectStub findEntry(Long id) {
    return (ComObjectStub) entriesByLong.get(id);
  }

  static StringBinding getHost() { return host; }
  
  /**
   * Writes the shared static host, not per-instance state.
   */
  ObjectRegistry(StringBinding h) { host = h; }
  
  void scheduleCall(PduConnectionHandler conn, DataChannel argIn,
                    int opnum, long callId, int contextId, Uuid ipid, 
                    Uuid objectId, int authLength, CallerCredentials credentials,
                    PrintStream outputLog)
  {
    // Each scheduled call gets its own output stream with alignment enabled, passed to
    // ServerCallTask together with this registry and the request fields.
    NdrOutputStream argOut =
      new NdrOutputStream(true, outputLog);
    argOut.setAlignmentEnabled(true);
    ServerCallTask.submitRequest(
      new ServerCallTask(this, conn, argIn, argOut,
                         opnum, callId, contextId, ipid, objectId, authLength, credentials));
  }

  void handleRemQueryInterface(DataChannel an, NdrOutputStream argOut)
    throws IOException
  {
    an.beginLog(decodeString(""));
    
    // The request is read in this order: ipid, a discarded unsigned int, the array count, another
    // discarded unsigned int, then count Uuids.
    Uuid ipid = an.readUuid(decodeString(""), decodeString(""));

    an.readUnsignedInt(decodeString(""), decodeString(""));

    int iidsSize = (int)an.readInt(decodeString(""), decodeString(""));

    an.readUnsignedInt(decodeString(""), decodeString(""));
    // A negative count is rejected only after both header fields have been read.
    if (iidsSize < 0)
      throw new IOException("Invalid array size: " + iidsSize);
    Vector iidsRead = new Vector();

    for(int i=0; i<iidsSize; i++){
        iidsRead.addElement(an.readUuid(decodeString(""),
                               new StringBuffer()
                               .append(decodeString("")).append(i)
                               .append("")
                               .toString()
                               ));
    }
    Uuid[] iidsIn = new Uuid[iidsRead.size()];
    iidsRead.copyInto(iidsIn);

    // The whole request is consumed before any output is written, so malformed input throws before
    // a partial reply exists.
    an.end();

    argOut.beginLog(decodeString(""));
    argOut.beginLog(decodeString(""));	

    ComObjectStub iobj = getEntry(ipid);
    // For an unknown ipid the reply is just a zero and an error code, both log scopes are closed,
    // and no per-interface entries follow.
    if (iobj == null) {
      Log.log(1, ErrorMessages.translate(
                  ErrorMessages.IREM_UNKNOWN_RECEIVED_ON_UNKNOWN_IPID,
                  decodeString(""), ipid));
      argOut.writeUInt32(0L,
          decodeString(""), decodeString(""));
      argOut.writeUInt32(
        0x80010114L,
          decodeString(""), decodeString(""));
      argOut.end();
      argOut.end();
      return;
    }

    // Success header: a sequence value from the stream, then the number of requested interfaces.
    argOut.writeUInt32(argOut.nextSequence(),
        decodeString(""), decodeString(""));
    argOut.writeUInt32(iidsSize,
        decodeString(""), decodeString(""));

    boolean anySucceeded = false;
    boolean unknownIIDEncountered = false;

    for (int i=0; i<iidsSize; i++) {
      StdObjRef objRef = iobj.getInterfaceRef(iidsIn[i]);
      
      // A refused interface still writes a status plus a zero-filled entry, so the reply always
      // holds iidsSize entries in request order.
      if (objRef == null) {
        Object[] args = { ipid, iobj, iidsIn[i] };
        Log.log(1, ErrorMessages.translate(
          ErrorMessages.IREM_UNKNOWN_IID_NOT_SUPPORTED, args));
        argOut.writeUInt32(0x80004002L, decodeString(""), decodeString(""));
        argOut.beginTag(8);
        argOut.writeUInt32(0L, decodeString(""),
            decodeString(""));
        argOut.writeUInt32(0L, decodeString(""),
            decodeString(""));
        argOut.writeHyper(0L, decodeString(""), decodeString(""));
        argOut.writeHyper(0L, decodeString(""), decodeString(""));
        argOut.writeUuid(InterfaceIds.NULL_UUID, decodeString(""));		
        
        unknownIIDEncountered = true;
        continue;
      }

      // An accepted interface writes status 0 and a sequence value, then the reference itself.
      argOut.writeUInt32(0L, 
          decodeString(""), decodeString(""));
      argOut.writeUInt32(argOut.nextSequence(),
          decodeString(""), decodeString(""));
      objRef.writeTo(argOut);	  
      anySucceeded = true;
    }

    // Example: with 3 requested IIDs and 1 unknown, unknownIIDEncountered and anySucceeded are
    // both true, giving 1. If all 3 are unknown, the code is 0x80004002. With 0 requested, neither
    // flag is set, giving 0.
    long error;
    if (!unknownIIDEncountered)
      error = 0L;

    else if (!anySucceeded)
      error = 0x80004002L; // no interface found = E_NOINTERFACE
    else
      error = 1L; // some interfaces missing = S_FALSE

    argOut.writeUInt32(error,
          decodeString(""), decodeString(""));
    argOut.end();
    argOut.end();
  }

  void handleAddRefs(DataChannel an, NdrOutputStream argOut) 
    throws IOException
  {
    an.beginLog(decodeString(""));

    // Request layout: count, a discarded unsigned int, then per entry an ipid, a reference count
    // and a discarded unsigned int.
    int irefsLen = (int)an.readInt(decodeString(""), decodeString(""));
    an.readUnsignedInt(decodeString(""), decodeString(""));

    if (irefsLen < 0)
      throw new IOException("Invalid array size: " + irefsLen);
    Vector errcodes = new Vector();
    final int NO_ERROR = 0;
    final int E_FAIL = 1;

    for (int i=0; i<irefsLen; i++) {
      an.beginLog(
        new StringBuffer().append(decodeString("")).append(i)
                          .append("")
                          .toString());

      Uuid ipid = an.readUuid(
        decodeString(""), decodeString(""));
      long refCount = an.readUnsignedInt(decodeString(""),
        decodeString(""));
      an.readUnsignedInt(decodeString(""),
        decodeString(""));
      ComObjectStub iobj = getEntry(ipid);		

      // The unsigned count is narrowed with an int cast, so values above 2^31-1 reach addReference
      // as negative numbers.
      if (iobj != null) {
        // One code per entry, in request order: 0 for a known ipid and 1 for an unknown one. An
        // unknown ipid does not stop the loop.
        errcodes.addElement(new Long(NO_ERROR));
        iobj.addReference((int)refCount);
      }
      else {
        Log.log(1, ErrorMessages.translate(
          ErrorMessages.IREM_UNKNOWN_REQUEST_RECEIVED_ON_UNKNOWN_IPID,
          decodeString(""), ipid));
        errcodes.addElement(new Long(E_FAIL));
      }
      an.end();
    }
    
    an.end();

    argOut.beginLog(decodeString(""));
    // Reply: the number of codes, each code, then a trailing zero.
    argOut.writeUInt32(errcodes.size(),
          decodeString(""), decodeString(""));

    for (int i=0; i<errcodes.size(); i++) {
      argOut.writeUInt32(((Long)errcodes.elementAt(i)).longValue(),
        decodeString(""),
        new StringBuffer().append(decodeString(""))
                          .append(i).append("").toString());
    }

    argOut.writeUInt32(0L,
        decodeString(""), decodeString(""));
    argOut.end();
    }

  void handleReleaseRefs(DataChannel an, NdrOutputStream argOut) 
    throws IOException
  {
    an.beginLog(decodeString(""));

    int irefsLen = (int)an.readInt(decodeString(""),
      decodeString(""));
    an.readUnsignedInt(decodeString(""), decodeString(""));

    if (irefsLen < 0)
      throw new IOException("Invalid array size: " + irefsLen);
    Vector errcodes = new Vector();
    final int NO_ERROR = 0;
    final int E_FAIL = 1;

    for (int i=0; i<irefsLen; i++) {
      an.beginLog(
        new StringBuffer().append(decodeString("")).append(i)
                          .append("")
                          .toString());
                              
      Uuid ipid = an.readUuid(
        decodeString(""), decodeString(""));
      long refCount = an.readUnsignedInt(decodeString(""),
        decodeString(""));
      an.readUnsignedInt(decodeString(""),
        decodeString(""));
      ComObjectStub iobj = getEntry(ipid);

      if (iobj != null) {
        errcodes.addElement(new Long(NO_ERROR));
        // Holds the same lock that marshal holds while it looks up or creates a stub and adds its
        // reference, so a release cannot interleave with that step.
        synchronized(exportedObjects) {
          iobj.releaseReference((int)refCount);
        }
      }
      else {
        Log.log(1, ErrorMessages.translate(
          ErrorMessages.IREM_UNKNOWN_REQUEST_RECEIVED_ON_UNKNOWN_IPID,
          decodeString(""), ipid));
        errcodes.addElement(new Long(E_FAIL));
      }
      an.end();
    }

    an.end();

    // Unlike handleAddRefs, the codes are written with no leading count.
    argOut.beginLog(decodeString(""));

    for (int i=0; i<errcodes.size(); i++) {
      argOut.writeUInt32(((Long)errcodes.elementAt(i)).longValue(),
          decodeString(""),
          new StringBuffer().append(decodeString(""))
                            .append(i).append("").toString());
    }

    argOut.writeUInt32(0L,
          decodeString(""), decodeString(""));
    argOut.end();
  }
  
  static void removeExported(Object object) {
    exportedObjects.remove(object);
  }
  
  static ObjectProxy getProxy(Object object) {
    // In native mode the export table is bypassed entirely.
    if (Dispatch.isNativeMode())
      return NativeObjectProxy.proxyFor(object);
    
    return (ObjectProxy) exportedObjects.get(object);
  }
  
  static void putExported(Object object, ComObjectStub entry) {
    exportedObjects.put(object, entry);
  }
  
  static StdObjRef marshal(Object o, Uuid iid, AuthInfo auth)
    throws IOException
  {
    StdObjRef objRef = null;
    // Objects that already carry a reference are remarshalled rather than exported again. The
    // checks run in this order: RemoteObjRef, then Dispatch, then StdObjRef.
    if (o instanceof RemoteObjRef)
      objRef = ((RemoteObjRef)o).getJintegraDispatch().getObjRef();
    
    else if (o instanceof Dispatch)
      objRef = ((Dispatch)o).getObjRef();
    
    else if (o instanceof StdObjRef)
      objRef = (StdObjRef)o;
    
    if (objRef != null)   // Attempt to re-marshal objref
      return objRef.remarshal(iid, auth);
    
    if (Dispatch.isNativeMode()) {
      // A null iid defaults to IDispatch. A zero thunk from NativeObjectProxy makes marshal return
      // null.
      if (iid == null)
        iid = InterfaceIds.IID_IDISPATCH;
      
      long pEntry = NativeObjectProxy.thunkFor(o, iid.toString());
      if (pEntry == 0L) return null;
      
      return new NativeObjRef(iid.toString(), 0, pEntry);
    }
    
    ComObjectStub comProxy = null;
    try {
      // Lookup and creation share one lock, so two threads exporting the same object get one stub.
      // An existing stub gains a reference that the finally block drops again, for a net change of
      // 0. A new stub gains one only when Dispatch.controlFlag is set, yet is still released once.
      synchronized(exportedObjects) {
        comProxy = (ComObjectStub) exportedObjects.get(o);
        if (comProxy == null) {
          comProxy = createEntry(o);
          if (Dispatch.controlFlag) comProxy.addReference(1);
        }
        else comProxy.addReference(1);
      }
      
      StdObjRef ref;
      // A null iid asks for the stub's default reference. Otherwise getInterfaceRef is used, which
      // can return null for an unsupported interface.
      if (iid == null)
        ref = comProxy.createObjRef();
      else
        ref = comProxy.getInterfaceRef(iid);
      
      return ref;
      
    } finally {
      if (comProxy != null)
        comProxy.releaseReference(1);
    }
  }
  
  private static ComObjectStub createEntry(Object o) throws ErrorCodeException {
    Object tc = null;
    // The checker is consulted only when a new stub is about to be created. A refusal throws
    // before anything is stored.
    if (exportChecker != null)
      if (!exportChecker.exportAllowed(o))
        throw new ErrorCodeException(0x8001011BL);
    tc = executor.getCurrentThreadContext();
    // In the absence of a thread context, use a default one instead.
    if (tc == null) tc = DefaultContext.getInstance();
    
    ComObjectStub wrap = new ComObjectStub(o, tc);
    // Runs inside marshal's lock on exportedObjects.
    exportedObjects.put(o, wrap);
    
    return wrap;
  }
  
  static void touchEntries() {
    // One timestamp is used for every stub in the pass. Stubs wrapping a Jvm are skipped, and the
    // remaining lifetime is computed but not kept.
    long now = System.currentTimeMillis();
    for (Enumeration e = exportedObjects.elements();
         e.hasMoreElements();)
    {
      ComObjectStub stub = (ComObjectStub) e.nextElement();
      Object o = stub.getWrappedObject();
      if (o instanceof Jvm) continue;
      stub.getRemainingLifetime(now);
    }
  }
  
  static void expireProxies() {
    long now = System.currentTimeMillis();
    for (Enumeration e = exportedObjects.elements(); e.hasMoreElements();) {
      ObjectProxy o = (ObjectProxy) e.nextElement();
      synchronized(o) {
        // A countZeroTime of -1 or 0 means nothing is pending. A time already past is reset to -1
        // before expire runs, so the same deadline fires only once.
        if (o.countZeroTime == -1 || o.countZeroTime == 0) continue;
        if (o.countZeroTime < now) {
          o.countZeroTime = -1;
          o.expire();
        }
      }
    }
  }
  

  
private static String decodeString(String s) {
    // Each character is XORed with one of five constants chosen by index modulo 5. Applying this
    // twice returns the input, and empty input gives an empty string.
    char[] c = s.toCharArray();
    for (int i = 0, j = c.length; i < j; ++i) {
          switch(i % 5) {
          case 0: c[i] ^= 14; break;
          case 1: c[i] ^= 10; break;
          case 2: c[i] ^= 107; break;
          case 3: c[i] ^= 104; break;
          default: c[i] ^= 49;
	}
    }
    return new String(c);
}
}
