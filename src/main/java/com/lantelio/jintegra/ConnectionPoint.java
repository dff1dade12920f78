/*
 * Client-side wrapper around a connection point stub. advise, unadvise and enumerate each build a
 * request object, send it with stub.invoke under the connection-point interface id and the given
 * AuthInfo, and read the reply from that request. advise finds the proxy for the returned object
 * reference, through the native reference or ObjectRegistry depending on Dispatch.isNativeMode,
 * attaches the managed object and returns the cookie. unadvise looks up the proxy first, sends the
 * cookie, then detaches the managed object. Construction runs a one-time class check shared by all
 * instances.
 */
package com.lantelio.jintegra;

import java.io.IOException;

class ConnectionPoint
{
  /**
   * Cleared only after checkLicense returns normally; any exception is swallowed, so the check
   * runs again on the next construction.
   */
  private static boolean needsInit = true;
  void release(AuthInfo ai) throws IOException { stub.release(ai);
  }

  private StdObjRef stub;
  // cached Class lookup
  static Class pduManagerClass;
  /**
   * Synchronized on the class so concurrent constructors do not run the check at the same time.
   */
  protected static synchronized void init4() {
  	if (needsInit)
  		try {
  			PDUManagerImpl.checkLicense(pduManagerClass == null ? pduManagerClass = classForName(decodeString("")) : pduManagerClass);
  			needsInit = false;
  		} catch (Exception ignore) {
  		}
  }

  ConnectionPoint(StdObjRef stub) throws IOException
  {
  	init4();
    this.stub = stub;
  }

  Long advise(Object sink, Object managedObject, AuthInfo ai) throws IOException
  {
    Advise advise = new Advise(sink);

    // The object reference and cookie are read from advise after this call returns.
    stub.invoke(advise, InterfaceIds.IID_ICONNECTION_POINT, ai);

    ObjectProxy proxy = null;

    if (Dispatch.isNativeMode())
      proxy = ((NativeObjRef) advise.getObjRef()).getObjectProxy();
    else
      proxy = ObjectRegistry.getProxy(advise.getObjRef().getTarget());

    // A missing proxy is only logged; the cookie is still returned, without any managed object
    // attached.
    if (proxy == null)
    {
      Log.logError(ErrorMessages.translate(ErrorMessages.CANNOT_FIND_OBJECT_PROXY, advise.getObjRef()));
    }
    else
      // map this cookie to the target proxy
      proxy.setManagedObject(managedObject);

    // return cookie

    return new Long(advise.getCookie());
  }

  void unadvise(Long cookie, Object managedObject, AuthInfo ai) throws IOException
  {
    // The proxy is found from the managed object rather than from the cookie.
    ObjectProxy proxy = null;

    if (Dispatch.isNativeMode())
      proxy = NativeObjectProxy.proxyFor(managedObject);
    else
      proxy = ObjectRegistry.getProxy(managedObject);

    // With no proxy, nothing is sent and the method returns after logging.
    if (proxy == null)
    {
      Log.logError(ErrorMessages.translate(ErrorMessages.ATTEMPT_TO_UNSUBSCRIBE_FROM_UNKNOWN_LISTENER, managedObject));
      return;
    }

    UnAdvise unadvise = new UnAdvise(cookie);

    stub.invoke(unadvise, InterfaceIds.IID_ICONNECTION_POINT, ai);

    //delete the cookie-managedobject association

    proxy.setManagedObject(null);
  }

  ConnectionEnumerator enumerate(AuthInfo ai) throws IOException
  {
    ConnectionPointsEnumRequest cpe = new ConnectionPointsEnumRequest();

    stub.invoke(cpe, InterfaceIds.IID_ICONNECTION_POINT, ai);

    // The enumerator is given the returned object reference and the same AuthInfo.
    return new ConnectionEnumerator(cpe.getObjRef(), ai);
  }

  static Class classForName(String className) {
    try
    {
      return (Class.forName(className));
    }
    catch(ClassNotFoundException ex)
    {
      throw new NoClassDefFoundError(ex.getMessage());
    }
  }
  // XOR-decodes an obfuscated string literal
  private static String decodeString(String x) {
    char[] charArray = x.toCharArray();
    for (int i = 0, n = charArray.length; i < n; i++) {
      charArray[i] = (char) (charArray[i] ^ key1(i));
    }
    return new String(charArray);
  }

  private static int key1(int i) {
    int result;
    switch (i % 5) {
    case 0: result = 38;
            break;
    case 1: result = 88;
            break;
    case 2: result = 71;
            break;
    case 3: result = 26;
            break;
    default: result = 38;
            break;
    }
    return result;
  }

}
