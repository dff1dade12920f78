/*
 * A Variant keeps a VARTYPE, its Java value and, for VT_ERROR, the HRESULT in returnValue.
 * writeContents and readContents carry the whole wireVARIANT with its size and header, while
 * writeTo and readFrom carry only the arm of a type the caller already knows. writeArm and readArm
 * switch on vt: the 0x4000 bit adds a referent id, the 0x2000 bit goes to the SAFEARRAY code, and
 * interface arms go through ObjectRegistry and StdObjRef. coerceArray fits numbers and nested
 * arrays to a Java parameter type.
 */
package com.lantelio.jintegra;

import java.io.IOException;
import java.lang.reflect.Array;
import java.math.BigDecimal;
import java.util.Date;

/**
 * A VARIANT (MS-OAUT 2.2.29): a VARTYPE and the Java value it carries, read
 * and written as a wireVARIANTStr, with BSTRs as FLAGGED_WORD_BLOBs, interface
 * pointers as MInterfacePointers and arrays as SAFEARRAYs (2.2.30).
 */
class Variant {

	/**
	 * A VT_ERROR with this HRESULT marks an omitted optional argument. Both the long constructor
	 * and readContents keep it in returnValue and set value to null.
	 */
	static final long DISP_E_PARAMNOTFOUND = 0x80020004L;

	String name;
	int vt;
	Object value;
	// the HRESULT of a VT_ERROR
	long returnValue;

	Variant(String name) {
		this.name = name;
	}

	// VT_VARIANT (12) takes the type of the value
	Variant(String name, int vt, Object value) {
		this.name = name;
		// A Variant passed as the value is copied whole and vt is ignored, so wrapping one of vt 8
		// with vt 3 still gives vt 8.
		if (value instanceof Variant) {
			Variant v = (Variant) value;
			this.vt = v.vt;
			this.value = v.value;
			this.returnValue = v.returnValue;
			return;
		}
		// For example, vt 12 with an Integer becomes 3, with a String 8, and with null 0.
		this.vt = vt == 12 ? vtOf(value) : vt;
		this.value = value;
		if (this.vt == 10 && value instanceof Number)
			returnValue = ((Number) value).longValue();
	}

	Variant(String name, int vt, long value) {
		this.name = name;
		this.vt = vt;
		this.returnValue = value;
		this.value = vt == 10 && value == DISP_E_PARAMNOTFOUND ? null : new Long(value);
	}

	int getVT() {
		return vt;
	}

	// the Java value: null for VT_EMPTY, VT_NULL and a missing argument
	Object getVARIANT() {
		return value;
	}

	public String toString() {
		return name + " " + vt + " " + value;
	}

	// the VARTYPE that carries a Java value
	static int vtOf(Object value) {
		if (value == null)
			return 0;
		// Arrays report the array bit with the innermost element type at any depth: int[][] gives
		// 0x2003, and Object[] gives 0x200C.
		if (value.getClass().isArray()) {
			Class type = value.getClass().getComponentType();
			while (type.isArray())
				type = type.getComponentType();
			return 0x2000 | (type == Object.class ? 12 : vtOf(type));
		}
		// StructDesc has no mapping for Character, which would make it a record, so it is sent as
		// VT_UI2 instead.
		if (value instanceof Character)
			return 18;
		return vtOf(value.getClass());
	}

	/**
	 * Records (36) and VT_VARIANT (12) become VT_DISPATCH, so any other class, such as a Vector,
	 * is marshalled as an object.
	 */
	private static int vtOf(Class type) {
		int vt = StructDesc.vtOf(type);
		return vt == 36 || vt == 12 ? 9 : vt;
	}

	/** Writes the wireVARIANTStr: the header, the union discriminant and the arm of vt. */
	void writeContents(NdrOutputStream out) throws IOException {
		out.beginTag(8);
		out.beginLog(name);
		// The body goes into its own stream so that its length is known before clSize is written.
		NdrOutputStream body = out.newChildStream();
		body.setStartOffset(4);
		body.writeUInt32(0, null, null);
		body.writeShort(vt, name, null);
		body.writeShort(0, null, null);
		body.writeShort(0, null, null);
		body.writeShort(0, null, null);
		body.writeUInt32(vt, null, null);
		// For VT_ERROR the HRESULT is sent, so a missing argument, whose value is null, still goes
		// out as 0x80020004.
		writeArm(body, vt, vt == 10 ? new Long(returnValue) : value);
		byte[] bytes = body.toByteArray();
		// clSize counts 8-byte units, clSize itself included, rounded up: a 20-byte body gives (20
		// + 4 + 7) / 8 = 3.
		out.writeUInt32((bytes.length + 4 + 7) / 8, null, null);
		out.writeBytes(bytes, 0, bytes.length, null);
		out.end();
	}

