/*
 * Exercises the NDR marshalling layer by writing with NdrOutputStream and reading the bytes back
 * with DataChannel, both with alignment on. It covers Variants of scalar, array and by-ref types,
 * and Marshaller reading [in] arguments and writing [in, out], [out] and [retval] values. It also
 * checks reply parsing for vtable calls, GetIDsOfNames and Invoke, plus StructDesc layout, the
 * Vector collection adapter and its enumerator, and AutomationException wrapping. Tests that
 * change the static Dispatch.diagnosticMode restore it in a finally block so later tests see the
 * default.
 */
package com.lantelio.jintegra;

import static org.junit.Assert.*;

import java.io.ByteArrayInputStream;
import java.math.BigDecimal;
import java.util.Date;
import java.util.Enumeration;
import java.util.Vector;

import org.junit.Test;

public class AutomationTest {

	/**
	 * Alignment is switched on here as in writer(), so the padding one side inserts is the padding
	 * the other side skips.
	 */
	static DataChannel reader(byte[] data) {
		DataChannel in = new DataChannel(true, new ByteArrayInputStream(data), null);
		in.setAlignmentEnabled(true);
		return in;
	}

	static NdrOutputStream writer() {
		NdrOutputStream out = new NdrOutputStream(true, null);
		out.setAlignmentEnabled(true);
		return out;
	}

	/**
	 * The value is written as a VARIANT (VT 12) and read into a fresh Variant; equal positions
	 * afterwards prove the reader consumed exactly the bytes that were written, padding included.
	 */
	private static Variant roundTrip(Object value) throws Exception {
		NdrOutputStream out = writer();
		new Variant("v", 12, value).writeContents(out);
		DataChannel in = reader(out.toByteArray());
		Variant read = new Variant("v");
		read.readContents(in);
		assertEquals(out.position, in.position);
		return read;
	}

	@Test
	public void variantsOfEachTypeRoundTrip() throws Exception {
		Object[] values = {new Integer(-7), new Short((short) 3), new Byte((byte) 9), new Long(1L << 40),
				new Float(1.5f), new Double(-2.25), Boolean.TRUE, "h\u00e9llo", new Date(1234567890000L),
				new BigDecimal("12.345")};
		// These pair with values by index as standard VARTYPE codes: Integer is VT_I4 (3), Short
		// VT_I2 (2), Byte VT_UI1 (17), Long VT_I8 (20), Float VT_R4 (4), Double VT_R8 (5), Boolean
		// VT_BOOL (11), String VT_BSTR (8), Date VT_DATE (7) and BigDecimal VT_DECIMAL (14).
		int[] vts = {3, 2, 17, 20, 4, 5, 11, 8, 7, 14};
		for (int i = 0; i < values.length; i++) {
			Variant v = roundTrip(values[i]);
			assertEquals(vts[i], v.getVT());
			assertEquals(values[i], v.getVARIANT());
		}
		Variant empty = roundTrip(null);
		// A null value travels as VT_EMPTY (0) and reads back as null.
		assertEquals(0, empty.getVT());
		assertNull(empty.getVARIANT());
		// A Character has no VARIANT type of its own, so it is sent as its char code in a short
		// and comes back as a Short.
		assertEquals(new Short((short) 'x'), roundTrip(new Character('x')).getVARIANT());
	}

	@Test
	public void safeArraysRoundTripInOneAndTwoDimensions() throws Exception {
		Variant ints = roundTrip(new int[] {1, -2, 3});
		// 0x2003 is VT_ARRAY (0x2000) combined with VT_I4, and the reader rebuilds a primitive int
		// array rather than boxed values.
		assertEquals(0x2003, ints.getVT());
		assertArrayEquals(new int[] {1, -2, 3}, (int[]) ints.getVARIANT());

		Variant strings = roundTrip(new String[] {"a", "", "bc"});
		assertEquals(0x2008, strings.getVT());
		assertArrayEquals(new String[] {"a", "", "bc"}, (Object[]) strings.getVARIANT());

		// In a VARIANT array each element carries its own type, so the Integer, the String and the
		// null all survive.
		Variant variants = roundTrip(new Object[] {new Integer(1), "x", null});
		assertEquals(0x200c, variants.getVT());
		assertArrayEquals(new Object[] {new Integer(1), "x", null}, (Object[]) variants.getVARIANT());

		double[][] matrix = {{1, 2, 3}, {4, 5, 6}};
		// A rectangular double[][] becomes one two-dimensional SAFEARRAY of VT_R8 (0x2005) and
		// reads back as rows in the same order.
		Variant twoDims = roundTrip(matrix);
		assertEquals(0x2005, twoDims.getVT());
		double[][] read = (double[][]) twoDims.getVARIANT();
		assertEquals(2, read.length);
		assertArrayEquals(matrix[0], read[0], 0);
		assertArrayEquals(matrix[1], read[1], 0);
	}

