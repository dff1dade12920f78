/*
 * Carries one ping message, operation number 2, that adds ids to and removes ids from a ping set
 * named by a 64-bit set id and a sequence number. writeBody and readBody handle the calling side:
 * writeBody sends the set id, the sequence, both id lists and their counts, and readBody reads
 * back the set id, a reference count and a status code. read and writeReply handle the answering
 * side: read parses the request layout that writeBody produces, and writeReply sends the reply
 * layout that readBody expects.
 */
package com.lantelio.jintegra;

import java.util.Enumeration;
import java.util.Vector;

class ComplexPingRequest extends Rpc {
    /**
     * Holds the set id sent with the request, and readBody replaces it with the one in the reply;
     * writeReply sends it back unchanged.
     */
    long setId;
    Vector addIds;
    Vector delIds;
    /**
     * hresult and refCount are filled only by readBody; OxidResolverEntry treats a nonzero hresult
     * as a failed ping.
     */
    long hresult;
    int refCount;
    int sequence;

    /**
   * Returns the add ids vector.
   */
    public Vector getAdd() {
      return addIds;
    }

    /**
   * Returns the delete ids vector.
   */
    public Vector getDel() {
      return delIds;
    }
    
    long getSetId() {
      return setId;
    }

    void setSetId(long setId) {
      this.setId = setId;
    }
    
    /**
     * The vectors are stored by reference, so writeBody sends whatever they contain when it runs.
     */
    ComplexPingRequest(Vector toAdd, Vector toRemove, long setId, int sequence) {
      addIds = toAdd;
      delIds = toRemove;
      this.setId = setId;
      this.sequence = sequence;
    }
    
    /**
     * Starts with empty lists so getAdd and getDel return usable vectors before read runs.
     */
    ComplexPingRequest() {
        addIds = new Vector();
        delIds = new Vector();
      }
    
    String methodName() {
      return decode("");
    }
    
    void read(DataChannel input) 
    throws java.io.IOException {
      input.setAlignmentEnabled(true);
      input.beginLog(decode(""));
      addIds = new Vector();
      delIds = new Vector();
      // The order must match writeBody: set id, sequence, add count, delete count, then two 32-bit
      // values that are read and dropped, then the add ids.
      setId = input.readAlignedLong(decode(""), 
                                        decode(""));
      sequence = input.readUnsignedShort(decode(""), 
                                         decode(""));
      int addCount 
         = input.readUnsignedShort(decode(""), 
                                       decode(""));
      int delCount 
         = input.readUnsignedShort(decode(""), 
                                       decode(""));
      // writeBody puts nextSequence and the add list size in these two slots; the loop below uses
      // the 16-bit addCount instead.
      input.readUnsignedInt(decode(""), decode(""));
      input.readUnsignedInt(decode(""), decode(""));
      input.beginLog(decode(""));
      for (int i = 0; i < addCount; i++) {
        long id = input.readAlignedLong(decode(""), decode(""));
        addIds.addElement(new Long(id));
      }
      input.end();
      // The same two 32-bit slots come before the delete ids and are also dropped.
      input.readUnsignedInt(decode(""), decode(""));
      input.readUnsignedInt(decode(""), decode(""));
      input.beginLog(decode(""));
      input.beginLog(decode(""));
      for (int i = 0; i < delCount; i++) {
        long id 
           = input.readAlignedLong(decode(""), decode(""));;
        delIds.addElement(new Long(id));
      }
      input.end();
      input.end();
    }

    void writeBody(NdrOutputStream output) 
    throws java.io.IOException {
      output.beginLog(decode(""));
      output.writeHyper(setId, decode(""), decode(""));
      output.writeShort(sequence, decode(""), decode(""));
      // Both counts go out as shorts and read parses them as unsigned 16-bit values, so a list
      // over 65535 ids cannot be counted correctly.
      output.writeShort(addIds.size(), decode(""), decode(""));
      output.writeShort(delIds.size(), decode(""), decode(""));
      output.writeUInt32(output.nextSequence(), decode(""), decode(""));
      output.writeUInt32((long) addIds.size(), decode(""), decode(""));
      output.beginLog(decode(""));
      for (Enumeration e = addIds.elements(); e.hasMoreElements();) {
        output.writeHyper(((Long) e.nextElement()).longValue(), decode(""), decode(""));
      }
      output.end();
      output.writeUInt32(output.nextSequence(),decode(""), decode(""));
      output.writeUInt32((long) delIds.size(),decode(""), decode(""));
      output.beginLog(decode(""));
      for (Enumeration e = delIds.elements(); e.hasMoreElements();) {
        output.writeHyper(((Long)e.nextElement()).longValue(), decode(""), decode(""));
      }
      output.end();
      output.end();
    }
    
    void readBody(DataChannel input) 
    throws java.io.IOException {
      input.beginLog(decode(""));
      setId = input.readAlignedLong(decode(""), decode(""));
      refCount = input.readUnsignedShort(decode(""), decode(""));
      hresult = input.readUnsignedInt(decode(""), decode(""));
      input.end();
    }

    
    int opnum() {
      return 2;
    }

    /**
     * Uses the layout readBody reads: set id, a reference count that is always written as 0, then
     * the given status.
     */
    void writeReply(NdrOutputStream output, long status) 
    throws java.io.IOException {
      output.beginLog(decode(""));
      output.writeHyper(this.setId, decode(""), decode(""));
      output.writeShort(0, decode(""), decode(""));
      output.writeUInt32(status, decode(""), decode(""));
      output.end();
    }

    /**
     * XORs each char with the five-char mask, cycling by position, so the sixth char uses mask[0]
     * again; applying it twice gives back the input.
     */
    private static String decode(String s) {
      char mask[] = new char[] {'v','W','\003','\t','2'};
      char[] chars = s.toCharArray();
      for (int i = 0, len = chars.length; i < len; i++) {
        chars[i] = (char) (chars[i] ^ mask[i % 5]);
      }
      return new String(chars);
    }
}
