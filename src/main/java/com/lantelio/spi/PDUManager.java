package com.lantelio.spi;

import java.io.IOException;
import java.io.OutputStream;

/** Listens for and opens the sockets that PDUs travel on. */
public interface PDUManager {
  void init(int port);

  String[] getLocalHostNames();

  int getLocalPort();

  void registerConnectionHandler(ConnectionHandler handler);

  OutputStream openConnection(String host, int port, int localPort, int timeout, PDUFeedable feedable)
      throws IOException;
}
