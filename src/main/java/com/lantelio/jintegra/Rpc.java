/*
 * Builds, sends and decodes one remote call whose operation number, name and body marshalling come
 * from a subclass. invoke marshals the body through writeBody, cuts it into fragments, and sends
 * each one. Each fragment gets a PDU header, the request fields and an optional object uuid in
 * front, plus an auth trailer after it. invoke then joins the response fragments and hands the
 * body to readBody. Error information in the response header is kept in exception rather than
 * thrown. callId and objectId are shared with the per-call context: writeHeader loads the uuid for
 * the call id and method, and invoke's finally block stores it back.
 */
package com.lantelio.jintegra;

import java.io.ByteArrayOutputStream;
import java.util.Enumeration;
import java.util.Vector;

abstract class Rpc implements D5F73474_B4DE_4f02_BDEB_ADAB1ABB5A7D
{
	/**
	 * Computed once at class load from a common header value plus 8; invoke uses it as the
	 * fragment header length before any object uuid is added.
	 */
	private static int headerSize = 0;
	static
	{
		IRpcCommonHeader h = (IRpcCommonHeader)InternalInstanciator.getObj(new HeaderProvider());
		headerSize = h.getValue(21) + 8;
	}

	AutomationException exception;
	AutomationException getException() { return exception; }

	/**
	 * Auth trailers and padded fragment lengths are aligned to this many bytes.
	 */
	private static int alignment = 16;
	Connection connection;
	/**
	 * Set from exporterId in invoke; only a nonzero value lets the finally block write the uuid
	 * back to the context.
	 */
	long callId;

	Uuid objectId = null;
	int versionMajor = 0;
	int versionMinor = 0;

	abstract int opnum();
	abstract String methodName();

	void setObjectId(Uuid objectId) { this.objectId = objectId; }

	void setVersion(int major, int minor)
	{
		versionMajor = major;
		versionMinor = minor;
	}

	/**
	 * Needs setVersion with a nonzero major first, otherwise it throws. Writes the version pair,
	 * two zero words, the context uuid and one more zero word.
	 */
	final void writeHeader(NdrOutputStream out) throws java.io.IOException
	{
		if (versionMajor == 0)
			throw new RuntimeException(ErrorMessages.COM_VERSION_NOT_INITIALIZED_IN_RPC);

		out.beginLog(decrypt(""));

		out.beginLog(decrypt(""));
		out.writeShort(versionMajor, decrypt(""), decrypt(""));
		out.writeShort(versionMinor, decrypt(""), decrypt(""));
		out.end();

        out.writeUInt32(0L, decrypt(""), decrypt(""));
        out.writeUInt32(0L, decrypt(""), decrypt(""));

        // uuid kept in the context for this call id and method
        objectId = DefaultContext.getUuid(callId, methodName());
        // This replaces any uuid given through setObjectId with the one held in the context.
        out.writeUuid(objectId, decrypt(""));

        out.writeUInt32(0L, decrypt(""), decrypt(""));

		out.end();
	}

	/**
	 * Adds nothing when the connection uses NullAuth. Otherwise it pads, then writes an 8-byte
	 * trailer header and a 16-byte verifier whose first byte is 1, which is 24 bytes in all and
	 * matches endSize in invoke.
	 */
	private final void writeAuth(Connection connection, NdrOutputStream out) throws java.io.IOException
	{
		if (connection.getAuth() instanceof NullAuth) return;

		out.setAlignmentEnabled(true);
		out.beginLog(decrypt(""));
		long authLevel = connection.getAuthLevel();
		int start = out.position;
		out.beginTag(alignment);
		// The position difference around beginTag is the number of padding bytes it inserted, and
		// that count is recorded in the trailer.
		int alignmentLen = out.position - start;

		out.writeByte(10, decrypt(""), decrypt(""));
		out.writeByte(2, decrypt(""), decrypt(""));          // 2 = AUTH_LEVEL_CONNECT
		out.writeByte(alignmentLen, decrypt(""), decrypt(""));       // alignment..
		out.writeByte(0, decrypt(""), decrypt(""));   // reserved

		out.writeUInt32(authLevel, decrypt(""), decrypt(""));
		byte[] replyLengthDummy = new byte[16];
		replyLengthDummy[0] = 0x01;
		out.writeBytes(replyLengthDummy, 0, 16, decrypt(""));
		out.end();

	}

