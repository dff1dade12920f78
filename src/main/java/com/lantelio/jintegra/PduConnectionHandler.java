/*
 * Serves one inbound connection-oriented RPC connection. newPDU is fed one PDU at a time; it reads
 * a fixed-size header prefix to learn the length, reads the rest, then dispatches on the
 * packet-type byte to bind, alter-context, credential or request handling. Bind and alter-context
 * replies are written straight to the output stream, and the bind also records the fragment size
 * that writeFragments later splits responses by. Request fragments are reassembled per call id
 * before handleRequestPdu parses the request header and hands the call to OxidResolver. A bind
 * must be handled before credentials or requests, since both paths read currentRequest.
 */
package com.lantelio.jintegra;

import com.lantelio.spi.CallerCredentials;
import com.lantelio.spi.PDUFeedable;

import java.io.ByteArrayInputStream;
import java.io.ByteArrayOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.io.PrintStream;
import java.net.InetAddress;
import java.util.Enumeration;
import java.util.Hashtable;
import java.util.Vector;

class PduConnectionHandler implements PDUFeedable, D5F73474_B4DE_4f02_BDEB_ADAB1ABB5A7D {
  private String[] endpointNames;
  private InetAddress remoteAddress;
  private int remotePort;
  private OutputStream out;
  /**
   * Post-incremented once per bind reply, so the first reply uses call id 1.
   */
  private int nextCallId = 1;
  /**
   * Taken from the bind's max-receive value; stays zero until a bind is handled, and
   * writeFragments subtracts 24 header bytes from it.
   */
  private int maxFragmentSize;
  private int connectionId;
  private Uuid activityUuid;
  /**
   * Replaced on each bind; handleCredentials and the request path dereference it and read its NTLM
   * context.
   */
  private RpcAuthPdu currentRequest;
  /**
   * Static, so listeners are shared by every connection in the JVM; Vector synchronizes the add
   * and remove calls.
   */
  private static Vector connectionListeners = new Vector();
  /**
   * Makes listeners hear of the opening at most once, at the first request that carries no object
   * UUID.
   */
  private boolean connectionNotified = false;
  private CallerCredentials callerCredentials;
  private PrintStream logStream;
  /**
   * Maps a Long call id to the buffer collecting that call's fragments; an entry exists only
   * between a call's first and last fragment.
   */
  private Hashtable fragmentBuffers = new Hashtable();
  private String logPrefix = decodeString("");
  private int pduCount;
  
  PduConnectionHandler(OutputStream out, String[] endpointNames, int connectionId, 
        InetAddress remoteAddress, int remotePort) {
    this.endpointNames = endpointNames;
    this.connectionId = connectionId;
    this.out = out;
    this.remoteAddress = remoteAddress;
    this.remotePort = remotePort;
  }
  
  /**
   * The fragment size is recorded before the reply is sent, and the bind's syntax id becomes the
   * activity UUID after it.
   */
  private final void handleBindPdu(DataChannel in) throws IOException {
    RpcBindPacket bindPacket = new RpcBindPacket(in);
    maxFragmentSize = bindPacket.getMaxRecv();
    sendPdu(bindPacket);
    activityUuid = bindPacket.getSyntaxId();
  }
  
  /**
   * The PDU is serialized first and its fragment and auth lengths are then patched into the
   * finished bytes, because the total length is only known after serialization.
   */
  private final RpcAuthPdu sendPdu(RpcBindPacket aBindPacket) throws IOException {
    NdrOutputStream requestStream = new NdrOutputStream(true,logStream);
    currentRequest = new RpcAuthPdu(aBindPacket, nextCallId++, "" + connectionId);
    currentRequest.write(requestStream);
    byte[] pduBytes = requestStream.toByteArray();
    PduHeader.writeLengths(pduBytes, pduBytes.length, currentRequest.getAuthSize(), true);
    requestStream.traceBytes(pduBytes);
    out.write(pduBytes);
    return currentRequest;
  }
  