	/** Writes the value as the arm of its VARTYPE (for an array: a pointer and the SAFEARRAY). */
	void writeTo(NdrOutputStream out, String name) throws IOException {
		out.beginLog(name);
		writeArm(out, vt, value);
		out.end();
	}

	/** Reads a wireVARIANTStr. */
	void readContents(DataChannel in) throws IOException {
		in.align(8);
		in.beginLog(name);
		in.readUnsignedInt(null, null);
		in.readUnsignedInt(null, null);
		vt = in.readUnsignedShort(name, null);
		in.readUnsignedShort(null, null);
		in.readUnsignedShort(null, null);
		in.readUnsignedShort(null, null);
		in.readUnsignedInt(null, null);
		value = readArm(in, vt);
		if (vt == 10) {
			returnValue = ((Long) value).longValue();
			if (returnValue == DISP_E_PARAMNOTFOUND)
				value = null;
		}
		in.end();
	}

	/** Reads the arm of a VARTYPE and returns its value. */
	Object readFrom(DataChannel in, int vt) throws IOException {
		// The 0x4000 bit is dropped before readArm, so no referent id is read for it.
		this.vt = vt & ~0x4000;
		value = readArm(in, this.vt);
		return value;
	}

	static void writeEmpty(NdrOutputStream out) throws IOException {
		new Variant(null, 0, null).writeContents(out);
	}

	private static void writeArm(NdrOutputStream out, int vt, Object value) throws IOException {
		// A by-reference type writes a referent id first. A VARIANT by reference adds a second id
		// and a whole nested wireVARIANT whose vt comes from the value.
		if ((vt & 0x4000) != 0) {
			out.writeUInt32(out.nextSequence(), null, null);
			vt &= ~0x4000;
			if (vt == 12) {
				out.writeUInt32(out.nextSequence(), null, null);
				new Variant(null, 12, value).writeContents(out);
				return;
			}
		}
		if ((vt & 0x2000) != 0) {
			// vt & 0xfff drops the array bit, so 0x2003 writes a SAFEARRAY of VT_I4.
			writeSafeArray(out, vt & 0xfff, value);
			return;
		}
		// A value that is not a number writes 0 in a numeric arm. A Character is sent as its code,
		// so 'A' gives 65.
		Number number = value instanceof Number ? (Number) value : new Long(0);
		if (value instanceof Character)
			number = new Integer(((Character) value).charValue());
		// Cases are grouped by wire width: 2 bytes, 4 bytes, unsigned 4 bytes for VT_ERROR, and 8
		// bytes for VT_CY, VT_I8 and VT_UI8.
		switch (vt) {
		case 0:
		case 1:
			return;
		case 2:
		case 18:
			out.writeShort(number.shortValue(), null, null);
			return;
		case 3:
		case 19:
		case 22:
		case 23:
			out.writeInt(number.intValue(), null, null);
			return;
		case 10:
		case 25:
			out.writeUInt32(number.longValue(), null, null);
			return;
		case 4:
			out.writeFloat(number.floatValue(), null, null);
			return;
		case 5:
			out.writeDouble(number.doubleValue(), null, null);
			return;
		case 6:
		case 20:
		case 21:
			out.writeHyper(number.longValue(), null, null);
			return;
		case 7:
			out.writeDate((Date) value, null);
			return;
		case 11:
			// Only Boolean.TRUE gives -1; anything else, null included, gives 0.
			out.writeShort(Boolean.TRUE.equals(value) ? -1 : 0, null, null);
			return;
		case 14:
			out.writeDecimal((BigDecimal) value, null);
			return;
		case 16:
		case 17:
			out.writeByte(number.byteValue(), null, null);
			return;
		case 8:
			out.writeUInt32(out.nextSequence(), null, null);
			out.writeBstr((String) value, null);
			return;
		case 9:
		case 13:
			writeInterface(out, vt, value);
			return;
		default:
			throw new RuntimeException(ErrorMessages.translate(ErrorMessages.CANNOT_CREATE_VARIANT_FOR, value, Integer.toString(vt)));
		}
	}

