/*
 * Carries one incoming request, with its header fields and streams, from submitRequest to an
 * executor, which then calls execute. handleRequest sends operations 3 to 5 on the local
 * exporter's ipid to the registry's handlers, and all other ipids to the registered stub's
 * dispatchCall. It then reads any auth trailer, puts the response header in front of the payload
 * already written, and passes the stream to the responder. An ErrorCodeException becomes an error
 * response, while an I/O failure is only logged. DefaultContext holds the object id for the length
 * of the call and is always cleared afterwards.
 */
package com.lantelio.jintegra;

import com.lantelio.spi.CallerCredentials;
import com.lantelio.spi.Executable;

final class ServerCallTask implements Executable {

   private int authLength;
   private int opnum;
   private long callId;
   private int contextId;
   private Uuid objectId;
   private Uuid ipid;
   private DataChannel input;
   private NdrOutputStream output;
   private PduConnectionHandler responder;
   private ObjectRegistry registry;
   CallerCredentials credentials;
   /**
    * Read once when the class loads; when set, calls go to the context of the target's registry
    * entry instead of the object id.
    */
   private static boolean usesThreadContext 
      = ConfigLookup.isRetainEnabled();

   ServerCallTask(ObjectRegistry registry,
                         PduConnectionHandler responder, 
                         DataChannel input,
                         NdrOutputStream output,
                         int opnum,
                         long callId, 
                         int contextId,
                         Uuid ipid,
                         Uuid objectId, 
                         int authLength,
                         CallerCredentials credentials) {
      this.responder = responder;
      this.registry = registry;
      this.input = input;
      this.output = output;
      this.opnum = opnum;
      this.callId = callId;
      this.contextId = contextId;
      this.ipid = ipid;
      this.objectId = objectId;
      this.authLength = authLength;
      this.credentials = credentials;
   }

   private ServerCallTask() {

   }

   public void execute() {
      handleRequest();
   }

   private void handleRequest() {
      try {
         output.setAlignmentEnabled(true);
         AutomationException ae = null;
         // A request with no ipid is answered with a fixed error code and is not dispatched.
         if (ipid == null) {
            Log.log(1, ErrorMessages.RECEIVED_A_REQUEST_WITH_NO_IPID);
            throw new ErrorCodeException(2147549459L);
         }
         DefaultContext.setCurrent(objectId);
         // Calls on the exporter's own ipid are handled by the registry, and any opnum other than
         // 3, 4 or 5 is answered with another fixed code.
         if (ipid.equals(ObjectRegistry.getLocalUuid())) {
            switch (opnum) {
               case 3:
                  registry.handleRemQueryInterface(input, output);
                  break;
               case 4: // addRefs
                  registry.handleAddRefs(input, output);
                  break;
               case 5: // releaseRefs
                  registry.handleReleaseRefs(input, output);
                  break;
               default:
                  Log.log(1, ErrorMessages.translate(ErrorMessages.RECEIVED_ATTEMPT_TO_INVOKE_IREM_UNKNOWN_METHOD, Integer.toString(opnum)));
                  throw new ErrorCodeException(1745L);
            }
         } else {
            ComObjectStub stub 
               = ObjectRegistry.getEntry(ipid);
            if (stub == null) {
               // We know nothing about this object!
               Log.log(1, ErrorMessages.translate(ErrorMessages.RECEIVED_ORPC_REQUEST_ON_UNKNOWN_IPID, ipid, Integer.toString(opnum)));
               Log.log(1, ErrorMessages.translate(ErrorMessages.OBJECT_EXPORTER_IPID_IS, ObjectRegistry.getLocalUuid()));
               throw new ErrorCodeException(2147549459L);
            }
            // The returned exception is not thrown; it goes into the response header below, and a
            // null value passes straight to writeErrorResponse.
            ae = stub.dispatchCall(
                              input, 
                              output, 
                              ipid, 
                              opnum);
         }
         long crc = 0;
         // The trailer is read only after dispatch has consumed the call body; the crc it returns
         // goes to writeFragments.
         if (authLength != 0) {
            crc = readAuthTrailer(input);
         }

         // The payload is written before the response header, so its bytes are taken out and
         // written again after the header on a fresh child stream.
         byte[] payload = output.toByteArray();
         output = output.newChildStream();
         output.setAlignmentEnabled(true);
         PduConnectionHandler.writeErrorResponse(output, ae);
         output.writeBytes(
                        payload, 
                        0, 
                        payload.length, 
                        null);
         responder.writeFragments(
                        output, 
                        callId,
                        contextId, 
                        crc);
      } catch (ErrorCodeException ee) {
         responder.writeResponse(
                        ee, 
                        callId,
                        contextId);
      } catch (java.io.IOException ie) {
         Log.log(1, 
            ErrorMessages.translate(
                        ErrorMessages.UNEXPECTED_IO_EXCEPTION_WHILE_HANDLING_A_REQUEST, 
                        ie));
      } finally {
         DefaultContext.clear();
      }
   }