  /**
   * NTLM verification runs only when the bind reply created an NTLM context and the response
   * carries auxiliary data; otherwise the caller's user and domain are recorded as
   * unauthenticated.
   */
  private final void handleCredentials(DataChannel in) throws IOException {
    PduHeader pduHeader = new PduHeader(in);
    ResponsePdu response = new ResponsePdu(in, pduHeader); // authdata
    if ((currentRequest.ntlmAuth != null) && (response.auxData != null)) {
      boolean isAuthenticated = currentRequest.ntlmAuth.authenticate(response.user,response.domain, response.auxData,response.payload);
      callerCredentials = new CallerCredentialsImpl(response.user, response.domain, isAuthenticated);
    } else {
      callerCredentials = new CallerCredentialsImpl(response.user, response.domain, false);
    }
  }
  
  private final void handleAlterContext(DataChannel in) throws IOException {
    PduHeader pduHeader = new PduHeader(in);
    AlterContextPacket alterContext = new AlterContextPacket(in,pduHeader);
    activityUuid = alterContext.getSyntaxId();
    // Answers with the client's own call id rather than drawing one from nextCallId.
    RpcAuthPdu authPdu = new RpcAuthVerifierPdu(alterContext, 
                alterContext.getCallId(), "" + connectionId);
    NdrOutputStream requestStream = new NdrOutputStream(true,logStream);
    authPdu.write(requestStream);
    byte[] pduBytes = requestStream.toByteArray();
    PduHeader.writeLengths(pduBytes,pduBytes.length,0, true);
    requestStream.traceBytes(pduBytes);
    out.write(pduBytes);
  }
  
  static void setLogStream(PrintStream out) {
     
  }
  
  static void addConnectionListener(ConnectionListener cl) {
    connectionListeners.addElement(cl);
  }
  
  static void removeConnectionListener(ConnectionListener cl) {
    connectionListeners.removeElement(cl);
  }
  
  /**
   * When opening, each listener in turn may reject the caller; the first rejection throws and any
   * later listeners are not asked. Missing credentials are passed as null user and domain,
   * unauthenticated. When closing, every listener is told.
   */
  private final void notifyConnectionListeners(boolean opening) throws IOException {
    Enumeration en = connectionListeners.elements();
    while(en.hasMoreElements()) {
      ConnectionListener cl = (ConnectionListener) en.nextElement();
      if (opening) {
        String callerDomain = callerCredentials == null ? null : callerCredentials.getCallerDomain();
        String callerUser = callerCredentials == null ? null : callerCredentials.getCallerUser();
        boolean callerAuthenticated = callerCredentials == null ? false : callerCredentials.isCallerAuthenticated();
        if (!cl.newConnection(remoteAddress, callerDomain,callerUser,callerAuthenticated)) {
          // it has rejected us so throw exception.
          throw new IOException(ErrorMessages.CONNECTION_LISTENER_REJECTED_CONNECTION);
        }
      } else {
        cl.connectionClosed(remoteAddress);
      }
    }
  }
  
  /**
   * Reads and discards the allocation hint, then reads the context id and opnum. A request
   * carrying an object UUID also yields an activity UUID, is scheduled on OxidResolver.registry
   * with the caller's credentials, and returns without notifying listeners. Any other request
   * first triggers the one-time opening notification and then goes to OxidResolver.instance with
   * null object and activity UUIDs.
   */
  private final void handleRequestPdu(DataChannel in) throws IOException {
    PduHeader pduHeader = new PduHeader(in);
    in.readUnsignedInt(decodeString(""), decodeString("")); // allocation hint
    int contextId = in.readUnsignedShort(decodeString(""), decodeString("")) ; // presentation context id
    int opNum = in.readUnsignedShort(decodeString(""), decodeString("")); // opnum
    Uuid object = null;
    Uuid actUuid = null;
    if (pduHeader.hasObjectUuid()) {
      object = in.readUuid(decodeString(""), decodeString(""));
      in.setAlignmentEnabled(true);
      actUuid = readActivityUuid(in);
    }
    in.setAlignmentEnabled(true);
    if (object != null) {
      logPrefix = ErrorMessages.PRODUCT_NAME + decodeString("") ;
      OxidResolver.registry.scheduleCall(this,
                in, opNum, pduHeader.getCallRef(), contextId, 
                object, actUuid, pduHeader.getAuthLength(), 
                callerCredentials, logStream);
      return;
    }
    if (!connectionNotified) {
      logPrefix = ErrorMessages.PRODUCT_NAME + decodeString("") ;
      connectionNotified = true;
      notifyConnectionListeners(true);
    }
    OxidResolver.instance.handleRequest( this, in, opNum, 
                pduHeader.getCallRef(), contextId, 
                object, actUuid, pduHeader.getAuthLength(), logStream);
  }
  
