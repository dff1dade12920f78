/*
 * Keeps a pool of client associations, one list per binding, and hands out an idle one whose
 * authentication matches; otherwise it opens a socket through the PDU manager. The first interface
 * bound on an association sends BIND, followed by AUTH3 unless the authentication is NullAuth.
 * Later interfaces send ALTER_CONTEXT, and each interface is recorded with its presentation
 * context id. The reader thread pushes every incoming PDU into newPDU, which groups fragments by
 * call id and wakes the threads blocked in receiveFragments once a last fragment arrives.
 * connectionClosed wakes those waiters, which then fail, and drops the association from the pool.
 */
package com.lantelio.jintegra;

import com.lantelio.spi.PDUFeedable;
import com.lantelio.spi.PDUManager;

import java.io.ByteArrayInputStream;
import java.io.DataInputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.InterruptedIOException;
import java.io.OutputStream;
import java.util.Hashtable;
import java.util.Vector;

/**
 * A client association: one socket to a server, the interfaces bound on it
 * (their presentation context ids) and the PDUs that arrive for its calls.
 * Idle connections are pooled per binding and authentication.
 */
final class Connection implements PDUFeedable {
  /** the endpoint mapper's port, for a binding that names none */
  private static final int EPM_PORT = 135;
  /**
   * Maps each binding to a Vector of its connections; every lookup and change of the map is done
   * while synchronized on the map itself.
   */
  private static Hashtable pool = new Hashtable();

  /**
   * Set under the pool lock in get; release clears it without taking that lock.
   */
  boolean inUse;
  private StringBinding binding;
  private AuthInfo authInfo;
  private AuthFactory auth;
  private OutputStream out;
  private boolean closed;
  /**
   * Pre-incremented by nextCallId, so the first call id handed out is 1.
   */
  private long callId;
  private long assocGroup;
  /**
   * Replaced by the bind ack's allocHint once the first interface is bound.
   */
  private int maxFragmentSize = 5840;
  /**
   * Interface id to Integer context id, numbered 0, 1, 2 in bind order.
   */
  private Hashtable contexts = new Hashtable();
  /**
   * Call id to the Vector of fragments received so far; completed holds the call ids whose last
   * fragment has arrived, and discarded holds the call ids whose PDUs are dropped.
   */
  private Hashtable responses = new Hashtable();
  private Hashtable completed = new Hashtable();
  private Hashtable discarded = new Hashtable();

  Connection(StringBinding binding, AuthInfo authInfo) {
    this.binding = binding;
    this.authInfo = authInfo;
    this.auth = AuthFactory.forInfo(authInfo);
  }

  /** An idle connection to the binding with that authentication, else a new one; it is in use until released. */
  static Connection get(StringBinding binding, Uuid iid, AuthInfo ai) throws IOException {
    Connection c = null;
    Vector connections;
    synchronized (pool) {
      connections = (Vector) pool.get(binding);
      if (connections == null) {
        pool.put(binding, connections = new Vector());
      }
      // The first idle match is taken, and a later match replaces it only if it already has iid
      // bound: with idle A, B (iid bound) and C, the result is B.
      for (int i = 0; i < connections.size(); i++) {
        Connection candidate = (Connection) connections.elementAt(i);
        if (!candidate.inUse && !candidate.closed
            && (ai == null ? candidate.authInfo == null : ai.equals(candidate.authInfo))
            && (c == null || candidate.contexts.containsKey(iid))) {
          c = candidate;
        }
      }
      if (c != null) {
        c.inUse = true;
      }
    }
    // The socket is opened outside the pool lock. The new connection is marked in use before it is
    // listed, so get cannot hand it to another caller.
    if (c == null) {
      c = new Connection(binding, ai);
      int port;
      try {
        port = binding.getPort();
      } catch (RuntimeException noPort) {
        port = EPM_PORT;
      }
      PDUManager manager = new PDUManagerImpl();
      // c is the PDUFeedable that receives newPDU and connectionClosed from the reader.
      c.out = manager.openConnection(binding.getHostName(), port, -1, ConfigLookup.getSocketTimeout(), c);
      c.inUse = true;
      connections.addElement(c);
    }
    AuthFactory.setCurrent(c.auth);
    return c;
  }

  static void release(Connection c) {
    c.inUse = false;
  }

  /** Points a binding that a server returned at the host that the client reached the server on. */
  static void adjustBinding(StringBinding returned, StringBinding reached) {
    String host = reached.getHostName();
    // Leaves the binding unchanged when either host is unknown or both hosts are equal.
    if (host == null || returned.getHostName() == null || host.equals(returned.getHostName())) {
      return;
    }
    returned.setPort(returned.getPort());
    returned.addString(StringBinding.TYPE_HOST, host);
  }

