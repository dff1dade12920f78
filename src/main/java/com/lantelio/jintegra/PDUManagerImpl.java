/*
 * Runs a TCP endpoint that exchanges length-prefixed PDUs. Registering a connection handler
 * starts, once per process, a daemon thread that binds a server socket and accepts clients; each
 * accepted socket gets its own daemon thread that reads whole PDUs and passes them to the
 * PDUFeedable the handler returned. The same class serves three roles, chosen by constructor: the
 * public manager, the listener (server socket set) and a per-connection reader (feedable and
 * socket set); run picks its loop by which fields are non-null. Outgoing connections are made by
 * SocketConnector under a privileged action. All settings and the handler are static, so every
 * instance shares them.
 */
package com.lantelio.jintegra;

import com.dorrotor.license.Container;
import com.dorrotor.license.LicenseException;
import com.lantelio.spi.ConnectionHandler;
import com.lantelio.spi.PDUFeedable;
import com.lantelio.spi.PDUManager;

import java.io.ByteArrayInputStream;
import java.io.DataInputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.net.BindException;
import java.net.InetAddress;
import java.net.ServerSocket;
import java.net.Socket;
import java.net.UnknownHostException;
import java.security.AccessController;
import java.security.PrivilegedActionException;

public class PDUManagerImpl implements PDUManager, Runnable, D5F73474_B4DE_4f02_BDEB_ADAB1ABB5A7D {

   /**
    * Starting size of each reader's receive buffer; a larger PDU replaces it with a bigger array
    * that is kept for later PDUs.
    */
   private static final int BUFFER_SIZE = 5840;
   private static ConnectionHandler handler;
   private static int counter = 0;
   private static String[] localHostNames;
   /**
    * Starting port for the bind search; init can replace it before listening starts, and the
    * search moves it up to the port actually bound.
    */
   private static int port = ConfigLookup.resolvePort(-1);
   private static int soTimeout = 0;
   private ServerSocket serverSocket;
   private PDUFeedable feedable;
   private Socket socket;
   private static boolean tcpNoDelay = ConfigLookup.isTcpNoDelay();
   private static boolean licensed = false;
   private static boolean initialized = false;


   public PDUManagerImpl() {}

   private PDUManagerImpl(ServerSocket serverSocket) {
      this.serverSocket = serverSocket;
   }

   private PDUManagerImpl(PDUFeedable feedable, Socket socket) {
      this.feedable = feedable;
      this.socket = socket;
   }

   /**
    * Accepts only classes whose name has the expected prefix, then marks the process as licensed
    * and passes the same class on to ObjectRegistry and NativeObjectProxy.
    */
   protected static synchronized void checkLicense(Class licensedClass) {
      if(!licensedClass.getName().startsWith(decodeString(""))) {
         throw new LicenseException(decodeString(""));
      }
      licensed = true;
      ObjectRegistry.checkLicense(licensedClass);
      NativeObjectProxy.checkLicense(licensedClass);
   }

   /**
    * The handler is stored before listening starts because the listener thread reads it for every
    * accepted client; a later call swaps the handler for subsequent connections without starting a
    * second listener.
    */
   public void registerConnectionHandler(ConnectionHandler handler) {
      PDUManagerImpl.handler = handler;
      startListening();
   }

   /**
    * Synchronized with the initialized flag so only the first call does any work; the flag is set
    * before binding, so a failed bind is not retried by later calls.
    */
   static synchronized void startListening() {
      if(initialized) {
         return;
      }
      if(Container.getValue(decodeString("")) == null && !licensed) {
         throw new LicenseException(decodeString(""));
      }
      initialized = true;
      // Only a configured host leads to binding on that specific address
      boolean bindToHost = false;

      try {
         // A configured host name wins; otherwise every address of the local host is listed, and
         // the socket binds on all interfaces. If resolution throws, the names stay null and
         // binding still proceeds without a specific address.
         String configuredHost = ConfigLookup.getLocalHostName();
         if(configuredHost != null) {
            localHostNames = new String[]{configuredHost};
         }

         soTimeout = ConfigLookup.getSocketTimeout();
         if(localHostNames == null) {
            InetAddress[] addresses = InetAddress.getAllByName(InetAddress.getLocalHost().getHostName());
            if(addresses == null) {
               Log.logError(ErrorMessages.CANNOT_GET_LOCAL_HOST);
               throw new UnknownHostException(decodeString(""));
            }

            localHostNames = new String[addresses.length];
            for(int index = 0; index < addresses.length; index++) {
               localHostNames[index] = addresses[index].getHostAddress();
            }
         } else {
            bindToHost = true;
         }
      } catch (Throwable e) {
         Log.logError(ErrorMessages.translate(ErrorMessages.CANNOT_GET_LOCAL_HOST_ADDRESSES, e));
      }

      ServerSocket listener = null;

      // Try successive ports until one can be bound
      while(port < 65536) {
         try {
            if(bindToHost) {
               listener = new ServerSocket(port, 50, InetAddress.getByName(localHostNames[0]));
            } else {
               listener = new ServerSocket(port);
            }
            break;
         } catch (IOException e) {
            port++;
         } catch (SecurityException e) {
            Log.logError(ErrorMessages.translate(ErrorMessages.SECURITY_EXCEPTION_WHILE_TRYING_TO_LISTEN_ON_A_PORT, decodeString(""), ""));
            break;
         }
      }

      if(listener == null) {
         Log.logError(ErrorMessages.translate(ErrorMessages.UNABLE_TO_RECEIVE_CALLS, decodeString(""), ""));
         return;
      }

      // Threads go into the main thread group when configured; if that group may not be used, the
      // thread is created in the default group instead.
      if(ConfigLookup.isMainThreadGroupUsed()) {
         try {
            Thread thread = new Thread(WorkerThread.getMainThreadGroup(), new PDUManagerImpl(listener), decodeString(""));
            thread.setDaemon(true);
            thread.start();
            return;
         } catch (SecurityException e) {
            // fall back to a thread in the default group
         }
      }

      Thread thread = new Thread(new PDUManagerImpl(listener), decodeString(""));
      thread.setDaemon(true);
      thread.start();
   }