	private static void writeInterface(NdrOutputStream out, int vt, Object value) throws IOException {
		if (value == null) {
			out.writeUInt32(0, null, null);
			return;
		}
		out.writeUInt32(out.nextSequence(), null, null);
		writeObjRef(out, vt, value);
	}

	// the MInterfacePointer of an object, as IDispatch (vt 9) or IUnknown
	private static void writeObjRef(NdrOutputStream out, int vt, Object value) throws IOException {
		// The caller has already written the referent id, so writeTo is called without one.
		Uuid iid = vt == 9 ? InterfaceIds.IID_IDISPATCH : InterfaceIds.IID_IUNKNOWN;
		ObjectRegistry.marshal(value, iid, null).writeTo(out, iid, false);
	}

	private static Object readArm(DataChannel in, int vt) throws IOException {
		// Mirrors writeArm: referent ids are read and dropped, and a VARIANT by reference yields
		// the nested value.
		if ((vt & 0x4000) != 0) {
			in.readUnsignedInt(null, null);
			vt &= ~0x4000;
			if (vt == 12) {
				in.readUnsignedInt(null, null);
				Variant v = new Variant(null);
				v.readContents(in);
				return v.value;
			}
		}
		if ((vt & 0x2000) != 0)
			return readSafeArray(in, vt & 0xfff);
		switch (vt) {
		case 0:
		case 1:
			return null;
		case 2:
		case 18:
			return new Short(in.readShort(null, null));
		case 3:
		case 19:
		case 22:
		case 23:
			return new Integer(in.readInt(null, null));
		case 10:
		case 25:
			return new Long(in.readUnsignedInt(null, null));
		case 4:
			return new Float(in.readLoggedFloat(null, null));
		case 5:
			return new Double(in.readLoggedDouble(null, null));
		case 6:
		case 20:
		case 21:
			return new Long(in.readAlignedLong(null, null));
		case 7:
			return in.readDate(null);
		case 11:
			return new Boolean(in.readShort(null, null) != 0);
		case 14:
			return in.readDecimal(null);
		case 16:
		case 17:
			return new Byte((byte) in.readUnsignedByte(null, null));
		case 8:
			if (in.readUnsignedInt(null, null) == 0)
				return null;
			return in.readWideString(null);
		case 9:
		case 13:
			return readInterface(in);
		default:
			throw new RuntimeException(ErrorMessages.translate(ErrorMessages.CANNOT_READ_VT, Integer.toString(vt)));
		}
	}

	private static Object readInterface(DataChannel in) throws IOException {
		if (in.readUnsignedInt(null, null) == 0)
			return null;
		return readObjRef(in);
	}

	// the object of an MInterfacePointer: a local object or a proxy
	private static Object readObjRef(DataChannel in) throws IOException {
		// Passes false because readInterface already read the referent id; the length prefix and
		// the OBJREF follow.
		StdObjRef objRef = new StdObjRef(false, in);
		Object o = ObjectRegistry.unwrap(objRef);
		// When there is no local object, the proxy class of the OBJREF's IID is used, or Dispatch
		// when none is known.
		return o != null ? o : InterfaceDesc.createProxy(objRef, objRef.iid);
	}

	// SAFEARRAY union arms (SF_TYPE) by the VARTYPE of the elements
	private static int sfType(int vt) {
		// The choice goes by element width: VT_R4 (4) maps to 3, and VT_DATE (7) to 20.
		switch (vt) {
		case 16:
		case 17:
			return 16;
		case 2:
		case 11:
		case 18:
			return 2;
		case 3:
		case 4:
		case 10:
		case 19:
		case 22:
		case 23:
		case 25:
			return 3;
		case 5:
		case 6:
		case 7:
		case 20:
		case 21:
			return 20;
		case 8:
		case 9:
		case 12:
		case 13:
			return vt;
		default:
			throw new RuntimeException(ErrorMessages.translate(ErrorMessages.ARRAYS_OF_TYPE_NOT_SUPPORTED, Integer.toString(vt)));
		}
	}

	// cbElements: the size of an element on a 32-bit wire
	private static int elementSize(int sf) {
		switch (sf) {
		case 16:
			return 1;
		case 2:
			return 2;
		case 20:
			return 8;
		case 12:
			return 16;
		default:
			return 4;
		}
	}

