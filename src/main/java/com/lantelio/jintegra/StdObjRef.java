package com.lantelio.jintegra;

import java.io.IOException;

/**
 * A marshalled reference to a COM interface (MS-DCOM 2.2.18: OBJREF,
 * STDOBJREF and the DUALSTRINGARRAY of the object's OXID resolver), and the
 * client's handle on that interface: calls, QueryInterface and release go
 * through the object exporter of its OXID.
 */
class StdObjRef
{
  // OBJREF signature 'MEOW' and flags
  static final long SIGNATURE = 0x574f454dL;
  static final long OBJREF_STANDARD = 1L;
  static final long OBJREF_CUSTOM = 4L;
  // references a marshalled STDOBJREF hands to its receiver
  static final int PUBLIC_REFS = 5;
  // HRESULT of a call that failed with error information (DISP_E_EXCEPTION)
  static final long DISP_E_EXCEPTION = 0x80020009L;

  Uuid iid;
  private long flags;
  private int cPublicRefs;
  private long oxid;
  private long oid;
  private Uuid ipid;
  private StringBinding binding;
  private ObjectExporter exporter;
  private AutomationException error;
  private boolean released;

  /** A reference to an interface of an object exported by this JVM. */
  StdObjRef(long oid, long oxid, StringBinding binding, Uuid ipid)
  {
    this.oid = oid;
    this.oxid = oxid;
    this.binding = binding;
    this.ipid = ipid;
    this.cPublicRefs = PUBLIC_REFS;
  }

  /** An MInterfacePointer; pointer: its referent id comes first. */
  StdObjRef(boolean pointer, DataChannel in) throws IOException
  {
    this(pointer, true, in);
  }

  /** An OBJREF; lengthPrefix: it stands in an MInterfacePointer (conformance and size first). */
  StdObjRef(boolean pointer, boolean lengthPrefix, DataChannel in) throws IOException
  {
    if (pointer)
      in.readUnsignedInt(null, null);
    if (lengthPrefix)
    {
      in.readUnsignedInt(null, null);
      byte[] data = new byte[(int)in.readUnsignedInt(null, null)];
      in.readBytes(data, null);
      in = in.forBytes(data);
    }
    if (in.readUnsignedInt(null, null) != SIGNATURE)
      throw new IOException(ErrorMessages.OBJ_REF_MEOW_NOT_FOUND);
    long objRefFlags = in.readUnsignedInt(null, null);
    this.iid = in.readUuid(null, null);
    if (objRefFlags == OBJREF_CUSTOM)
    {
      readCustom(in);
      return;
    }
    readStd(in);
    this.binding = new StringBinding(in);
  }

  /** A bare STDOBJREF (as RemQueryInterface answers); bindExporter completes it. */
  StdObjRef(DataChannel in) throws IOException
  {
    readStd(in);
  }

  private void readStd(DataChannel in) throws IOException
  {
    this.flags = in.readUnsignedInt(null, null);
    this.cPublicRefs = (int)in.readUnsignedInt(null, null);
    this.oxid = in.readAlignedLong(null, null);
    this.oid = in.readAlignedLong(null, null);
    this.ipid = in.readUuid(null, null);
  }

  // an OBJREF_CUSTOM: only the error object is known
  private void readCustom(DataChannel in) throws IOException
  {
    Uuid clsid = in.readUuid(null, null);
    in.readUnsignedInt(null, null);
    in.readUnsignedInt(null, null);
    if (!clsid.equals(InterfaceIds.ERROR_HANDLER_CLSID))
    {
      Log.logError(ErrorMessages.translate(ErrorMessages.CUSTOM_OBJ_REF_RECEIVED_WITH_UNKNOWN_CLSID, clsid));
      return;
    }
    // ErrorObjectData (MS-DCOM 2.2.21.4)
    in.readUnsignedInt(null, null);
    in.readUnsignedInt(null, null);
    in.readUuid(null, null);
    String source = readErrorString(in);
    String description = readErrorString(in);
    readErrorString(in);
    this.error = new AutomationException(DISP_E_EXCEPTION, source, description);
  }

  private static String readErrorString(DataChannel in) throws IOException
  {
    if (in.readUnsignedInt(null, null) == 0L)
      return null;
    in.readUnsignedInt(null, null);
    in.readUnsignedInt(null, null);
    String s = in.readWideChars(null, (int)in.readUnsignedInt(null, null));
    return s.endsWith("\0") ? s.substring(0, s.length() - 1) : s;
  }

  private static void writeErrorString(NdrOutputStream out, String s) throws IOException
  {
    if (s == null)
    {
      out.writeUInt32(0L, null, null);
      return;
    }
    out.writeUInt32(0xFFFFFFFFL, null, null);
    out.writeUInt32(s.length() + 1, null, null);
    out.writeUInt32(0L, null, null);
    out.writeUInt32(s.length() + 1, null, null);
    out.writeWideChars(s + "\0", null);
  }

  /** Writes an OBJREF_STANDARD. */
  static void writeObjRef(NdrOutputStream out, Uuid iid, long flags, int cPublicRefs, long oxid, long oid, Uuid ipid, StringBinding binding)
    throws IOException
  {
    out.writeUInt32(SIGNATURE, null, null);
    out.writeUInt32(OBJREF_STANDARD, null, null);
    out.writeUuid(iid, null);
    out.writeUInt32(flags, null, null);
    out.writeUInt32(cPublicRefs, null, null);
    out.writeHyper(oxid, null, null);
    out.writeHyper(oid, null, null);
    out.writeUuid(ipid, null);
    binding.writeTo(out);
  }