   /**
    * Reads the auth data and trailer that fill whatever remains of the input after the body.
    */
   long readAuthTrailer(DataChannel rdr) 
   throws java.io.IOException {
      long crc = 0;
      rdr.beginLog(decode(""));
      int bytesLeft 
         = rdr.available();
      // The 24 bytes after the auth data are 1 type byte, 3 skipped bytes, a 4-byte crc and 16
      // more bytes. For example, 40 bytes left gives 16 bytes of auth data, and the read ends
      // exactly at the end. With fewer than 24 left nothing is read and 0 is returned.
      int authLength = (bytesLeft - 24);
      if (authLength >= 0) {
         byte[] authData 
            = new byte[authLength];
         rdr.readBytes(authData, decode(""));
         int authType = rdr.readUnsignedByte(decode(""), decode(""));
         // A type other than 0xa is logged, but reading and the call go on.
         if (authType != 0xa) {
            Log.logError(ErrorMessages.translate(ErrorMessages.SANITY_CHECK_ON_AUTH_TYPE_FAILED, authType));
         }
         // the next three fields are read and not used
         rdr.readUnsignedByte(decode(""), decode(""));
         rdr.readUnsignedByte(decode(""), decode(""));
         rdr.readUnsignedByte(decode(""), decode(""));
         crc = rdr.readUnsignedInt(decode(""), decode(""));
         rdr.readBytes(new byte[16], decode(""));
      }
      rdr.end();
      return crc;
   }

   static void submitRequest(ServerCallTask task) {
      Object context = null;
      // When the ipid has no registry entry, the object id is used as the context instead.
      if (usesThreadContext) {
         ObjectProxy rec = ObjectRegistry.getEntry(task.ipid);
         if (rec == null) {
            context = task.objectId;
         } else {
            context = rec.getThreadContext();
         }
      } else {
         context = task.objectId;
      }
      // If the executor does not accept the task, the caller gets a fixed error code right away,
      // and a failure while sending it is only logged.
      if (!Dispatch.getExecutor().executeOnce(task,
                                             context,
                                             task.credentials)) {
         try {
            task.responder.writeResponse(
                                      new ErrorCodeException(2147549185L),
                                      task.callId,
                                      task.contextId);
         } catch (Throwable t2) {
            Log.logError(ErrorMessages.translate(ErrorMessages.EXCEPTION_REJECTING_CALL, t2));
         }
      }
   }

   /**
    * Same cycling five-char XOR as in the other classes, with its own mask.
    */
   private static String decode(String s) {
     char mask[] = new char[] {127,8,'2','$','P'};
     char[] chars = s.toCharArray();
     for (int i = 0, len = chars.length; i < len; i++) {
       chars[i] = (char) (chars[i] ^ mask[i % 5]);
     }
     return new String(chars);
   }
}