	// fFeatures: FADF_HAVEVARTYPE and FADF_BSTR, FADF_UNKNOWN, FADF_DISPATCH or FADF_VARIANT
	private static int features(int sf) {
		// 0x80 is set on every array; BSTR arrays add 0x100, giving 0x180.
		switch (sf) {
		case 8:
			return 0x180;
		case 13:
			return 0x280;
		case 9:
			return 0x480;
		case 12:
			return 0x880;
		default:
			return 0x80;
		}
	}

	// a SAFEARRAY of one or two dimensions (a Java array of arrays): pointer,
	// wireSAFEARRAY_ with the bounds of the last dimension first, and the
	// elements with the first index running fastest
	private static void writeSafeArray(NdrOutputStream out, int vt, Object array) throws IOException {
		if (array == null) {
			out.writeUInt32(0, null, null);
			return;
		}
		int rows = Array.getLength(array);
		boolean twoDims = array.getClass().getComponentType().isArray();
		// Every row is taken to have the length of row 0, and an empty two-dimensional array has
		// no columns.
		int columns = !twoDims ? 1 : rows == 0 ? 0 : Array.getLength(Array.get(array, 0));
		Object[] elements = new Object[rows * columns];
		// Elements are stored column-major: in a 2 x 3 array, element [1][2] goes to 1 + 2 * 2 =
		// 5.
		for (int i = 0; i < rows; i++)
			for (int j = 0; j < columns; j++)
				elements[i + j * rows] = twoDims ? Array.get(Array.get(array, i), j) : Array.get(array, i);
		int count = elements.length;
		int sf = sfType(vt);
		out.writeUInt32(out.nextSequence(), null, null);
		out.writeUInt32(twoDims ? 2 : 1, null, null);
		out.writeShort(twoDims ? 2 : 1, null, null);
		out.writeShort(features(sf), null, null);
		out.writeUInt32(elementSize(sf), null, null);
		out.writeUInt32(0, null, null);
		// The SF_TYPE is written as sfType and again as the union discriminant, followed by the
		// arm's element count and a referent id for the elements.
		out.writeUInt32(sf, null, null);
		out.writeUInt32(sf, null, null);
		out.writeUInt32(count, null, null);
		out.writeUInt32(out.nextSequence(), null, null);
		// Each bound is written as a count with lower bound 0, columns before rows.
		if (twoDims) {
			out.writeUInt32(columns, null, null);
			out.writeUInt32(0, null, null);
		}
		out.writeUInt32(rows, null, null);
		out.writeUInt32(0, null, null);
		out.writeUInt32(count, null, null);
		if (sf == 8 || sf == 9 || sf == 12 || sf == 13) {
			// All referent ids come first, then the referents in order. A null interface gets id 0
			// and nothing after it, while BSTRs and VARIANTs always get an id.
			for (int i = 0; i < count; i++)
				out.writeUInt32(sf != 8 && sf != 12 && elements[i] == null ? 0 : out.nextSequence(), null, null);
			for (int i = 0; i < count; i++) {
				if (sf == 8)
					out.writeBstr((String) elements[i], null);
				else if (sf == 12)
					new Variant(null, 12, elements[i]).writeContents(out);
				else if (elements[i] != null)
					writeObjRef(out, sf, elements[i]);
			}
			return;
		}
		for (int i = 0; i < count; i++)
			writeArm(out, vt, elements[i]);
	}