	@Test
	public void byRefVariantsAreReadThroughTheirPointers() throws Exception {
		NdrOutputStream out = writer();
		// 0x4003 is VT_BYREF with VT_I4: the int travels behind a pointer, and the reader follows
		// that pointer and keeps the by-ref type.
		new Variant("v", 0x4003, new Integer(42)).writeContents(out);
		Variant read = new Variant("v");
		read.readContents(reader(out.toByteArray()));
		assertEquals(0x4003, read.getVT());
		assertEquals(new Integer(42), read.getVARIANT());
		// VT_BYREF with VT_VARIANT (0x400c) wraps an inner VARIANT, here a string, which is
		// unwrapped back to "s".
		Variant nested = roundTrip(new Variant("v", 0x400c, "s"));
		assertEquals(0x400c, nested.getVT());
		assertEquals("s", nested.getVARIANT());
	}

	// a call as ComObjectStub serves it: the [in] arguments are read, the
	// method runs, and the [in, out] ones and the [retval] are written back
	public static class Shape {
		/**
		 * This field is static, so the StructDesc test below expects it to be left out of the
		 * layout.
		 */
		public static int instances;
		public short sides;
		public double area;
	}

	/**
	 * The Java signature has four slots. The retval has none, and each [out] or [in, out]
	 * parameter is a one-element array: count is by-ref VT_I4, scale is VT_R8, flag is an [out]
	 * VT_BOOL, and shape is a VT_RECORD (36) whose layout comes from Shape.
	 */
	private static MemberDesc member() {
		Param count = new Param("count", 0x4003, Param.IN | Param.OUT, 8, null, null);
		Param scale = new Param("scale", 5, Param.IN, 8, null, null);
		Param flag = new Param("flag", 11, Param.OUT, 8, null, null);
		Param shape = new Param("shape", 36, Param.IN | Param.OUT, 1, null, Shape.class);
		Param result = new Param("result", 3, Param.OUT | Param.RETVAL, 8, null, null);
		return new MemberDesc("m", new Class[] {int[].class, Double.TYPE, boolean[].class, Shape[].class},
				new Param[] {count, scale, flag, shape, result});
	}

	@Test
	public void serverReadsInArgumentsAndWritesOutArguments() throws Exception {
		// Only [in] data goes on the wire, in parameter order: count 7, scale 0.5, then shape's
		// sides 4 and area 12.5; flag is [out] only and takes no bytes.
		NdrOutputStream request = writer();
		request.writeInt(7, null, null);
		request.writeDouble(0.5, null, null);
		request.writeShort(4, null, null);
		request.writeDouble(12.5, null, null);
		Marshaller marshaller = new Marshaller(member());
		Object[] args = marshaller.readArguments(reader(request.toByteArray()));

		assertEquals(4, args.length);
		assertArrayEquals(new int[] {7}, (int[]) args[0]);
		assertEquals(new Double(0.5), args[1]);
		// An [out]-only argument starts as a fresh one-element array holding the default value,
		// false.
		assertArrayEquals(new boolean[1], (boolean[]) args[2]);
		Shape shape = ((Shape[]) args[3])[0];
		assertEquals(4, shape.sides);
		assertEquals(12.5, shape.area, 0);

		((int[]) args[0])[0] = 8;
		((boolean[]) args[2])[0] = true;
		shape.sides = 3;
		// Values changed in the argument arrays are what writeArguments sends back, followed by
		// the retval passed in.
		NdrOutputStream reply = writer();
		marshaller.writeArguments(reply, new Integer(-1));
		DataChannel in = reader(reply.toByteArray());
		in.setStartOffset(8);
		// The reply holds, in parameter order, count 8, then flag true as a VARIANT_BOOL of -1,
		// then shape aligned to 8 with sides 3 and area 12.5, and finally the retval -1; scale is
		// [in] only and is absent.
		assertEquals(8, in.readInt(null, null));
		assertEquals(-1, in.readShort(null, null));
		in.align(8);
		assertEquals(3, in.readShort(null, null));
		assertEquals(12.5, in.readLoggedDouble(null, null), 0);
		assertEquals(-1, in.readInt(null, null));
		assertEquals(0, in.available());
	}