  /** Binds the interface on this association: BIND (and AUTH3) first, ALTER_CONTEXT after. */
  synchronized void bindInterface(Uuid iid) throws IOException {
    if (contexts.containsKey(iid)) {
      return;
    }
    IRpcCommonHeader h = (IRpcCommonHeader) InternalInstanciator.getObj(this);
    // Read before any context is recorded, so only the first interface on the association takes
    // the BIND path.
    boolean first = contexts.isEmpty();
    int index = getContextIndex(iid);
    long id = nextCallId();
    RpcBindPacket bind = first ? new RpcBindPacket(iid, 0, this, auth) : new AlterContextPacket(iid, 0, this);
    NdrOutputStream bindStream = newOutStream();
    bind.write(bindStream);
    byte[] pdu = bindStream.toByteArray();
    // Lengths go into the header only after serialization, when the total size is known.
    PduHeader.writeLengths(pdu, pdu.length, bind.getAuthLength(), true);
    send(pdu);

    // Blocks until every fragment of the bind reply is in; only the first fragment is parsed.
    DataChannel in = newReader((byte[]) receiveFragments(new Long(id)).firstElement());
    PduHeader header = new PduHeader(in);
    if (first) {
      // A reply of any other frame type fails the bind with an IOException that names the type
      // received.
      if (header.getFrameType() != h.getValue(4)) {
        throw new IOException(ErrorMessages.translate(ErrorMessages.EXPECTED_BIND_ACK_BUT_GOT, Integer.toString(header.getFrameType())));
      }
      RpcAuthPdu ack = new RpcAuthPdu(in, header, auth);
      maxFragmentSize = ack.allocHint;
      assocGroup = ack.getCookie();
      // AUTH3 gets no reply, so nothing is awaited after sending it.
      if (!(auth instanceof NullAuth)) {
        ResponsePdu auth3 = new ResponsePdu(auth, getContextHandle());
        NdrOutputStream authStream = newOutStream();
        auth3.writeTo(authStream);
        pdu = authStream.toByteArray();
        PduHeader.writeLengths(pdu, pdu.length, auth3.getBodyLength(), true);
        send(pdu);
      }
    } else {
      if (header.getFrameType() != h.getValue(7)) {
        throw new IOException(ErrorMessages.translate(ErrorMessages.EXPECTED_ALTER_CONTEXT_RESP_BUT_GOT, Integer.toString(header.getFrameType())));
      }
      new RpcAuthVerifierPdu(in, header);
    }
    // Recorded only after a successful reply: if the bind fails, the iid stays unbound and a retry
    // reuses the same index.
    contexts.put(iid, new Integer(index));
  }

  void setInterfaceId(Uuid iid) throws IOException {
    bindInterface(iid);
  }

  NdrOutputStream newOutStream() {
    return new NdrOutputStream(true, null);
  }

  DataChannel newReader(byte[] pdu) {
    return newReaderWithByteOrder(pdu, PduHeader.isLittleEndian(pdu));
  }

  DataChannel newReaderWithByteOrder(byte[] data, boolean littleEndian) {
    return new DataChannel(littleEndian, new ByteArrayInputStream(data), null);
  }

  int getMaxFragmentSize() {
    return maxFragmentSize;
  }

  AuthFactory getAuth() {
    return auth;
  }

  int getAuthLevel() {
    return auth.authenticationLevel();
  }

  /** The auth context id of the association's auth verifiers. */
  long getContextHandle() {
    return getAuthLevel();
  }

  long getAssocGroup() {
    return assocGroup;
  }

  synchronized long nextCallId() {
    return ++callId;
  }

  synchronized long getCallId() {
    return callId;
  }

  /** The presentation context id of the interface, or the one it gets when bound. */
  int getContextIndex(Uuid iid) {
    Integer index = (Integer) contexts.get(iid);
    // For an unbound iid this returns contexts.size(), the index that bindInterface will assign
    // it.
    return index == null ? contexts.size() : index.intValue();
  }

  int getContextId(Uuid iid) {
    Integer index = (Integer) contexts.get(iid);
    if (index == null) {
      throw new RuntimeException(ErrorMessages.translate(ErrorMessages.CANNOT_FIND_CONTEXT_FOR_IID, iid));
    }
    return index.intValue();
  }

  void send(byte[] pdu) throws IOException {
    // Locking the stream stops PDUs from concurrent calls from interleaving on the socket.
    synchronized (out) {
      out.write(pdu);
      out.flush();
    }
  }

  /** The call's PDUs, up to the one flagged last fragment. */
  synchronized Vector receiveFragments(Long id) throws IOException {
    try {
      // Waits for the last fragment or for the connection to close, whichever comes first.
      while (!completed.containsKey(id) && !closed) {
        wait();
      }
    } catch (InterruptedException e) {
      throw new InterruptedIOException();
    }
    // The call was not completed, so the connection closed: any partial fragments are dropped and
    // the call fails.
    if (completed.remove(id) == null) {
      responses.remove(id);
      throw new IOException(ErrorMessages.DCOM_TO_REMOTE_OBJ_DISCONNECTED_IN_WAIT_FOR_RESPONSE);
    }
    return (Vector) responses.remove(id);
  }

  /** The call expects no response: whatever arrives for it is dropped. */
  synchronized void completeCall(Long id) {
    // If the reply is already complete it is simply removed; otherwise the id is marked so that
    // newPDU drops its fragments.
    if (completed.remove(id) == null) {
      discarded.put(id, id);
    }
    responses.remove(id);
  }

  public void newPDU(InputStream in) throws IOException {
    // the reader reuses its buffer: keep a copy
    byte[] pdu = new byte[in.available()];
    new DataInputStream(in).readFully(pdu);
    Long id = new Long(PduHeader.readCallId(pdu, PduHeader.isLittleEndian(pdu)));
    boolean last = PduHeader.isLastFragment(pdu);
    synchronized (this) {
      // A discarded call keeps its mark until its last fragment arrives, so every fragment of it
      // is dropped.
      if (discarded.containsKey(id)) {
        if (last) {
          discarded.remove(id);
        }
        return;
      }
      Vector fragments = (Vector) responses.get(id);
      if (fragments == null) {
        responses.put(id, fragments = new Vector());
      }
      fragments.addElement(pdu);
      if (last) {
        completed.put(id, id);
        notifyAll();
      }
    }
  }

  public void connectionClosed() {
    synchronized (this) {
      // Setting the flag and notifying under this lock wakes every receiveFragments waiter, and
      // each of them then throws.
      closed = true;
      notifyAll();
    }
    // Unlisting the connection keeps get from handing it out again.
    synchronized (pool) {
      Vector connections = (Vector) pool.get(binding);
      if (connections != null) {
        connections.removeElement(this);
      }
    }
  }
}
