/*
 * Marshals a Java event sink as an IUnknown object reference, sends it as the call's argument and,
 * once the reply is read, exposes the cookie the server returned. writeBody must run before
 * readBody. readBody reads the cookie first and then throws an AutomationException when the
 * reply's HRESULT is not zero.
 */
package com.lantelio.jintegra;

import java.io.IOException;

/**
 * IConnectionPoint::Advise: hands the event sink to a connection point and
 * receives the cookie of the connection.
 */
class Advise extends Rpc {

	private StdObjRef objRef;
	private long cookie;

	Advise(Object sink) throws IOException {
		objRef = ObjectRegistry.marshal(sink, InterfaceIds.IID_IUNKNOWN, null);
	}

	StdObjRef getObjRef() {
		return objRef;
	}

	long getCookie() {
		return cookie;
	}

	String methodName() {
		return "Advise";
	}

	void writeBody(NdrOutputStream out) throws IOException {
		out.beginLog(methodName());
		writeHeader(out);
		out.writeUInt32(out.nextSequence(), null, null);
		objRef.writeTo(out, InterfaceIds.IID_IUNKNOWN, false);
		out.end();
	}

	void readBody(DataChannel in) throws IOException {
		in.beginLog(methodName());
		readHeader(in);
		cookie = in.readUnsignedInt(null, null);
		long hresult = in.readUnsignedInt(null, null);
		in.end();
		if (hresult != 0)
			throw new AutomationException(hresult);
	}

	int opnum() {
		// Opnum 5 is Advise's position in the IConnectionPoint vtable, after the three IUnknown
		// methods and GetConnectionInterface and GetConnectionPointContainer.
		return 5;
	}
}