	// [in] BSTR and VARIANT arguments: each pointer, then its referent
	@Test
	public void serverReadsStringAndVariantArgumentsThroughTheirPointers() throws Exception {
		// The last entry, VT_VOID (24) and optional, stands for the return and has no Java slot,
		// so the class array lists only four types.
		Param[] params = {new Param("s", 8, Param.IN, 8, null, null), new Param("v", 12, Param.IN, 8, null, null),
				new Param("missing", 12, Param.IN | Param.OPTIONAL, 8, null, null),
				new Param("none", 8, Param.IN, 8, null, null), new Param("", 24, Param.OPTIONAL, 8, null, null)};
		MemberDesc member = new MemberDesc("m", new Class[] {String.class, Object.class, Object.class, String.class}, params);
		NdrOutputStream request = writer();
		// Each pointer is written as a nonzero referent id from nextSequence, followed by its
		// referent.
		request.writeUInt32(request.nextSequence(), null, null);
		request.writeBstr("ab", null);
		request.writeUInt32(request.nextSequence(), null, null);
		new Variant("v", 12, new Double(2.5)).writeContents(request);
		request.writeUInt32(request.nextSequence(), null, null);
		// An optional argument that is not supplied is sent as VT_ERROR (10) holding
		// DISP_E_PARAMNOTFOUND, and the reader turns it into null.
		new Variant("missing", 10, Variant.DISP_E_PARAMNOTFOUND).writeContents(request);
		// A zero pointer has no referent after it, so the BSTR argument none reads as null and the
		// stream ends exactly there.
		request.writeUInt32(0, null, null);
		DataChannel in = reader(request.toByteArray());
		Object[] args = new Marshaller(member).readArguments(in);
		assertArrayEquals(new Object[] {"ab", new Double(2.5), null, null}, args);
		assertEquals(0, in.available());
	}

	// [in] long n, [in, out, size_is(n)] long data[]
	@Test
	public void conformantArrayTakesItsSizeFromAnotherArgument() throws Exception {
		// data is a by-ref int array whose element count comes from the argument at index 0, n.
		Param data = new Param("data", 0x4003, Param.IN | Param.OUT, 8, null, Integer.TYPE);
		data.arraySizeParamIndex = 0;
		MemberDesc member = new MemberDesc("m", new Class[] {Integer.TYPE, int[][].class},
				new Param[] {new Param("n", 3, Param.IN, 8, null, null), data, new Param("", 24, Param.OPTIONAL, 8, null, null)});
		NdrOutputStream request = writer();
		// After n = 3 come the array's maximum count 3, offset 0 and actual count 3, then the
		// elements 10, 20 and 30.
		int[] wire = {3, 3, 0, 3, 10, 20, 30};
		for (int i = 0; i < wire.length; i++)
			request.writeInt(wire[i], null, null);
		Marshaller marshaller = new Marshaller(member);
		Object[] args = marshaller.readArguments(reader(request.toByteArray()));
		// A by-ref argument arrives wrapped in a one-element outer array, so the int array sits at
		// index 0.
		int[] values = ((int[][]) args[1])[0];
		assertArrayEquals(new int[] {10, 20, 30}, values);

		// The reply repeats the same three counts with the edited elements; n is [in] only and the
		// VT_VOID return adds nothing, so the stream holds exactly six ints.
		values[1] = -1;
		NdrOutputStream reply = writer();
		marshaller.writeArguments(reply, null);
		DataChannel in = reader(reply.toByteArray());
		int[] expected = {3, 0, 3, 10, -1, 30};
		for (int i = 0; i < expected.length; i++)
			assertEquals(expected[i], in.readInt(null, null));
		assertEquals(0, in.available());
	}