  /**
   * Walks a nested structure that follows the object UUID: two shorts and two ints are skipped, a
   * UUID is kept as the result, and an extension count follows. When that count is non-zero, an
   * element count is read, and for each element two UUIDs and two ints are read and the number of
   * bytes named by the first int is skipped. The stream is then aligned to 8.
   */
  private final Uuid readActivityUuid(DataChannel in) throws IOException {
    in.beginLog(decodeString(""));
    in.beginLog(decodeString(""));
    in.readUnsignedShort(decodeString(""), decodeString(""));
    in.readUnsignedShort(decodeString(""), decodeString(""));
    in.end();
    in.readUnsignedInt(decodeString(""), decodeString(""));
    in.readUnsignedInt(decodeString(""), decodeString(""));
    Uuid rpcUuid = in.readUuid(decodeString(""), decodeString(""));
    long clsExtLength = in.readUnsignedInt(decodeString(""), decodeString(""));
    if (clsExtLength != 0) {
      in.beginLog(decodeString(""));
      long extent = in.readUnsignedInt(decodeString(""), decodeString(""));
      in.readUnsignedInt(decodeString(""), decodeString("")) ;
      for (int i=0; i < extent; i++) {
        in.beginLog(decodeString(""));
        in.readUuid(decodeString(""), decodeString("")); 
        long count = in.readUnsignedInt(decodeString(""), decodeString(""));
        in.readUuid(decodeString(""), decodeString(""));
        in.readUnsignedInt(decodeString(""), decodeString(""));
        // Skips count bytes in chunks of at most 4096, swapping in a smaller array for the last
        // chunk: for count 10000 it reads 4096, 4096, then a new 1808-byte array. For count 0 the
        // array is empty and the loop does not run.
        byte[] anArray = new byte[(int)Math.min(count, 4096L)];
        long remaining = count;
        while (remaining > 0) {
          if (remaining < anArray.length) {
            anArray = new byte[(int)remaining];
          }
          in.readBytes(anArray, decodeString(""));
          remaining -= anArray.length;
        }
      }
      in.align(8);
      in.end();
    }
    in.end();
    return rpcUuid;
  }
  
  public void connectionClosed() {
  }
  