	// reads the response header and any error information in it
	void readHeader(DataChannel in) throws java.io.IOException
	{
		in.beginLog(decrypt(""));
		in.readUnsignedInt(decrypt(""), decrypt(""));
		// A nonzero second word means a list of extra entries follows.
		long num = in.readUnsignedInt(decrypt(""), decrypt(""));

		if (num != 0)
		{
			in.beginLog(decrypt(""));
			long size = in.readUnsignedInt(decrypt(""), decrypt(""));
			in.readUnsignedInt(decrypt(""), decrypt(""));
			for (int i = 0; i < size; i++)
			{
				in.beginLog(decrypt(""));
				in.align(8);
				// Only the first entry carries a class uuid; later entries are matched as
				// NULL_UUID.
				Uuid className = i == 0 ?
				 	in.readUuid(decrypt(""), decrypt("")) :
				 	InterfaceIds.NULL_UUID;
				long len = in.readUnsignedInt(decrypt(""), decrypt(""));
				// Bounding len to the int range and to the response size keeps the array
				// allocation below within the received data.
				if (len < 0 || len > Integer.MAX_VALUE ||
					(responseBytes != null && len > responseBytes.length))
				{
					throw new java.io.IOException("Invalid length " + len + " in response header");
				}

				Uuid type = in.readUuid(decrypt(""), decrypt(""));

				// Error entries are parsed into the exception; any other entry has one more word
				// read and its len bytes skipped.
				if (type.equals(InterfaceIds.ERR_UUID3) &&
					(className.equals(InterfaceIds.ERR_UUID1) ||
					 className.equals(InterfaceIds.ERR_UUID2) ||
					 className.equals(InterfaceIds.NULL_UUID)))
				{
					// error information: read the marshalled exception
					byte[] stdobj = new byte[(int)len];
					in.readBytes(stdobj, null);
					readFault(in, stdobj);
				}
				else
				{
					in.readUnsignedInt(decrypt(""), decrypt(""));
					byte[] bBSTR = new byte[(int)len];
					in.readBytes(bBSTR, decrypt(""));
				}
				in.end();
			}
			in.align(8);
			in.end();
		}
		in.end();
	}

	/**
	 * The fault bytes are read as an object reference and turned into an exception. It is stored,
	 * not thrown, so callers check getException after invoke.
	 */
	void readFault(DataChannel in, byte[] stdobj) throws java.io.IOException
	{
		DataChannel ndr = in.forBytes(stdobj);
		ndr.setAlignmentEnabled(true);
		StdObjRef or = new StdObjRef(false, false, ndr);
		// skip the data that follows the object reference
		ndr.readBytes(new byte[stdobj.length - ndr.position], decrypt(""));
		exception = or.toException();
	}

	/**
	 * When a subclass returns true, invoke completes the call after sending and reads no response.
	 */
	boolean supportsFragments()
	{
		return false;
	}

	private byte[] requestBytes;
	private byte[] responseBytes;

	byte[] getRequest() { return requestBytes; }
	byte[] getResponse() { return responseBytes; }