	public static class Cells {
		public int[] values;
	}

	// a fixed-size array argument, then an int; and a record (VT_USERDEFINED of TKIND_RECORD)
	// travelling inline, then a BSTR: each is read once, and what follows stays in step
	@Test
	public void fixedArrayAndInlineRecordArgumentsLeaveTheRestInStep() throws Exception {
		// A fixed-size array is read as exactly two ints with no count prefix; the Java type comes
		// from the int[] field given to the Param.
		Param cells = new Param("cells", 3, Param.IN, 8, null, null);
		cells.fixedArrayDimensions = new int[] {2};
		cells.field = Cells.class.getField("values");
		MemberDesc member = new MemberDesc("m", new Class[] {int[].class, Integer.TYPE}, new Param[] {cells,
				new Param("n", 3, Param.IN, 8, null, null), new Param("", 24, Param.OPTIONAL, 8, null, null)});
		NdrOutputStream request = writer();
		request.writeInt(1, null, null);
		request.writeInt(2, null, null);
		request.writeInt(9, null, null);
		DataChannel in = reader(request.toByteArray());
		Object[] args = new Marshaller(member).readArguments(in);
		assertArrayEquals(new int[] {1, 2}, (int[]) args[0]);
		assertEquals(new Integer(9), args[1]);
		assertEquals(0, in.available());

		// A record of type VT_USERDEFINED (29) is read inline as sides and then area, padded for
		// the double, and the BSTR pointer after it must still line up.
		member = new MemberDesc("m", new Class[] {Shape.class, String.class}, new Param[] {
				new Param("shape", 29, Param.IN, 1, null, Shape.class), new Param("s", 8, Param.IN, 8, null, null),
				new Param("", 24, Param.OPTIONAL, 8, null, null)});
		request = writer();
		request.writeShort(4, null, null);
		request.writeDouble(12.5, null, null);
		request.writeUInt32(request.nextSequence(), null, null);
		request.writeBstr("ab", null);
		in = reader(request.toByteArray());
		args = new Marshaller(member).readArguments(in);
		assertEquals(4, ((Shape) args[0]).sides);
		assertEquals(12.5, ((Shape) args[0]).area, 0);
		assertEquals("ab", args[1]);
		assertEquals(0, in.available());
	}

	@Test
	public void arrayArgumentTravelsAsASafeArray() throws Exception {
		// A VT_ARRAY parameter comes in through a pointer to a SAFEARRAY, so the request writes a
		// referent id and then the array through writeTo.
		Param values = new Param("values", 0x2003, Param.IN, 8, null, null);
		MemberDesc member = new MemberDesc("m", new Class[] {int[].class},
				new Param[] {values, new Param("r", 24, Param.OUT | Param.RETVAL, 8, null, null)});
		NdrOutputStream request = writer();
		request.writeUInt32(request.nextSequence(), null, null);
		new Variant("values", 0x2003, new int[] {5, 6}).writeTo(request, "values");
		Object[] args = new Marshaller(member).readArguments(reader(request.toByteArray()));
		assertArrayEquals(new int[] {5, 6}, (int[]) args[0]);
	}

	// the reply to a vtable call: the ORPCTHAT that ServerCallTask puts first, then the HRESULT
	@Test
	public void failingHresultOfAVtableCallIsThrownWithItsCode() throws Exception {
		MemberDesc member = new MemberDesc("m", new Class[] {Integer.TYPE}, new Param[] {
				new Param("x", 3, Param.IN, 8, null, null), new Param("", 24, Param.OPTIONAL, 8, null, null)});
		// With 0 the check passes, and the assertEquals(0, i) catches any failing result that did
		// not throw; with E_FAIL (0x80004005) the exception must carry that code.
		long[] results = {0, 0x80004005L};
		for (int i = 0; i < results.length; i++) {
			NdrOutputStream reply = writer();
			PduConnectionHandler.writeErrorResponse(reply, null);
			reply.writeUInt32(results[i], null, null);
			Dispatch.VtblCall call = new Dispatch.VtblCall(new Marshaller(member), "m", 7);
			call.readBody(reader(reply.toByteArray()));
			try {
				call.check();
				assertEquals(0, i);
			} catch (AutomationException e) {
				assertEquals(0x80004005L, e.getCode());
			}
		}
	}