  public void newPDU(InputStream in) throws IOException {
    IRpcCommonHeader commonHeader = (IRpcCommonHeader)InternalInstanciator.getObj(this);
    pduCount++;
    DataChannel inReader = new DataChannel(true,in, logStream);
    // The prefix size comes from commonHeader.getValue(21); the full PDU length is then read from
    // these bytes.
    byte[] someBytes = new byte[commonHeader.getValue(21)] ;
    inReader.readFully( someBytes, 0, someBytes.length, null);
    int pduLength = PduHeader.readLength(someBytes, true);
    byte[] thePdu = new byte[pduLength];

    // A declared length shorter than the prefix already read is logged with both sizes, and the
    // PDU is dropped without throwing.
    if (pduLength < someBytes.length) {
      Object[] params = new Object[] {logPrefix, Integer.toString(pduCount),
              Integer.toString(someBytes.length), Integer.toString(pduLength)};
      Log.logError(ErrorMessages.translate(ErrorMessages.PDU_HEADER_LARGER_THAN_BODY, params));
      inReader.traceBytes(someBytes);
      return;
    }
    System.arraycopy(someBytes, 0, thePdu, 0, someBytes.length);
    inReader.readFully(thePdu, someBytes.length, pduLength - someBytes.length, null);
    byte packetType = PduHeader.getPacketTypeByte(thePdu);
    if (packetType == commonHeader.getValue(3)) {
      inReader.traceBytes(thePdu);
      handleBindPdu(new DataChannel(true, new ByteArrayInputStream(thePdu), logStream));
    } else if (packetType == commonHeader.getValue(6)) {
      handleAlterContext(new DataChannel(true, new ByteArrayInputStream(thePdu), logStream));
    } else if (packetType == commonHeader.getValue(8)) {
      handleCredentials(new DataChannel(true, new ByteArrayInputStream(thePdu), logStream));
    } else if (packetType == commonHeader.getValue(0)) { // request
      // The NTLM context from the bind is released at the first request and then cleared, so it is
      // released only once.
      if (currentRequest.ntlmAuth !=null) {
        currentRequest.ntlmAuth.release();
        currentRequest.ntlmAuth = null;
      }
      Long callId = new Long(PduHeader.readCallId(thePdu, true));
      ByteArrayOutputStream theFragmentBuffer = (ByteArrayOutputStream)fragmentBuffers.get(callId) ;
      // A call with no pending buffer whose PDU carries the last-fragment flag is complete in one
      // PDU.
      if ((theFragmentBuffer == null) && PduHeader.isLastFragment(thePdu)) {
        // no fragment buffer and ONLY PDU so just deal with it.
        inReader.traceBytes(thePdu);
        handleRequestPdu(new DataChannel(true, new ByteArrayInputStream(thePdu), logStream));
      } else {
        DataChannel pduReader = inReader.forBytes(thePdu);
        PduHeader pduHeader = new PduHeader(pduReader);
        // The auth length plus 8 when non-zero is the trailer trimmed from the end of the first
        // and middle fragments.
        int authVerifierPadding = pduHeader.getAuthLength();
        if (authVerifierPadding != 0) {
          authVerifierPadding += 8;
        }
        // The request header is 24 bytes, or 40 when an object UUID follows it.
        int requestHeaderLength = 24 + (pduHeader.hasObjectUuid() ? 16 : 0);
        // The first fragment is kept with its header, so the rebuilt buffer begins with a request
        // header that handleRequestPdu can parse; the buffer is presized from this PDU plus one
        // header.
        if (theFragmentBuffer == null) {
          // first fragment of a multi-fragment call
          pduReader.readUnsignedInt(decodeString(""), decodeString("")); // allocation hint
          theFragmentBuffer = new ByteArrayOutputStream(thePdu.length + requestHeaderLength);
          fragmentBuffers.put(callId,theFragmentBuffer);
          theFragmentBuffer.write(thePdu, 0, thePdu.length - authVerifierPadding);
        } else {
          // Middle fragments contribute only their body: both the header and the trailer are cut
          // off.
          if (!PduHeader.isLastFragment(thePdu)) {
            // neither first nor last fragment
            theFragmentBuffer.write(thePdu, requestHeaderLength, 
                thePdu.length-authVerifierPadding-requestHeaderLength) ;
          } else {
            // The last fragment's body is appended, its map entry removed, and the rebuilt bytes
            // are parsed as one request.
            theFragmentBuffer.write(thePdu, requestHeaderLength, 
                thePdu.length-requestHeaderLength) ;
            fragmentBuffers.remove(callId) ;
            byte[] thePduArray = theFragmentBuffer.toByteArray() ;
            pduReader.traceBytes(thePduArray);
            handleRequestPdu(new DataChannel(true, 
                          new ByteArrayInputStream(thePduArray), logStream));
          }
        }
      }
    } else {
      // Any other packet type is logged with the PDU count and then ends this feed with a
      // RuntimeException.
      inReader.traceBytes(thePdu);
      Object[] params = new Object[] {logPrefix, Integer.toString(pduCount), Integer.toString(packetType)};
      Log.logError(ErrorMessages.translate(ErrorMessages.NON_REQUEST_PDU_RECEIVED_IN_CONNECTION_SERVER, params));
      throw new RuntimeException(ErrorMessages.translate(ErrorMessages.EXPECTED_REQUEST_BUT_GOT, Integer.toString(packetType)));
    }
  }
  
