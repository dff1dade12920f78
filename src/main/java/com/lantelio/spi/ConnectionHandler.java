package com.lantelio.spi;

import java.io.OutputStream;
import java.net.InetAddress;

/** Accepts the connections that a {@link PDUManager} receives. */
public interface ConnectionHandler {
  PDUFeedable newConnection(OutputStream out, InetAddress host, int port);
}
