package com.lantelio.jintegra;

/** The client's handle on a remote IEnumConnections, as IConnectionPoint::EnumConnections returns it. */
class ConnectionEnumerator {

	StdObjRef objRef;
	AuthInfo authInfo;

	ConnectionEnumerator(StdObjRef objRef, AuthInfo authInfo) {
		this.objRef = objRef;
		this.authInfo = authInfo;
	}
}