  /**
   * Marshals the error code into a separate stream first so the body is complete before the header
   * is written ahead of it; the header uses type getValue(2) and flags getValue(26). Synchronized
   * so that responses from concurrent calls do not interleave on the stream. Write failures are
   * swallowed.
   */
  synchronized final void writeResponse(ErrorCodeException errorCode, long callId, int contextId) {
    IRpcCommonHeader commonHeader = (IRpcCommonHeader)InternalInstanciator.getObj(this);
    try {
      NdrOutputStream requestStream = new NdrOutputStream(true,logStream);
      errorCode.marshalTo(requestStream);
      byte[] outBytes = requestStream.toByteArray();
      NdrOutputStream responseStream = new NdrOutputStream(true,logStream);
      (new PduHeader(commonHeader.getValue(2), 
                commonHeader.getValue(26), callId)).write(responseStream);
      responseStream.writeBytes(outBytes, 0, outBytes.length, null);
      outBytes = responseStream.toByteArray();
      PduHeader.writeLengths(outBytes, outBytes.length, 0, true);
      responseStream.traceBytes(outBytes);
      out.write(outBytes);
      out.flush();
    } catch (IOException ioe) {
      // ignore, something has probably died
    }
  }
  
  /**
   * Writes a zero word, then either another zero when there is no exception, or a sequence
   * reference followed by a custom object reference carrying the exception. That reference is
   * serialized twice: once into a scratch stream only to measure it, and once into a stream from
   * NdrWriter.newStream whose bytes are written out.
   */
  static final void writeErrorResponse(NdrOutputStream NdrWriter, AutomationException exception) throws IOException {
    NdrWriter.beginLog(decodeString(""));
    NdrWriter.writeUInt32(0L, decodeString(""), decodeString(""));
    if (exception == null) {
      NdrWriter.writeUInt32(0L, decodeString(""), decodeString(""));
      NdrWriter.end();
    } else {
      NdrWriter.writeUInt32(NdrWriter.nextSequence(), decodeString(""), decodeString(""));
      NdrWriter.beginLog(decodeString(""));
      NdrWriter.writeUInt32(1L, decodeString(""), decodeString(""));
      NdrWriter.writeUInt32(0L, decodeString(""), decodeString(""));
      NdrWriter.beginLog(decodeString(""));
      NdrWriter.writeUuid(new Uuid(decodeString("")) , decodeString(""));
      NdrOutputStream objectWriter = new NdrOutputStream(true, null);
      StdObjRef.writeErrorCustomObjRef(objectWriter, exception);
      // The length excludes the first 4 bytes and is rounded up to a multiple of 8: 52 becomes 56,
      // while 48 stays 48.
      int customObjRefLength = objectWriter.toByteArray().length - 4;
      int padding = ((customObjRefLength % 8) != 0) ? 8 - (customObjRefLength % 8) : 0;
      NdrWriter.writeUInt32(customObjRefLength + ((padding != 8) ? padding : 0), decodeString(""), decodeString(""));
      NdrWriter.writeUuid(new Uuid(decodeString("")), decodeString(""));
      objectWriter = NdrWriter.newStream(true);
      StdObjRef.writeErrorCustomObjRef(objectWriter, exception);
      byte[] dataBytes = objectWriter.toByteArray();
      NdrWriter.writeBytes(dataBytes, 0, dataBytes.length, null);
    }
  }
  
