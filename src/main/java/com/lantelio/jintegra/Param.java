package com.lantelio.jintegra;

import java.io.IOException;
import java.lang.reflect.Field;
import java.lang.reflect.InvocationTargetException;

/**
 * A parameter of a COM method, or a field of a COM structure: its VARTYPE
 * (VT_BYREF 0x4000 and VT_ARRAY 0x2000 included), its direction flags and
 * the type it refers to (a TYPEKIND: 1 record, 3 interface, 4 dispinterface,
 * 5 coclass).
 */
class Param {

	static final int IN = 2;
	static final int OUT = 4;
	static final int OPTIONAL = 8;
	static final int RETVAL = 16;

	String name;
	int vt;
	int flags;
	int assocKind;
	Uuid assocUuid;
	Class assocClass;
	int[] fixedArrayDimensions;
	int arraySizeParamIndex = -1;
	// the structure field, for a parameter that describes one
	Field field;

	Param(String name, int vt, int flags, int assocKind, String assocIid, Class assocClass) {
		this.name = name;
		this.vt = vt;
		this.flags = flags;
		this.assocKind = assocKind;
		this.assocUuid = assocIid == null ? null : new Uuid(assocIid);
		this.assocClass = assocClass;
	}

	boolean isIn() {
		return (flags & IN) != 0;
	}

	boolean isReturn() {
		return (flags & RETVAL) != 0;
	}

	// passed by reference: the value travels back to the caller
	boolean isByRef() {
		return (vt & 0x4000) != 0 || (flags & OUT) != 0;
	}

	boolean isOutOnly() {
		return (flags & OUT) != 0 && (flags & IN) == 0;
	}

	boolean isArray() {
		return (vt & 0x2000) != 0 || fixedArrayDimensions != null;
	}

	// the Java object for a received interface pointer: an instance of the
	// associated proxy class
	Object wrap(StdObjRef objRef) throws IOException {
		try {
			return assocClass.getConstructor(new Class[] { Object.class }).newInstance(new Object[] { objRef });
		} catch (InvocationTargetException e) {
			if (e.getTargetException() instanceof IOException)
				throw (IOException) e.getTargetException();
			throw new RuntimeException(e.getTargetException().toString());
		} catch (Exception e) {
			return InterfaceDesc.createProxy(objRef, assocUuid);
		}
	}

	public String toString() {
		return name;
	}
}
