package com.lantelio.jintegra;

/** The client proxy of a COM object (calls by IDispatch and by vtable, events), and the runtime's statics, read by its classes. */
public class Dispatch {
  static boolean diagnosticMode;
  static boolean bigEndianOverride;
  static boolean flowFlag;
  static String buildLabel;
  static boolean controlFlag;
  static boolean fallThrough;
  static boolean flowSwitch;
  static boolean alwaysWait;
  static boolean H;

  private static com.lantelio.spi.Executor executor;
  private static boolean executorSetUp;

  /** The runtime's executor; the first call sets the runtime up (SpiExecutorSetup). */
  static synchronized com.lantelio.spi.Executor getExecutor() {
    if (!executorSetUp) {
      executorSetUp = true;
      java.security.AccessController.doPrivileged(new SpiExecutorSetup());
    }
    return executor;
  }

  static synchronized void setExecutor(com.lantelio.spi.Executor e) {
    executor = e;
  }

  /** Registers the cleanup that releases the exported objects when the JVM exits. */
  static void initStatics() {
    Runtime.getRuntime().addShutdownHook(new CleanupThread());
  }

  /** Starts the sweep that expires exported objects no client pings or references any more. */
  static void finishInitialization() {
    executor.executeRepeatedly(new com.lantelio.spi.Executable() {
      public void execute() {
        ObjectRegistry.touchEntries();
        ObjectRegistry.expireProxies();
      }
    }, 10000);
  }

  /** Whether a native COM host started this JVM (its objects are reached through native thunks). */
  static boolean isNativeMode() {
    return NativeInitInproc.initStarted;
  }

  /** IDispatch's IID, for the late-bound proxies of other packages. */
  protected static String iidIDispatch() {
    return InterfaceIds.IID_IDISPATCH.toString();
  }

  // the client proxy of a COM object: the interface it calls, and how
  StdObjRef objRef;
  Uuid iid;
  AuthInfo authInfo;
  // member name -> DISPID
  private java.util.Hashtable dispIds = new java.util.Hashtable();
  // listener -> connection cookie
  private java.util.Hashtable cookies = new java.util.Hashtable();

  public Dispatch() {
  }

  /** A proxy for the interface iid of a COM object (an object reference, a proxy or a wrapper). */
  public Dispatch(Object ref, String iid) throws java.io.IOException {
    this.iid = new Uuid(iid);
    if (ref instanceof StdObjRef)
      objRef = (StdObjRef) ref;
    else if (ref instanceof Dispatch || ref instanceof RemoteObjRef)
      objRef = ObjectRegistry.marshal(ref, this.iid, null);
    else
      throw new IllegalArgumentException(ErrorMessages.translate(ErrorMessages.ARGUMENT_NOT_COM_OBJECT, ref));
    queryInterface();
  }

  /** Creates an instance of the COM class clsid on a host (remote activation), through its IDispatch. */
  public Dispatch(String clsid, String host, AuthInfo authInfo) throws java.io.IOException, java.net.UnknownHostException {
    this.iid = InterfaceIds.IID_IDISPATCH;
    this.authInfo = authInfo;
    objRef = OxidResolverEntry.forHost(host).remoteActivate(new Uuid(clsid), iid, authInfo);
  }

  /** Makes the reference one on this proxy's interface. */
  void queryInterface() throws java.io.IOException {
    if (!iid.equals(objRef.iid))
      objRef = objRef.remarshal(iid, authInfo);
  }

  StdObjRef getObjRef() {
    return objRef;
  }

  protected String getJintegraVersion() {
    return ErrorMessages.CONFIG_VERSION;
  }

  /** Calls the method in vtable slot index; byref and [out] arguments (the return value last) come back in their one-element arrays. */
  public void vtblInvoke(String name, int index, Object[] args) throws java.io.IOException {
    VtblCall call = new VtblCall(new Marshaller(iid, index, args), name, index);
    objRef.invoke(call, iid, authInfo);
    call.check();
  }

  public Object getPropertyByName(String name) throws NoSuchFieldException, java.io.IOException {
    return getPropertyByName(name, null, false);
  }

  public Object getPropertyByName(String name, Object index) throws NoSuchFieldException, java.io.IOException {
    return getPropertyByName(name, index, true);
  }

