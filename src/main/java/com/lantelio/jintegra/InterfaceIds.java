/*
 * Holds a fixed set of Uuid constants and two shared registries that are filled once when the
 * class loads: a Hashtable mapping some of those Uuids to display names, and a Vector of Uuids
 * reported as unsupported. Each string given to a Uuid constructor or a registry passes through
 * decodeString first. Callers turn a Uuid into readable text with nameOf or nameOfString, which
 * fall back to the Uuid's own toString, and test membership with isUnsupported. Both registries
 * are public and mutable.
 */
package com.lantelio.jintegra;

import java.util.Hashtable;
import java.util.Vector;

class InterfaceIds
{
  /**
   * Two minutes: 2 * 60 * 1000 = 120000 ms, multiplied in int and then widened to long.
   */
  public static final long PONG_SLEEP_INTERVAL_MILLIS = 2 * 60 * 1000;
  public static final int ORPHAN_TIMEOUT_MINUTES = 6;
  /**
   * 6 * 60 * 1000 = 360000 ms, evaluated in int before widening, so the minute count must stay at
   * or below 35791 to avoid int overflow.
   */
  public static final long ORPHAN_TIMEOUT_MILLIS = ORPHAN_TIMEOUT_MINUTES * 60 *
      1000;

  public static final Uuid IID_IDISPATCH = new Uuid(decodeString(
      ""));
  public static final Uuid IID_IDISPATCH_EX = new Uuid(decodeString(
      ""));
  public static final Uuid IID_IUNKNOWN = new Uuid(decodeString(
      ""));
  public static final Uuid ERROR_HANDLER_CLSID = new Uuid(decodeString(
      ""));
  public static final Uuid RECORD_HANDLER_CLSID = new Uuid(decodeString(
      ""));
  public static final Uuid RECORD_HANDLER_CLSID2 = new Uuid(decodeString(
      ""));
  public static final Uuid NULL_UUID = new Uuid(decodeString(
      ""));
  public static final Uuid ERR_UUID1 = new Uuid(decodeString(
      ""));
  public static final Uuid ERR_UUID2 = new Uuid(decodeString(
      ""));
  public static final Uuid ERR_UUID3 = new Uuid(decodeString(
      ""));
  public static final Uuid IID_IREM_UNKNOWN = new Uuid(decodeString(
      ""));
  public static final Uuid IID_ISUPPORT_ERROR_INFO = new Uuid(decodeString(
      ""));
  public static final Uuid IID_IPROVIDE_CLASS_INFO = new Uuid(decodeString(
      ""));
  public static final Uuid IID_ICONNECTION_POINT_CONTAINER = new Uuid(
      decodeString(""));
  public static final Uuid IID_ICONNECTION_POINT = new Uuid(decodeString(
      ""));
  public static final Uuid IID_IENUM_CONNECTIONS = new Uuid(decodeString(
      ""));
  public static final Uuid IID_ITYPE_INFO = new Uuid(decodeString(
      ""));
  public static final Uuid IID_ISOMETHING = new Uuid(decodeString(
      ""));
  public static final Uuid IID_VB_COLLECTION = new Uuid(decodeString(
      ""));
  public static final Uuid IID_IENUM_VARIANT = new Uuid(decodeString(
      ""));
  public static final Uuid IID_IOXID_RESOLVER = new Uuid(decodeString(
      ""));
  public static final Uuid IID_IREMOTE_ACTIVATION = new Uuid(decodeString(
      ""));
  public static final Uuid ACTIVATOR_IPID = new Uuid(decodeString(
      ""));
  public static final Uuid IID_IOBJECT_CONTEXT = new Uuid(decodeString(
      ""));
  public static final Uuid IID_IGET_CONTEXT_PROPERTIES = new Uuid(decodeString(
      ""));
  public static final Uuid IID_IENUM_NAMES = new Uuid(decodeString(
      ""));
  public static final Uuid IID_ISECURITY_PROPERTY = new Uuid(decodeString(
      ""));
  public static final Uuid IID_IOBJECT_CONTROL = new Uuid(decodeString(
      ""));
  public static final Uuid IID_IOBJECT_CONTEXT_ACTIVITY = new Uuid(decodeString(
      ""));
  public static final Uuid IID_IMTS_EVENTS = new Uuid(decodeString(
      ""));
  public static final Uuid IID_IMTS_EVENT_INFO = new Uuid(decodeString(
      ""));
  public static final Uuid IID_IEVENT_MONIKER = new Uuid(decodeString(
      ""));
  public static final Uuid IID_IMTS_LOCATER = new Uuid(decodeString(
      ""));
  public static final Uuid IID_IPERSIST_PROPERTY_BAG = new Uuid(decodeString(
      ""));
  public static final Uuid IID_IPERSIST_STREAM_INIT = new Uuid(decodeString(
      ""));