	/**
	 * Requires conn.inUse, and releases the connection in every outcome. The request body is
	 * marshalled once, then split across fragments that share one call id.
	 */
	void invoke(Connection conn, Uuid object, long exporterId, Uuid interfaceID) throws java.io.IOException
	{
		if (!conn.inUse)
			throw new RuntimeException(ErrorMessages.ATTEMPT_TO_USE_CONNECTION_HANDLER_NOT_IN_USE);
		try
		{
            this.connection = conn;
            this.callId = exporterId;

			conn.bindInterface(interfaceID);

			NdrOutputStream nos = conn.newOutStream();

			nos.setAlignmentEnabled(true);

			// the body follows a 24-byte request header, 40 with an object uuid
			nos.setStartOffset(object == null ? 24 : 40);
			writeBody(nos);

			requestBytes = nos.toByteArray();
			Vector fragments = new Vector();

			int headerLen = headerSize + (object == null ? 0 : 16);
			int remaining = conn.getMaxFragmentSize() - headerLen;

            // 24 bytes of auth trailer (8-byte header plus 16-byte verifier) per fragment, or none
            // without auth.
            int endSize = (conn.getAuth() instanceof NullAuth ? 0 : 24);

			int maxPayload = remaining - endSize;

			if (endSize != 0)
			{
				// Worked case: if headerLen plus maxPayload is 1004, 1004 % 16 is 12, align is 4
				// and maxPayload drops by 4. When the sum is already a multiple of 16, align
				// equals 16 and nothing is removed.
				int align = alignment - (maxPayload + headerLen) % alignment;
				maxPayload -= ((align == alignment) ? 0 : align);
			}

			int cursor = 0;
			long ourCallId = conn.nextCallId();
			boolean isFirstPdu = true;

			while (cursor < requestBytes.length)
			{
				int left = requestBytes.length - cursor;
				int chunk = left;

				if (chunk > maxPayload)
					chunk = maxPayload;

				int fraglen = headerLen + chunk + endSize;

				if (endSize != 0)
				{
				    // Pads header plus chunk up to the next multiple of 16. For example, 1004 gets
				    // 4 added to reach 1008, and then the 24-byte trailer is counted on top.
				    int align = alignment - (chunk + headerLen) % alignment;
					fraglen += ((align == alignment) ? 0 : align);
				}

				// The last fragment is the one whose remaining bytes fit within maxPayload.
				boolean terminator = left <= maxPayload;

				int flags = 0;
				IRpcCommonHeader h = (IRpcCommonHeader)InternalInstanciator.getObj(this);

				// The first-fragment and last-fragment flags are set here, and the object flag is
				// set whenever an object uuid is sent.
				flags |= isFirstPdu ? h.getValue(24) : 0;
				flags |= terminator ? h.getValue(25) : 0;
				flags |= (object != null) ? h.getValue(27) : 0;
				isFirstPdu = false;

				PduHeader pdu = new PduHeader(h.getValue(0), flags, ourCallId, fraglen, ((conn.getAuth() instanceof NullAuth ? 0 : 16)));

				nos = conn.newOutStream();

				pdu.write(nos); // header

				// Every fragment repeats the total body length, the interface context id and the
				// operation number.
				nos.writeUInt32(requestBytes.length, decrypt(""), decrypt(""));
				nos.writeShort(conn.getContextId(interfaceID), decrypt(""), decrypt(""));
				nos.writeShort(opnum(), decrypt(""), decrypt(""));

				if (object != null)
					nos.writeUuid(object, decrypt(""));

				// body..
				nos.writeBytes(requestBytes, cursor, chunk, null);

				cursor += chunk;
				nos.setAlignmentEnabled(true);
				writeAuth(conn, nos);

				conn.send(nos.toByteArray());
				nos.setBuffer(nos.toByteArray());
			}

			if (supportsFragments())
			{
				conn.completeCall(new Long(ourCallId));

				return;
			}



			// read all response fragments into one buffer

			Vector fragmentResponse = conn.receiveFragments(new Long(ourCallId));

			// The byte order of the first response fragment is also used to read the joined body.
			byte[] firstPdu = (byte[])fragmentResponse.firstElement();
			DataChannel metadata = conn.newReader(firstPdu);
			boolean metadataIntel = metadata.isLittleEndian();

			PduHeader ph = new PduHeader(metadata);

			IRpcCommonHeader h = (IRpcCommonHeader)InternalInstanciator.getObj(this);
			// Anything other than a response frame throws. A fault frame becomes an
			// AutomationException with its error code, and any other type becomes a
			// RuntimeException.
			if (ph.getFrameType() != h.getValue(1))
			{

				if (ph.getFrameType() == h.getValue(2))
				{
					ErrorCodeException errCode = new ErrorCodeException(metadata);
					nos.setBuffer(firstPdu);
                    Object[] args = {
                            Long.toString(errCode.getErrorCode()),
                            methodName(),
                            Long.toString( ourCallId)
                    };

                    Log.logError(ErrorMessages.translate(ErrorMessages.RPC_FAULT_RECEIVED, args));

					throw new AutomationException(
						errCode.getErrorCode(),ErrorMessages.INVOKE);

				}
                Object[] args = {
                        methodName(),
                        Long.toString(ourCallId),
                        Integer.toString(ph.getFrameType())
                };

				Log.logError(ErrorMessages.translate(ErrorMessages.RPC_PROTOCOL_ERROR, args));
				throw new RuntimeException(ErrorMessages.translate(ErrorMessages.EXPECTED_RESPONSE_BUT_GOT, Integer.toString(ph.getFrameType())));
			}

			// the allocation hint gives the initial size of the response buffer
			int bodyLen = (int)metadata.readUnsignedInt(decrypt(""), decrypt(""));
			// The remaining response fields, one short and two bytes, are read and ignored.
			metadata.readUnsignedShort(decrypt(""), decrypt(""));
			metadata.readByte(decrypt(""), decrypt(""));
			metadata.readByte(decrypt(""), decrypt(""));

			// bytes in each fragment that are not body: 24-byte header plus the auth trailer
			int rpcResponseSize = ph.getAuthLength();
			if (rpcResponseSize != 0)
			{
				rpcResponseSize += 8;
			}
			rpcResponseSize += 24;

			long available = 0;
			Enumeration parts = fragmentResponse.elements();
			while (parts.hasMoreElements())
			{
				byte[] part = (byte[])parts.nextElement();
				if (part.length < rpcResponseSize)
					throw new java.io.IOException("Response fragment of " + part.length + " bytes is shorter than its header");
				available += part.length - rpcResponseSize;
			}
			// A negative hint or one larger than the data received is replaced by the bytes
			// actually available.
			if (bodyLen < 0 || bodyLen > available)
				bodyLen = (int)Math.min(available, Integer.MAX_VALUE);

			ByteArrayOutputStream response = new ByteArrayOutputStream(bodyLen);


			Enumeration enuma = fragmentResponse.elements();
			while (enuma.hasMoreElements())
			{
				byte[] part = (byte[])enuma.nextElement();
				// Each fragment's body starts after its 24-byte header and excludes the trailer
				// size taken from the first fragment.
				response.write(part, 24, part.length - rpcResponseSize);
			}

			responseBytes = response.toByteArray();

	 		nos.setBuffer(responseBytes);

			DataChannel body = conn.newReaderWithByteOrder(responseBytes, metadataIntel);
			body.setAlignmentEnabled(true);
			readBody(body);
		}
		finally
		{
			// store the uuid back in the context
			if (callId != 0 && objectId != null)
			{
				DefaultContext.setUuid(callId, methodName(), objectId);
			}
            Connection.release(conn);
		}
	}

	abstract void writeBody(NdrOutputStream nos) throws java.io.IOException;
	abstract void readBody(DataChannel read) throws java.io.IOException;
    /**
     * XORs each character with a key chosen by its index modulo 5. Applying it twice restores the
     * input.
     */
    private static String decrypt(String s)
    {
        final char[] c = s.toCharArray();
        final int l = c.length;
        for (int i=0; i < l; i++)
        {
            int key;
            switch (i % 5)
            {
                case 0: key = 30; break;
                case 1: key = 14; break;
                case 2: key = 73; break;
                case 3: key = 68; break;
                default: key = 10; break;
            }
            c[i]^=key;
        }
        return new String(c);
    }

}