	// a SAFEARRAY as a Java array (of arrays, for two dimensions)
	private static Object readSafeArray(DataChannel in, int vt) throws IOException {
		if (in.readUnsignedInt(null, null) == 0)
			return null;
		in.readUnsignedInt(null, null);
		int dims = in.readUnsignedShort(null, null);
		in.readUnsignedShort(null, null);
		in.readUnsignedInt(null, null);
		in.readUnsignedInt(null, null);
		int sf = (int) in.readUnsignedInt(null, null);
		in.readUnsignedInt(null, null);
		in.readUnsignedInt(null, null);
		in.readUnsignedInt(null, null);
		// For 0x800d the arm carries an IID, which is skipped, and the elements are read as
		// VT_UNKNOWN.
		if (sf == 0x800d)
			in.readUuid(null, null);
		if (dims > 2)
			throw new RuntimeException(ErrorMessages.translate(ErrorMessages.ARRAYS_WITH_MORE_THAN_TWO_DIMENSIONS_NOT_SUPPORTED, Integer.toString(dims)));
		int columns = 1;
		// Bounds arrive columns first; lower bounds are ignored, so indexing starts at 0.
		if (dims == 2) {
			columns = (int) in.readUnsignedInt(null, null);
			in.readInt(null, null);
		}
		int rows = (int) in.readUnsignedInt(null, null);
		in.readInt(null, null);
		int count = rows * columns;
		in.readUnsignedInt(null, null);
		// When vt names no element type (VT_EMPTY, or VT_VARIANT over another SF_TYPE), the
		// SF_TYPE decides instead, so SF_BSTR gives String elements.
		if (vt == 0 || vt == 12 && sf != 12)
			vt = sf == 0x800d ? 13 : sf;
		Object array = Array.newInstance(javaType(vt), count);
		// Pointer elements: the ids come first, then one referent for each non-zero id, so null
		// entries stay unset.
		if (sf == 8 || sf == 9 || sf == 12 || sf == 13 || sf == 0x800d) {
			long[] pointers = new long[count];
			for (int i = 0; i < count; i++)
				pointers[i] = in.readUnsignedInt(null, null);
			for (int i = 0; i < count; i++) {
				if (pointers[i] == 0)
					continue;
				if (sf == 8) {
					Array.set(array, i, in.readWideString(null));
				} else if (sf == 12) {
					Variant v = new Variant(null);
					v.readContents(in);
					Array.set(array, i, v.value);
				} else {
					Array.set(array, i, readObjRef(in));
				}
			}
		} else {
			for (int i = 0; i < count; i++)
				Array.set(array, i, readArm(in, vt));
		}
		if (dims < 2)
			return array;
		// Passing {rows, columns} builds an array of rows arrays of columns each. Element i goes
		// to [i % rows][i / rows], undoing the column-major order: with 2 rows, i = 5 gives
		// [1][2].
		Object result = Array.newInstance(javaType(vt), new int[] { rows, columns });
		for (int i = 0; i < count; i++)
			Array.set(Array.get(result, i % rows), i / rows, Array.get(array, i));
		return result;
	}

	// the Java element type of an array of a VARTYPE
	private static Class javaType(int vt) {
		// VT_ERROR maps to long to match the Long that readArm returns. VT_DECIMAL, VT_VARIANT and
		// interface types fall back to Object.
		switch (vt) {
		case 2:
		case 18:
			return Short.TYPE;
		case 3:
		case 19:
		case 22:
		case 23:
			return Integer.TYPE;
		case 4:
			return Float.TYPE;
		case 5:
			return Double.TYPE;
		case 6:
		case 10:
		case 20:
		case 21:
		case 25:
			return Long.TYPE;
		case 7:
			return Date.class;
		case 8:
			return String.class;
		case 11:
			return Boolean.TYPE;
		case 16:
		case 17:
			return Byte.TYPE;
		default:
			return Object.class;
		}
	}

	/** Copies an array into an array of another element type, converting numbers and nested arrays. */
	static Object coerceArray(Object array, Class type) {
		// ObjectProxy wraps one argument in a one-element Object[] and takes element 0 of the
		// result, so converting that array converts a single value.
		int count = Array.getLength(array);
		Object result = Array.newInstance(type, count);
		for (int i = 0; i < count; i++) {
			Object element = Array.get(array, i);
			// Nested arrays recurse with the component type: an Object[] of Shorts fitted to int[]
			// gives an int[].
			if (type.isArray() && element != null && element.getClass().isArray())
				element = coerceArray(element, type.getComponentType());
			else if (element instanceof Number && type.isPrimitive()) {
				Number n = (Number) element;
				if (type == Integer.TYPE)
					element = new Integer(n.intValue());
				else if (type == Short.TYPE)
					element = new Short(n.shortValue());
				else if (type == Byte.TYPE)
					element = new Byte(n.byteValue());
				else if (type == Long.TYPE)
					element = new Long(n.longValue());
				else if (type == Float.TYPE)
					element = new Float(n.floatValue());
				else if (type == Double.TYPE)
					element = new Double(n.doubleValue());
			}
			Array.set(result, i, element);
		}
		return result;
	}
}