	// the replies to IDispatch::GetIDsOfNames and Invoke (MS-OAUT 3.1.4.3, 3.1.4.4) after their ORPCTHAT
	@Test
	public void dispatchRepliesGiveTheIdTheResultOrTheException() throws Exception {
		NdrOutputStream reply = writer();
		PduConnectionHandler.writeErrorResponse(reply, null);
		// GetIDsOfNames returns an array of DISPIDs: here a count of 1, the id 7, then HRESULT 0.
		reply.writeUInt32(1, null, null);
		reply.writeInt(7, null, null);
		reply.writeUInt32(0, null, null);
		GetIdsOfNames ids = new GetIdsOfNames("Name");
		ids.readBody(reader(reply.toByteArray()));
		assertFalse(ids.isFailed());
		assertEquals(7, ids.getId());

		// One InvokeRequest is reused: each readBody replaces the result of the previous reply
		// before check runs.
		Dispatch.InvokeRequest invoke = new Dispatch.InvokeRequest(7, 2, new Object[0]);
		invoke.readBody(reader(invokeReply("x", 0, null, 0)));
		invoke.check();
		assertEquals("x", invoke.result.getVARIANT());

		// The call's HRESULT is DISP_E_EXCEPTION (0x80020009), but the exception thrown carries
		// the scode, source and description from the EXCEPINFO.
		invoke.readBody(reader(invokeReply(null, 0x80040201L, "src", 0x80020009L)));
		try {
			invoke.check();
			fail();
		} catch (AutomationException e) {
			assertEquals(0x80040201L, e.getCode());
			assertEquals("src", e.getSource());
			assertEquals("desc", e.getDescription());
		}
	}

	/**
	 * After the ORPCTHAT come the result VARIANT pointer and referent, then the EXCEPINFO fields,
	 * with pointers for source and description that are nonzero only when a source is given. Next
	 * come the BSTR referents, then two zero words for the argument-error and by-ref array parts,
	 * and last the HRESULT.
	 */
	private static byte[] invokeReply(Object result, long scode, String source, long hresult) throws Exception {
		NdrOutputStream out = writer();
		PduConnectionHandler.writeErrorResponse(out, null);
		out.writeUInt32(out.nextSequence(), null, null);
		new Variant("r", 12, result).writeContents(out);
		out.writeShort(0, null, null);
		out.writeShort(0, null, null);
		out.writeUInt32(source == null ? 0 : out.nextSequence(), null, null);
		out.writeUInt32(source == null ? 0 : out.nextSequence(), null, null);
		out.writeUInt32(0, null, null);
		out.writeUInt32(0, null, null);
		out.writeUInt32(0, null, null);
		out.writeUInt32(0, null, null);
		out.writeUInt32(scode, null, null);
		if (source != null) {
			out.writeBstr(source, null);
			out.writeBstr("desc", null);
		}
		out.writeUInt32(0, null, null);
		out.writeUInt32(0, null, null);
		out.writeUInt32(hresult, null, null);
		return out.toByteArray();
	}

	@Test
	public void structLayoutFollowsItsPublicInstanceFields() {
		// forClass caches by class, so asking twice yields the same descriptor.
		StructDesc desc = StructDesc.forClass(Shape.class);
		assertSame(desc, StructDesc.forClass(Shape.class));
		assertEquals(2, desc.fields.length);
		assertEquals("sides", desc.fields[0].name);
		assertEquals(2, desc.fields[0].vt);
		assertEquals(5, desc.fields[1].vt);
		// The record's alignment is that of its widest field, the 8-byte double.
		assertEquals(8, desc.alignment());
	}

	@Test
	public void vectorIsACollectionOfOneBasedItems() throws Exception {
		Vector vector = new Vector();
		// canHandle binds the collector to the object when it accepts it; an ArrayList is refused
		// and the Vector accepted.
		JavaUtilVectorCollector collector = new JavaUtilVectorCollector();
		assertFalse(collector.canHandle(new java.util.ArrayList()));
		assertTrue(collector.canHandle(vector));
		// Arguments are item, key, before and after, with one-based positions. b is appended, a
		// goes before 1, c after 1, and d is appended, giving a, c, b, d.
		collector.add("b", null, null, null);
		collector.add("a", null, new Integer(1), null);
		collector.add("c", null, null, new Integer(1));
		collector.add("d", null, null, null);
		assertEquals(4, collector.count());
		assertEquals("a", collector.item(new Integer(1)));
		// An index wrapped in an array is unwrapped, and the short 3 picks b.
		assertEquals("b", collector.item(new Object[] {new Short((short) 3)}));
		collector.remove(new Integer(4));
		// A number removes by position (4 removes d), anything else by value, leaving c, b.
		collector.remove("a");
		assertEquals(2, collector.count());
		assertEquals("c", collector.item(new Integer(1)));
	}