  /**
   * Keyed by Uuid, so lookups rely on Uuid's equals and hashCode; these declarations must stay
   * above the static block, because static initializers run in textual order and the block would
   * otherwise see null.
   */
  public static Hashtable uuidsToNames = new Hashtable();
  public static Vector iidsWeDontSupport = new Vector();

  static String nameOfString(String str)
  {
    // Parses the text into a Uuid, so the lookup uses the same key type as the table.
    return nameOf(new Uuid(str));
  }

  static String nameOf(Uuid iid)
  {
    Object obj = uuidsToNames.get(iid);
    // An unmapped Uuid yields its own toString, so the result is not null for a non-null iid; a
    // null iid makes Hashtable.get throw NullPointerException.
    return (obj == null) ? iid.toString() : obj.toString();
  }

  static boolean isUnsupported(Uuid iid)
  {
    // Vector.contains compares with equals, so any Uuid equal to a listed one also counts as
    // unsupported.
    return iidsWeDontSupport.contains(iid);
  }

  private static String decodeString(String a)
  {
    char[] b = a.toCharArray();
    for (int i = 0, ii = b.length; i < ii; i++)
    {
      // Each char is XORed with one of five keys picked by its index modulo 5; for example, index
      // 7 gives 7 % 5 = 2 and key 21. The length is kept, and applying the method twice returns
      // the input.
      b[i] ^= (i % 5 == 0) ? 23 : (i % 5 == 1) ? 26 : (i % 5 == 2) ? 21 :
          (i % 5 == 3) ? 97 : 52;
    }
    return new String(b);
  }

  static
  {

    uuidsToNames.put(IID_IDISPATCH, decodeString(""));
    uuidsToNames.put(IID_IDISPATCH_EX, decodeString(""));
    uuidsToNames.put(IID_IUNKNOWN, decodeString(""));
    uuidsToNames.put(IID_ISUPPORT_ERROR_INFO, decodeString(
        ""));
    uuidsToNames.put(IID_IPROVIDE_CLASS_INFO, decodeString(""));

    uuidsToNames.put(IID_ICONNECTION_POINT_CONTAINER,
                     decodeString(""));
    uuidsToNames.put(IID_ICONNECTION_POINT, decodeString(""));
    uuidsToNames.put(IID_IENUM_CONNECTIONS,
                     decodeString(""));

    uuidsToNames.put(IID_IENUM_CONNECTIONS, decodeString(""));
    uuidsToNames.put(IID_ITYPE_INFO, decodeString(""));

    uuidsToNames.put(IID_VB_COLLECTION, decodeString(""));
    uuidsToNames.put(IID_IENUM_VARIANT,
                     decodeString(""));
    uuidsToNames.put(IID_IOBJECT_CONTEXT, decodeString(""));
    uuidsToNames.put(IID_IGET_CONTEXT_PROPERTIES,
                     decodeString(""));
    uuidsToNames.put(IID_IENUM_NAMES, decodeString(""));
    uuidsToNames.put(IID_ISECURITY_PROPERTY,
                     decodeString(""));
    uuidsToNames.put(IID_IOBJECT_CONTROL, decodeString(""));
    uuidsToNames.put(IID_IOBJECT_CONTEXT_ACTIVITY,
                     decodeString(""));
    uuidsToNames.put(IID_IMTS_EVENTS, decodeString(""));
    uuidsToNames.put(IID_IMTS_EVENT_INFO,
                     decodeString(""));
    uuidsToNames.put(IID_IEVENT_MONIKER,
                     decodeString(""));
    uuidsToNames.put(IID_IMTS_LOCATER, decodeString(""));
    uuidsToNames.put(IID_IPERSIST_PROPERTY_BAG,
                     decodeString(""));
    uuidsToNames.put(IID_IPERSIST_STREAM_INIT,
                     decodeString(""));

    // Only these four Uuids make isUnsupported return true; each also has a name entry above, so
    // nameOf still gives readable text for them.
    iidsWeDontSupport.addElement(IID_IPERSIST_PROPERTY_BAG);
    iidsWeDontSupport.addElement(IID_IPERSIST_STREAM_INIT);
    iidsWeDontSupport.addElement(IID_IDISPATCH_EX);
    iidsWeDontSupport.addElement(IID_IPROVIDE_CLASS_INFO);
  }
}