  private Object getPropertyByName(String name, Object index, boolean indexed) throws NoSuchFieldException, java.io.IOException {
    int dispId = getIdOfName(name);
    if (dispId == -1)
      throw new NoSuchFieldException(ErrorMessages.translate(ErrorMessages.NO_SUCH_PROPERTY, name, this));
    return invoke(dispId, 2, indexed ? new Object[] { index } : new Object[0]);
  }

  public Object invokeMethodByName(String name, Object[] args) throws NoSuchMethodException, java.io.IOException {
    int dispId = getIdOfName(name);
    if (dispId == -1)
      throw new NoSuchMethodException(ErrorMessages.translate(ErrorMessages.NO_SUCH_METHOD, name, this));
    return invoke(dispId, 3, args == null ? new Object[0] : args);
  }

  // IDispatch::GetIDsOfNames, cached; -1 when the object has no such member
  private int getIdOfName(String name) throws java.io.IOException {
    Integer id = (Integer) dispIds.get(name);
    if (id == null) {
      GetIdsOfNames request = new GetIdsOfNames(name);
      objRef.invoke(request, InterfaceIds.IID_IDISPATCH, authInfo);
      if (request.isFailed())
        return -1;
      id = new Integer(request.getId());
      dispIds.put(name, id);
    }
    return id.intValue();
  }

  // IDispatch::Invoke (flags: 1 method, 2 property get)
  private Object invoke(int dispId, int flags, Object[] args) throws java.io.IOException {
    InvokeRequest request = new InvokeRequest(dispId, flags, args);
    objRef.invoke(request, InterfaceIds.IID_IDISPATCH, authInfo);
    request.check();
    return request.result == null ? null : request.result.getVARIANT();
  }

  /** Subscribes a Java listener to the events of the object's outgoing interface iid (IConnectionPoint::Advise). */
  public void addListener(String iid, Object listener, Object managedObject) throws java.io.IOException {
    ConnectionPoint point = connectionPoint(iid);
    try {
      cookies.put(managedObject, point.advise(listener, managedObject, authInfo));
    } finally {
      point.release(authInfo);
    }
  }

  public void removeListener(String iid, Object managedObject) throws java.io.IOException {
    Long cookie = (Long) cookies.remove(managedObject);
    if (cookie == null)
      return;
    ConnectionPoint point = connectionPoint(iid);
    try {
      point.unadvise(cookie, managedObject, authInfo);
    } finally {
      point.release(authInfo);
    }
  }

  // IConnectionPointContainer::FindConnectionPoint
  private ConnectionPoint connectionPoint(String iid) throws java.io.IOException {
    FindConnectionPoint find = new FindConnectionPoint(new Uuid(iid));
    StdObjRef container = objRef.remarshal(InterfaceIds.IID_ICONNECTION_POINT_CONTAINER, authInfo);
    try {
      container.invoke(find, InterfaceIds.IID_ICONNECTION_POINT_CONTAINER, authInfo);
    } finally {
      container.release(authInfo);
    }
    return new ConnectionPoint(find.getConnectionPoint());
  }

  /** The object that a program registered as active under progId: the running object table is the local Windows host's. */
  public static Object getActiveObject(String progId) throws AutomationException, java.io.IOException {
    throw new AutomationException(0x800401E3L, ErrorMessages.translate(ErrorMessages.ATTEMPT_TO_USE_ACTIVEX_IN_NON_NATIVE_MODE, progId));
  }

  /** The object that a moniker names: the Base64 OBJREF that GetJvmMoniker writes. */
  public static Object bindUsingMoniker(String moniker) throws AutomationException, java.io.IOException {
    DataChannel in = new DataChannel(true, new java.io.ByteArrayInputStream(java.util.Base64.getMimeDecoder().decode(moniker)), null);
    in.setAlignmentEnabled(true);
    return new StdObjRef(false, false, in);
  }

  static boolean isNativeEnabled(boolean requested) {
    return requested && isNativeMode();
  }

  static boolean isBatchReleaseEnabled() {
    return ConfigLookup.isBatchingEnabled();
  }

  static boolean isSchedulingEnabled() {
    return true;
  }

  /** A call through the vtable: the Marshaller writes the request (ORPCTHIS included) and reads the reply. */
  static class VtblCall extends Rpc {
    private Marshaller marshaller;
    private String name;
    private int index;
    private long hresult;