   public String[] getLocalHostNames() {
      return localHostNames;
   }

   public int getLocalPort() {
      return port;
   }

   public void run() {
      // The header object supplies getValue(21), which this method uses as the fixed number of
      // header bytes read before the length is known.
      IRpcCommonHeader header = (IRpcCommonHeader)InternalInstanciator.getObj(this);

      try {
         if(this.serverSocket != null) {
            while(this.serverSocket != null) {
               Socket client = this.serverSocket.accept();
               PDUFeedable connection;
               try {
                  // Timeout and TCP_NODELAY are applied before the handler sees the socket; a
                  // timeout of 0 means reads block indefinitely.
                  client.setSoTimeout(soTimeout);
                  client.setTcpNoDelay(tcpNoDelay);
                  connection = handler.newConnection(client.getOutputStream(), client.getInetAddress(), client.getPort());
               } catch (IOException e) {
                  // a client that fails during setup is dropped; the listener goes on
                  client.close();
                  continue;
               }
               if(ConfigLookup.isMainThreadGroupUsed()) {
                  try {
                     Thread thread = new Thread(WorkerThread.getMainThreadGroup(), new PDUManagerImpl(connection, client), decodeString(""));
                     thread.setDaemon(true);
                     thread.start();
                     continue;
                  } catch (SecurityException e) {
                     // fall back to a thread in the default group
                  }
               }

               Thread thread = new Thread(new PDUManagerImpl(connection, client), decodeString(""));
               thread.setDaemon(true);
               thread.start();
            }
            return;
         }

         if(this.feedable != null && this.socket != null) {
            InputStream inputStream = this.socket.getInputStream();
            DataInputStream stream = new DataInputStream(inputStream);
            byte[] buffer = new byte[BUFFER_SIZE];

            while(true) {
               // Reading the header first lets the length field, in the byte order the header
               // itself indicates, say how many bytes make up the full PDU.
               stream.readFully(buffer, 0, header.getValue(21));
               int length = PduHeader.readLength(buffer, PduHeader.isLittleEndian(buffer));
               if(length < header.getValue(21)) {
                  throw new IOException("PDU length " + length + " is shorter than the PDU header");
               }
               // For example, a PDU of 8000 bytes exceeds the 5840-byte buffer, so a new 8000-byte
               // array is made and the header bytes already read are copied into it.
               if(length > buffer.length) {
                  byte[] previous = buffer;
                  buffer = new byte[length];
                  System.arraycopy(previous, 0, buffer, 0, header.getValue(21));
               }

               stream.readFully(buffer, header.getValue(21), length - header.getValue(21));
               // Each PDU is handed over as a stream over the current buffer, which is overwritten
               // by the next read.
               this.feedable.newPDU(new ByteArrayInputStream(buffer, 0, length));
            }
         }
      } catch (IOException e) {
         // Any read failure, including end of stream or a socket timeout, ends this reader: the
         // socket is closed and the feedable is told the connection ended.
         try {
            if(this.socket != null) {
               this.socket.close();
            }
         } catch (Throwable ignored) {
         }

         if(this.feedable != null) {
            this.feedable.connectionClosed();
         }
      }
   }

   /**
    * A value of -1 keeps the configured port; only calls made before listening starts affect the
    * port that is bound.
    */
   public void init(int port) {
      if(port != -1) {
         PDUManagerImpl.port = port;
      }
   }

   public OutputStream openConnection(String host, int port, int localPort, int timeout, PDUFeedable feedable) throws BindException, IOException {
      try {
         // Exceptions thrown inside the privileged action arrive wrapped, so the cause is rethrown
         // here as the IOException callers expect.
         return (OutputStream)AccessController.doPrivileged(new SocketConnector(this, localPort, host, port, timeout, feedable));
      } catch (PrivilegedActionException e) {
         throw (IOException)e.getException();
      }
   }

   static boolean isTcpNoDelay() {
      return tcpNoDelay;
   }

   /**
    * Delegates to the per-connection constructor, so an instance built here runs the PDU reading
    * loop when started as a thread.
    */
   PDUManagerImpl(PDUFeedable pduFeedable, Socket socket, SocketConnector connector) {
      this(pduFeedable, socket);
   }

   /**
    * XORs each character with one of five fixed keys chosen by position modulo 5; applying it
    * twice returns the input.
    */
   private static String decodeString(String encoded) {
      char[] chars = encoded.toCharArray();
      int length = chars.length;
      for(int index = 0; index < length; index++) {
         int key;
         switch(index % 5) {
         case 0:
            key = 114;
            break;
         case 1:
            key = 42;
            break;
         case 2:
            key = 79;
            break;
         case 3:
            key = 68;
            break;
         default:
            key = 9;
            break;
         }

         chars[index] = (char)(chars[index] ^ key);
      }

      return new String(chars);
   }
}
