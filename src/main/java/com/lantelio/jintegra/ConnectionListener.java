package com.lantelio.jintegra;

import java.net.InetAddress;

/** Told of each client connection; it may refuse one by returning false. */
public interface ConnectionListener {
  boolean newConnection(InetAddress host, String domain, String user, boolean authenticated);

  void connectionClosed(InetAddress host);
}
