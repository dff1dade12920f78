/*
 * Opens a TCP connection to host:port as a PrivilegedExceptionAction, so it can run under
 * AccessController.doPrivileged. It applies the read timeout and the TCP_NODELAY setting, starts a
 * daemon thread that runs a new PDUManagerImpl over the socket with the given feedable, and
 * returns the socket's output stream for the caller to write PDUs while the thread does the
 * reading.
 */
package com.lantelio.jintegra;

import com.lantelio.spi.PDUFeedable;

import java.io.IOException;
import java.net.InetAddress;
import java.net.Socket;
import java.security.PrivilegedExceptionAction;

class SocketConnector implements PrivilegedExceptionAction {
  private final String host;
  private final int port;
  private final int timeout;
  private final PDUFeedable feedable;
  private final PDUManagerImpl pduManager;
  /**
   * -1 means the socket is not bound to a chosen local port; any other value binds it on the local
   * host address.
   */
  private final int localPort;
  
  SocketConnector(PDUManagerImpl pduManager, int localPort, String host, int port, int timeout, PDUFeedable feedable) {
    this.pduManager = pduManager;
    this.localPort = localPort;
    this.host = host;
    this.port = port;
    this.timeout = timeout;
    this.feedable = feedable;
  }
  
  public Object run() throws IOException{
       Socket aSocket = (localPort == -1) ? new Socket(host, port) :
            new Socket(host, port, InetAddress.getLocalHost(), localPort);
       // Timeout is in milliseconds and applies to blocking reads on the socket; zero means wait
       // indefinitely.
       aSocket.setSoTimeout(timeout);
       aSocket.setTcpNoDelay(PDUManagerImpl.isTcpNoDelay());
       // Prefers the configured main thread group; if creating a thread there is refused by a
       // SecurityException, the thread is made in the default group instead.
       if (ConfigLookup.isMainThreadGroupUsed()) {
        try {
            Thread t = new Thread(WorkerThread.getMainThreadGroup(),
                 new PDUManagerImpl(feedable, aSocket, null), decodeString(""));
            // Daemon status keeps the reader thread from holding the JVM open.
            t.setDaemon(true);
            t.start();
        } catch (SecurityException se) {
             // fall back to the default thread group
             Thread t = new Thread(new PDUManagerImpl(feedable,
                aSocket, null), decodeString("")) ;
             t.setDaemon(true);
             t.start();
        }
       } else {
              Thread t = new Thread(new PDUManagerImpl(feedable,
                 aSocket, null), decodeString("")) ;
              t.setDaemon(true);
              t.start();
       }

        return aSocket.getOutputStream();
  }
  
  
  /**
   * XORs each char with a five-entry key that repeats by index mod 5.
   */
  private static String decodeString(String s) {
    final char K[] = {118,27,82,41,92};
    char[] c = s.toCharArray();
    for(int x=0,z=c.length;x<z;x++) {
      c[x] = (char)(c[x]^K[x%5]);
    }
    return new String(c);
  }
}