  /**
   * Splits the response into fragments of at most maxFragmentSize minus 24 bytes. Each fragment
   * repeats the total length as the allocation hint, then the context id and two zero bytes. The
   * first fragment gets flag getValue(24) and the final one getValue(25): with maxFragmentSize
   * 1024, a 2500-byte response goes out as 1000, 1000 and 500 bytes, while an 800-byte response is
   * one fragment carrying both flags.
   */
  synchronized final void writeFragments(NdrOutputStream fullResponse,
                long callId, int contextId, long activityId) {
    IRpcCommonHeader commonHeader = (IRpcCommonHeader)InternalInstanciator.getObj(this);
    int maxResponseSize = maxFragmentSize - 24;
    try {
      byte[] responseBytes = fullResponse.toByteArray();
      int bytesSent = 0;
      while(bytesSent < responseBytes.length) {
        int remainingSize = responseBytes.length - bytesSent;
        int nextFragmentSize = remainingSize > maxResponseSize ? maxResponseSize : remainingSize;
        // the activity id is only written when the response fits in one fragment
        if (nextFragmentSize != remainingSize) activityId = 0L;
        int flags = bytesSent == 0 ? commonHeader.getValue(24) : 0x00; // first fragment
        flags = flags | ((nextFragmentSize == remainingSize) ? commonHeader.getValue(25) : 0x00);
        NdrOutputStream responseStream = new NdrOutputStream(true,logStream);
        new PduHeader(commonHeader.getValue(1) , 
                flags, callId).write(responseStream);
        responseStream.writeUInt32(responseBytes.length,decodeString(""),decodeString(""));
        responseStream.writeShort(contextId, decodeString(""), decodeString(""));
        responseStream.writeByteTagged(0,decodeString(""),decodeString(""));
        responseStream.writeByteTagged(0,decodeString(""),decodeString(""));
        responseStream.writeBytes(responseBytes, bytesSent, nextFragmentSize, null);
        
        // The trailer records how many padding bytes aligning to 16 produced, then writes the
        // activity id and a 16-byte block whose first byte is 1; its 16 bytes are declared as the
        // auth length below.
        if (activityId != 0L) {
          responseStream.beginLog(decodeString(""));
          int headerLength = responseStream.position;
          responseStream.setAlignmentEnabled(true);
          responseStream.beginTag(16);
          headerLength = responseStream.position - headerLength;
          responseStream.writeByteTagged(10,decodeString(""),decodeString(""));
          responseStream.writeByteTagged(2,decodeString(""),decodeString(""));
          responseStream.writeByteTagged(headerLength,decodeString(""),decodeString(""));
          responseStream.writeByteTagged(0,decodeString(""),decodeString(""));
          responseStream.writeUInt32(activityId,decodeString(""),decodeString(""));
          byte[] pipeBytes = new byte[16];
          pipeBytes[0] = 01;
          responseStream.writeBytes(pipeBytes,0,pipeBytes.length,decodeString("")) ;
          responseStream.end();
        }
        
        byte[] fragmentBytes = responseStream.toByteArray();
        PduHeader.writeLengths(fragmentBytes, 
                        fragmentBytes.length, (activityId == 0L) ? 
                        0 : 16, true);
        responseStream.traceBytes(fragmentBytes);
        out.write(fragmentBytes);
        out.flush();
        bytesSent += nextFragmentSize;
      }
    } catch (IOException ioe) {
      // ignore, something has probably died
    }
  }
  
  
  
  
  
  /**
   * XORs each char with a five-entry key, repeating by index mod 5; the same call reverses it.
   */
  private static String decodeString(String s) {
    final char K[] = {72,65,117,18,103};
    char[] c = s.toCharArray();
    for(int x=0,z=c.length;x<z;x++) {
      c[x] = (char)(c[x]^K[x%5]);
    }
    return new String(c);
  }
  
  
}