	// in diagnostic mode a number names the element itself, for remove as for add's before and after
	@Test
	public void diagnosticModeRemovesANumberByValueOnly() throws Exception {
		Vector vector = new Vector();
		vector.addElement(new Integer(3));
		vector.addElement(new Integer(1));
		vector.addElement(new Integer(2));
		JavaUtilVectorCollector collector = new JavaUtilVectorCollector();
		collector.canHandle(vector);
		Dispatch.diagnosticMode = true;
		try {
			// In diagnostic mode the Integer 1 is removed as the value 1, not as position 1, which
			// would have removed 3.
			collector.remove(new Integer(1));
		} finally {
			Dispatch.diagnosticMode = false;
		}
		assertEquals(java.util.Arrays.asList(new Integer(3), new Integer(2)), vector);
	}

	@Test
	public void collectionErrorsAreInvalidArgument() throws Exception {
		Vector vector = new Vector();
		vector.addElement(null);
		JavaUtilVectorCollector collector = new JavaUtilVectorCollector();
		collector.canHandle(vector);
		// A key not present, a null key, and position 1 holding a null element all fail with
		// 0x80020005.
		Object[] keys = {"one", null, new Integer(1)};
		for (int i = 0; i < keys.length; i++) {
			try {
				collector.item(keys[i]);
				fail();
			} catch (AutomationException e) {
				assertEquals(0x80020005L, e.getCode());
			}
		}
		try {
			collector.remove(null);
			fail();
		} catch (AutomationException e) {
			assertEquals(0x80020005L, e.getCode());
		}
	}

	@Test
	public void newEnumIsAnEnumVariantThatCanResetAndClone() throws Exception {
		Vector vector = new Vector();
		vector.addElement("a");
		vector.addElement("b");
		vector.addElement("c");
		JavaUtilVectorCollector collector = new JavaUtilVectorCollector();
		collector.canHandle(vector);
		// Next places its items as an array in rgVar[0] and the count in fetched[0].
		EnumerationWrapper e = (EnumerationWrapper) collector._NewEnum();
		Object[] rgVar = new Object[1];
		int[] fetched = new int[1];
		e.Next(2, rgVar, fetched);
		assertEquals(2, fetched[0]);
		assertArrayEquals(new Object[] {"a", "b"}, (Object[]) rgVar[0]);
		Object[] clone = new Object[1];
		// The clone starts where the original stands after two fetches, so it yields only c.
		e.Clone(clone);
		// Asking for five items when one remains returns just that one.
		e.Next(5, rgVar, fetched);
		assertEquals(1, fetched[0]);
		assertEquals("c", ((Object[]) rgVar[0])[0]);
		assertFalse(e.hasMoreElements());
		e.Reset();
		// Reset rewinds to a, and Skip(1) passes it so b comes next.
		e.Skip(1);
		assertEquals("b", e.nextElement());
		Enumeration copy = (Enumeration) clone[0];
		assertEquals("c", copy.nextElement());
		assertFalse(copy.hasMoreElements());
	}

	@Test
	public void serverFailureBecomesDispException() {
		AutomationException own = new AutomationException(0x80004005L, "failed");
		// An AutomationException passes through wrap unchanged.
		assertSame(own, AutomationException.wrap(own));
		// Any other throwable becomes DISP_E_EXCEPTION (0x80020009), with its class name as source
		// and its message as description.
		AutomationException wrapped = AutomationException.wrap(new IllegalStateException("bad"));
		assertEquals(0x80020009L, wrapped.getCode());
		assertEquals("java.lang.IllegalStateException", wrapped.getSource());
		assertEquals("bad", wrapped.getDescription());
	}
}