    VtblCall(Marshaller marshaller, String name, int index) {
      this.marshaller = marshaller;
      this.name = name;
      this.index = index;
    }

    String methodName() {
      return name;
    }

    int opnum() {
      return index;
    }

    void writeBody(NdrOutputStream out) throws java.io.IOException {
      objectId = DefaultContext.getUuid(callId, methodName());
      marshaller.setInterfaceId(objectId);
      marshaller.setVersion(versionMajor, versionMinor);
      byte[] body = marshaller.buildRequest().toByteArray();
      out.writeBytes(body, 0, body.length, null);
    }

    void readBody(DataChannel in) throws java.io.IOException {
      readHeader(in);
      marshaller.readOutParameters(in);
      hresult = in.readUnsignedInt(null, null);
    }

    void check() throws AutomationException {
      if ((hresult & 0x80000000L) != 0)
        throw exception != null ? exception : new AutomationException(hresult);
    }
  }

  /** IDispatch::Invoke (MS-OAUT 3.1.4.4), with the arguments by value. */
  static class InvokeRequest extends Rpc {
    private int dispId;
    private int flags;
    private Object[] args;
    Variant result;
    private AutomationException failure;

    InvokeRequest(int dispId, int flags, Object[] args) {
      this.dispId = dispId;
      this.flags = flags;
      this.args = args;
    }

    String methodName() {
      return "Invoke";
    }

    int opnum() {
      return 6;
    }

    void writeBody(NdrOutputStream out) throws java.io.IOException {
      out.beginLog(methodName());
      writeHeader(out);
      out.writeInt(dispId, null, null);
      out.writeUuid(InterfaceIds.NULL_UUID, null);
      out.writeUInt32(0x0409, null, null);
      out.writeUInt32(flags, null, null);
      // DISPPARAMS: rgvarg, rgdispidNamedArgs, cArgs, cNamedArgs; then rgvarg, last argument first
      out.writeUInt32(out.nextSequence(), null, null);
      out.writeUInt32(0, null, null);
      out.writeUInt32(args.length, null, null);
      out.writeUInt32(0, null, null);
      out.writeUInt32(args.length, null, null);
      for (int i = 0; i < args.length; i++)
        out.writeUInt32(out.nextSequence(), null, null);
      for (int i = args.length - 1; i >= 0; i--)
        new Variant(null, 12, args[i]).writeContents(out);
      // cVarRef, rgVarRefIdx, rgVarRef: none
      out.writeUInt32(0, null, null);
      out.writeUInt32(0, null, null);
      out.writeUInt32(0, null, null);
      out.end();
    }

    void readBody(DataChannel in) throws java.io.IOException {
      in.beginLog(methodName());
      readHeader(in);
      if (in.readUnsignedInt(null, null) != 0) {
        result = new Variant(methodName());
        result.readContents(in);
      }
      // EXCEPINFO: wCode, wReserved, bstrSource, bstrDescription, bstrHelpFile, dwHelpContext, pvReserved, pfnDeferredFillIn, scode
      in.readUnsignedShort(null, null);
      in.readUnsignedShort(null, null);
      long[] bstrs = { in.readUnsignedInt(null, null), in.readUnsignedInt(null, null), in.readUnsignedInt(null, null) };
      in.readUnsignedInt(null, null);
      in.readUnsignedInt(null, null);
      in.readUnsignedInt(null, null);
      long scode = in.readUnsignedInt(null, null);
      String[] texts = new String[3];
      for (int i = 0; i < 3; i++)
        texts[i] = bstrs[i] == 0 ? null : in.readWideString(null);
      in.readUnsignedInt(null, null);
      long refs = in.readUnsignedInt(null, null);
      for (int i = 0; i < refs; i++)
        in.readUnsignedInt(null, null);
      for (int i = 0; i < refs; i++)
        new Variant(null).readContents(in);
      long hresult = in.readUnsignedInt(null, null);
      in.end();
      if ((hresult & 0x80000000L) != 0)
        failure = new AutomationException(scode != 0 ? scode : hresult, texts[0], texts[1]);
    }

    void check() throws AutomationException {
      if (failure != null)
        throw failure;
    }
  }
}
