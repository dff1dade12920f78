/*
 * Sets up the connection-handling side of the transport once. initialize looks up a PDU manager
 * through Manager.get, starts it on a port, registers an instance of this class as its handler,
 * records the local host names and port the manager reports, and builds one string binding per
 * host. newConnection then creates a PduConnectionHandler from the recorded hosts and port. The
 * static setters can overwrite those values, and the getters return the stored array references.
 */
package com.lantelio.jintegra;

import com.lantelio.spi.ConnectionHandler;
import com.lantelio.spi.Manager;
import com.lantelio.spi.PDUFeedable;
import com.lantelio.spi.PDUManager;

import java.io.OutputStream;
import java.net.InetAddress;

class ConnectionHandlerImpl implements ConnectionHandler {


  private static String[] stringBindings;
  private static String[] localHosts;
  private static int localPort;

  static boolean initialized = false;
  // cached Class lookups
  static Class managerClass,handlerClass;

  public static void setLocalHosts(String[] hosts) {
    localHosts = hosts;
  }

  public static void setLocalPort(int port) {
    localPort = port;
  }

  public static String[] getLocalHosts() {
    return localHosts;
  }

  public static int getLocalPort() {
    return localPort;
  }

  public static String[] getStringBindings() {
    return stringBindings;
  }

  public PDUFeedable newConnection(OutputStream os, InetAddress host, int port)
   {
    return new PduConnectionHandler(os, localHosts, localPort, host, port);
  }

  /**
   * Only the first call does any work; later calls return at once, even with a different port. The
   * flag is set before the lookup, so if the RuntimeException below is thrown, later calls still
   * return without retrying.
   */
  static synchronized void initialize(int port) {
    if (initialized) return;
    initialized = true;

    // Each Class is looked up only while its cached field is null and is stored by the assignment
    // inside the conditional.
    PDUManager requestor = (PDUManager) Manager.get(managerClass == null
      ? managerClass = classForName(decodeString("")) : managerClass, handlerClass == null
      ? handlerClass = classForName(decodeString("")): handlerClass);
    if (requestor == null) {
    	throw new RuntimeException(ErrorMessages.NO_SPI_DES);
    }


    requestor.init(port);
    requestor.registerConnectionHandler(new ConnectionHandlerImpl());

    // The manager's reported values replace anything set earlier through setLocalHosts or
    // setLocalPort.
    ConnectionHandlerImpl.localHosts = requestor.getLocalHostNames();
    ConnectionHandlerImpl.localPort = requestor.getLocalPort();

    stringBindings = new String[localHosts.length];
    // one string binding per local host

    for (int i = 0; i < localHosts.length; i++) {
      // Bindings keep the host order, so a two-host list gives two bindings, each ending with the
      // same port.
      stringBindings[i] = localHosts[i] + "" + localPort + "";
    }
    // Runs last, once the handler is registered and the hosts, port and bindings are set.
    StartupHook.run();
  }

  /**
   * Turns the checked ClassNotFoundException into an unchecked NoClassDefFoundError with the same
   * message, so it can be called inside a conditional expression.
   */
  static Class classForName(String className) {
    Class result;
	try
    {
      result = Class.forName(className);
    }
    catch(ClassNotFoundException ex)
    {
      throw new NoClassDefFoundError(ex.getMessage());
    }
    return result;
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
      case 0: result = 82;
              break;
      case 1: result = 11;
              break;
      case 2: result = 75;
              break;
      case 3: result = 122;
              break;
      default: result = 87;
              break;
      }
      return result;
    }

}