  /**
   * Writes the OBJREF_CUSTOM of an error object, the error information of a
   * failed call. Its caller announces four bytes fewer than it writes, and
   * its reader aligns to 8 after what was announced: the data ends on 4
   * (mod 8) so that the alignment skips those four bytes.
   */
  static void writeErrorCustomObjRef(NdrOutputStream out, AutomationException e) throws IOException
  {
    // aligned as its reader reads it: the data starts on 8 in the OBJREF
    NdrOutputStream data = new NdrOutputStream(true, null);
    data.setAlignmentEnabled(true);
    data.writeUInt32(0L, null, null);
    data.writeUInt32(0L, null, null);
    data.writeUuid(InterfaceIds.NULL_UUID, null);
    writeErrorString(data, e.getSource());
    writeErrorString(data, e.getDescription());
    writeErrorString(data, null);
    byte[] bytes = data.toByteArray();

    out.writeUInt32(SIGNATURE, null, null);
    out.writeUInt32(OBJREF_CUSTOM, null, null);
    out.writeUuid(InterfaceIds.IID_IUNKNOWN, null);
    out.writeUuid(InterfaceIds.ERROR_HANDLER_CLSID, null);
    out.writeUInt32(0L, null, null);
    out.writeUInt32(bytes.length, null, null);
    out.writeBytes(bytes, 0, bytes.length, null);
    int length = 48 + bytes.length;
    out.writeBytes(new byte[4 + (8 - length % 8) % 8], 0, 4 + (8 - length % 8) % 8, null);
  }

  /** Writes the STDOBJREF. */
  void writeTo(NdrOutputStream out) throws IOException
  {
    out.beginTag(8);
    out.writeUInt32(this.flags, null, null);
    out.writeUInt32(this.cPublicRefs, null, null);
    out.writeHyper(this.oxid, null, null);
    out.writeHyper(this.oid, null, null);
    out.writeUuid(this.ipid, null);
  }

  /** Writes the OBJREF for the interface iid as an MInterfacePointer; pointer: with a referent id first. */
  void writeTo(NdrOutputStream out, Uuid iid, boolean pointer) throws IOException
  {
    NdrOutputStream objRef = new NdrOutputStream(true, null);
    writeObjRef(objRef, iid, this.flags, this.cPublicRefs, this.oxid, this.oid, this.ipid, this.binding);
    byte[] bytes = objRef.toByteArray();
    if (pointer)
      out.writeUInt32(out.nextSequence(), null, null);
    out.writeUInt32(bytes.length, null, null);
    out.writeUInt32(bytes.length, null, null);
    out.writeBytes(bytes, 0, bytes.length, null);
  }

  int getCPublicRefs()
  {
    return this.cPublicRefs;
  }

  StringBinding getBindingTable()
  {
    return this.binding;
  }

  /** The error that an error object carries, or null. */
  AutomationException toException()
  {
    return this.error;
  }

  /** The Java object behind the reference when this JVM exported it, else null. */
  Object getLocalObject()
  {
    if (this.oxid != ObjectRegistry.getStartTime())
      return null;
    ComObjectStub stub = ObjectRegistry.getEntry(this.ipid);
    return stub == null ? null : stub.getWrappedObject();
  }

  Object getTarget()
  {
    return getLocalObject();
  }

  /** Completes a bare STDOBJREF: its resolver, exporter and interface; counts its references. */
  void bindExporter(StringBinding resolver, ObjectExporter exporter, Uuid iid)
  {
    this.binding = resolver;
    this.exporter = exporter;
    this.iid = iid;
    exporter.addRef(this.ipid, this.oid, this.cPublicRefs);
  }

  private synchronized ObjectExporter exporter(AuthInfo auth) throws IOException
  {
    if (this.exporter == null)
      bindExporter(this.binding, OxidResolverEntry.getOrCreate(this.binding, auth).getPingSet(this.oxid), this.iid);
    return this.exporter;
  }

  void invoke(Rpc rpc, Uuid iid, AuthInfo auth) throws IOException
  {
    exporter(auth).invokeRemote(this.ipid, rpc, iid, auth);
  }

  /** A reference of its own on the interface iid (null: this one's), as RemAddRef or RemQueryInterface gets it. */
  StdObjRef remarshal(Uuid iid, AuthInfo auth) throws IOException
  {
    Object local = getLocalObject();
    if (local != null)
      return ObjectRegistry.marshal(local, iid, auth);
    ObjectExporter e = exporter(auth);
    StdObjRef ref;
    if (iid == null || iid.equals(this.iid))
    {
      e.remoteAddRef(this.ipid, this.oid, 1, auth);
      ref = new StdObjRef(this.oid, this.oxid, this.binding, this.ipid);
      ref.iid = this.iid;
      ref.cPublicRefs = 1;
      ref.exporter = e;
    }
    else
      ref = e.queryRemoteInterface(this.ipid, iid, auth);
    return ref;
  }

  /** Gives back the references this client holds. */
  synchronized void release(AuthInfo auth)
  {
    if (this.released)
      return;
    this.released = true;
    try
    {
      exporter(auth).remoteRelease(this.ipid, this.oid, this.cPublicRefs, false, auth);
    }
    catch (IOException e)
    {
      Log.logError(ErrorMessages.translate(ErrorMessages.FAILED_TO_RELEASE, this.ipid, e));
    }
  }
}
