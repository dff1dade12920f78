/*
 * Encodes the arguments of one described member call into a two-pass wire layout and decodes them
 * back. buildRequest writes a header and every in-parameter, writeArguments writes by-reference
 * parameters and the result, and readArguments and readOutParameters read them back. Every
 * parameter goes through the same routine twice, with firstPass switched from true to false in
 * between. The first pass handles inline values and pointer ids, and the second handles what those
 * ids point to. Reading queues pointer ids in pointerIds during the first pass and takes them back
 * in the same order in the second. setVersion must run before buildRequest.
 */
package com.lantelio.jintegra;

import java.io.IOException;
import java.lang.reflect.Array;
import java.math.BigDecimal;
import java.util.Date;
import java.util.Vector;

public class Marshaller {

	/**
	 * Its params, paramTypes, method and name drive every loop below, and the argument loops index
	 * params and args by the same position.
	 */
	MemberDesc memberDesc;
	Uuid interfaceId;
	/**
	 * Zero means setVersion was never called, and buildRequest refuses to run in that state.
	 */
	int majorVersion = 0;
	int minorVersion = 0;
	/**
	 * One slot per argument. A by-reference or out argument is a one-element array, and its slot 0
	 * carries the value both ways.
	 */
	Object[] args;
	static volatile int sequence;
	/**
	 * Filled on first use in readOutParameters and reused for every later comparison.
	 */
	static Class enumerationArrayClass;

	/**
	 * Finds the member by interface id and operation number, then keeps the caller's arguments for
	 * buildRequest.
	 */
	Marshaller(Uuid uuid, int opnum, Object[] args)
			throws IOException, AutomationException {
		memberDesc = InterfaceDesc.lookup(uuid, opnum);
		this.args = args;
	}

	/**
	 * Leaves args null, so readArguments starts with an empty argument array.
	 */
	Marshaller(MemberDesc memberDesc) throws IOException, AutomationException {
		this.memberDesc = memberDesc;
	}

	void setInterfaceId(Uuid interfaceId) {
		this.interfaceId = interfaceId;
	}

	String getMemberName() {
		return memberDesc.name;
	}

	void setVersion(int majorVersion, int minorVersion) {
		this.majorVersion = majorVersion;
		this.minorVersion = minorVersion;
	}

	/**
	 * Source for readParam, readStruct and readNamedValue. It is replaced by readArguments and
	 * readOutParameters, while writing uses the NdrOutputStream passed in instead.
	 */
	DataChannel stream;
	// true during the first of the two passes (inline data and pointer ids),
	// false while the referents follow
	boolean firstPass;

	Marshaller(DataChannel stream) {
		this.stream = stream;
	}

	// pointer ids read in the first pass and claimed in the second
	Vector pointerIds = new Vector();

	/**
	 * Allocates one slot fewer than there are described parameters, so with 4 described parameters
	 * it makes 3 slots. Earlier arguments are kept by position before the incoming values are
	 * read.
	 */
	Object[] readArguments(DataChannel stream) throws IOException {
		Object[] oldArgs = args;
		args = new Object[memberDesc.params.length - 1];
		if (oldArgs != null) {
			for (int i = 0; i < oldArgs.length && i < args.length; ++i) {
				args[i] = oldArgs[i];
			}
		}
		this.stream = stream;
		Class[] types = memberDesc.paramTypes;
		// The parameter types of the bound method take precedence over the described types, since
		// holders are built from their component types.
		if (memberDesc.method != null) {
			types = memberDesc.method.getParameterTypes();
		}
		for (int i = 0; i < args.length; ++i) {
			if (!memberDesc.params[i].isIn()) {
				// arguments that are not sent in get an empty holder
				args[i] = Array.newInstance(types[i].getComponentType(), 1);
				continue;
			}
			// The value is read even for a return-flagged parameter, which keeps the stream
			// position and the pointer id queue in step with the sender.
			Object value = readParam(memberDesc.name, memberDesc.params[i]);
			if (memberDesc.params[i].isReturn()) {
				continue;
			}
			if (memberDesc.params[i].isByRef()) {
				args[i] = Array.newInstance(types[i].getComponentType(), 1);
				Array.set(args[i], 0, value);
			} else {
				args[i] = value;
			}
		}
		// Each pointer id queued in a first pass must be taken in a second pass. Any left over
		// means the reads did not match what was sent.
		if (pointerIds.isEmpty() != true) {
			throw new RuntimeException(ErrorMessages.UNCLAIMED_POINTER_IDS);
		}
		return args;
	}

	/**
	 * Writes only the by-reference arguments, then the result when the last described parameter is
	 * out-only and its code is not 24. The result is wrapped in a one-element array, the holder
	 * form that writeParam unwraps for by-reference parameters.
	 */
	void writeArguments(NdrOutputStream stream, Object result) throws IOException {
		stream.setStartOffset(8);
		for (int i = 0; i < args.length; ++i) {
			if (memberDesc.params[i].isByRef()) {
				writeParam(memberDesc.name, memberDesc.params[i], args[i],
						stream);
			}
		}
		// With no described parameters i is -1, and the bounds check skips the result.
		int i = memberDesc.params.length - 1;
		if ((i >= 0) && memberDesc.params[i].isOutOnly()
				&& (memberDesc.params[i].vt != 24)) {
			writeParam(memberDesc.name, memberDesc.params[i],
					new Object[] { result }, stream);
		}
	}

	/**
	 * Writes a header of major and minor version shorts, two zero words, the interface id and one
	 * more zero word. It then writes every in-parameter in described order with alignment turned
	 * on.
	 */
	NdrOutputStream buildRequest() throws IOException {
		NdrOutputStream stream = new NdrOutputStream(true, null);
		if (majorVersion == 0) {
			throw new RuntimeException(ErrorMessages.COM_VERSION_NOT_INITIALIZED);
		}
		stream.setStartOffset(40);
		stream.setAlignmentEnabled(true);
		stream.beginLog(memberDesc.name + decodeString(""));
		stream.beginLog(decodeString(""));
		stream.beginLog(decodeString(""));
		stream.writeShort(majorVersion, decodeString(""),
				decodeString(""));
		stream.writeShort(minorVersion, decodeString(""),
				decodeString(""));
		stream.end();
		stream.writeUInt32(0, decodeString(""),
				decodeString(""));
		stream.writeUInt32(0, decodeString(""),
				decodeString(""));
		stream.writeUuid(interfaceId, decodeString(""));
		stream.writeUInt32(0, decodeString(""),
				decodeString(""));
		stream.end();
		for (int i = 0; i < memberDesc.params.length; ++i) {
			if (memberDesc.params[i].isIn()) {
				writeParam(memberDesc.name, memberDesc.params[i], args[i],
						stream);
			}
		}
		return stream;
	}

	/**
	 * Chooses one of four shapes. An array without fixed bounds becomes a pointer id plus a
	 * variant. A fixed array has its elements written twice. A parameter sized by another argument
	 * gets a three-word header and then its elements twice. Any other value is written once per
	 * pass.
	 */
	private void writeParam(String methodName, Param param, Object arg,
			NdrOutputStream stream) throws IOException {
		// Reset for each parameter, because writeValue and writeStruct take their pass from this
		// field.
		firstPass = true;
		int vt = param.vt & ~0x4000;
		if (param.isByRef()) {
			arg = Array.get(arg, 0);
		}
		// A null array writes a pointer id of 0 and no contents. Otherwise the id is the next
		// stream sequence, followed by the variant flagged with 0x2000.
		if (param.isArray() && (param.fixedArrayDimensions == null)) {
			Variant variant = new Variant(param.name, vt | 0x2000, arg);
			stream.writeUInt32(arg == null ? 0 : stream.nextSequence(), decodeString(""), decodeString(""));
			if (arg != null)
				variant.writeTo(stream, param.name);
		} else if (param.isArray()) {
			stream.beginTag(alignmentOf(param));
			for (int i = 0; i < param.fixedArrayDimensions[0]; ++i) {
				Object value = Array.get(arg, i);
				String name = methodName + decodeString("") + param.name + "" + i + "";
				writeValue(param, value, name, stream);
			}
			firstPass = false;
			for (int i = 0; i < param.fixedArrayDimensions[0]; ++i) {
				Object value = Array.get(arg, i);
				String name = methodName + decodeString("") + param.name + "" + i + "";
				writeValue(param, value, name, stream);
			}
		} else if (param.arraySizeParamIndex != -1) {
			// The length is taken from the argument at arraySizeParamIndex and unwrapped first if
			// that argument is by reference. For example, a size of 3 writes 3, 0, 3 and then
			// three elements in each pass.
			int length;
			if (memberDesc.params[param.arraySizeParamIndex].isByRef()) {
				length = ((Number) Array.get(args[param.arraySizeParamIndex], 0)).intValue();
			} else {
				length = ((Number) args[param.arraySizeParamIndex]).intValue();
			}
			stream.writeUInt32(length, decodeString(""), decodeString(""));
			stream.writeUInt32(0, decodeString(""), decodeString(""));
			stream.writeUInt32(length, decodeString(""), decodeString(""));
			// A lone element passed as a non-array value with length 1 is written directly instead
			// of being indexed with Array.get.
			if (length == 1 && !arg.getClass().isArray()) {
				String name = methodName + decodeString("") + param.name;
				writeValue(param, arg, name, stream);
				firstPass = false;
				name = methodName + decodeString("") + param.name;
				writeValue(param, arg, name, stream);
				return;
			}
			for (int i = 0; i < length; ++i) {
				Object value = Array.get(arg, i);
				String name = methodName + decodeString("") + param.name + "" + i + "";
				writeValue(param, value, name, stream);
			}
			firstPass = false;
			for (int i = 0; i < length; ++i) {
				Object value = Array.get(arg, i);
				String name = methodName + decodeString("") + param.name + "" + i + "";
				writeValue(param, value, name, stream);
			}
		} else {
			String name = methodName + decodeString("") + param.name;
			writeValue(param, arg, name, stream);
			firstPass = false;
			writeValue(param, arg, name, stream);
		}
	}

	/**
	 * Mirrors writeParam. Each branch reads the first-pass form, then calls readNamedValue again
	 * with the earlier result, so the second pass can fill in pointed-to data or walk structs
	 * again.
	 */
	private Object readParam(String methodName, Param param)
			throws IOException {
		firstPass = true;
		int vt = param.vt & ~0x4000;
		if (param.isArray()) {
			if (param.fixedArrayDimensions == null) {
				int pointerId = stream.readInt(param.name + decodeString(""),
						decodeString(""));
				// A pointer id of 0 means the sender had no array, so no variant follows.
				if (pointerId != 0) {
					Variant variant = new Variant(param.name);
					return variant.readFrom(stream, param.vt);
				} else {
					return null;
				}
			} else {
				if (param.fixedArrayDimensions.length != 1) {
					throw new RuntimeException(ErrorMessages.CANNOT_HANDLE_MULTI_DIMENTIONAL_ARRAYS);
				}
				// Uses the component type of the parameter's reflected field, so a fixed-array
				// parameter must carry a field.
				Class type = param.field.getType().getComponentType();
				Object array = Array.newInstance(type,
						param.fixedArrayDimensions[0]);
				stream.align(alignmentOf(param));
				for (int i = 0; i < param.fixedArrayDimensions[0]; ++i) {
					Object value = readNamedValue(param, null, param.name + "" + i + "");
					// A null first-pass result means only a pointer id was queued. The element
					// keeps its default until the second pass supplies it.
					if (value != null) {
						Array.set(array, i, value);
					}
				}
				firstPass = false;
				for (int i = 0; i < param.fixedArrayDimensions[0]; ++i) {
					Object value = Array.get(array, i);
					value = readNamedValue(param, value, param.name + "" + i + "");
					if (value != null) {
						Array.set(array, i, value);
					}
				}
				return array;
			}
		} else if (param.arraySizeParamIndex != -1) {
			stream.readUnsignedInt(decodeString(""),
					decodeString(""));
			stream.readUnsignedInt(decodeString(""),
					decodeString(""));
			// Only the third of the three header words is used, as the element count. The first
			// two are read just to move past them.
			long length = stream.readUnsignedInt(decodeString(""),
					decodeString(""));
			firstPass = true;
			// the elements are collected as they arrive, so the array is only
			// as large as what the stream actually holds
			Vector values = new Vector();
			for (int i = 0; i < length; ++i) {
				Object value = readNamedValue(param, null, param.name + "" + i + "");
				values.addElement(value);
			}
			int count = values.size();
			Object array = Array.newInstance(param.assocClass, count);
			for (int i = 0; i < count; ++i) {
				Array.set(array, i, values.elementAt(i));
			}
			firstPass = false;
			// The second pass stores every result, including null, so a pointer id of 0 leaves a
			// null element.
			for (int i = 0; i < count; ++i) {
				Object value = readNamedValue(param, Array.get(array, i),
						param.name + "" + i + "");
				Array.set(array, i, value);
			}
			return array;
		} else {
			// The first-pass result is fed into the second read, which returns scalars unchanged
			// and completes pointers and structs.
			Object value = readNamedValue(param, null, param.name);
			firstPass = false;
			return readNamedValue(param, value, param.name);
		}
	}

	/**
	 * Clears bit 0x4000 and switches on the remaining code. The first pass writes inline data or
	 * pointer ids, and the second pass writes only what pointer-like codes refer to.
	 */
	private void writeValue(Param param, Object value, String name,
			NdrOutputStream stream) throws IOException {
		int vt = param.vt & ~0x4000;
		Uuid iid = param.assocUuid;
		if (firstPass) {
			// Non-numbers become 0, and a Character becomes its code as a short. For example, 'A'
			// under code 2 is written as 65.
			Number number = value instanceof Number ? (Number) value : null;
			if (number == null) {
				if (value instanceof Character) {
					char c = ((Character) value).charValue();
					number = new Short((short) c);
				} else {
					number = new Long(0);
				}
			}
			switch (vt) {
			case 16:
			case 17:
				stream.writeByteTagged(number.byteValue(), name, decodeString(""));
				return;

			case 2:
			case 18:
				stream.writeShortTagged(number.shortValue(), name,
						decodeString(""));
				return;

			case 3:
			case 19:
			case 22:
			case 23:
			case 24:
				stream.writeInt(number.intValue(), name,
						decodeString(""));
				return;

			case 4:
				stream.writeFloat(number.floatValue(), name, decodeString(""));
				return;

			case 5:
				stream.writeDouble(number.doubleValue(), name, decodeString(""));
				return;

			case 6:
			case 20:
			case 21:
				stream.writeHyper(number.longValue(), name,
						decodeString(""));
				return;

			case 7:
				stream.writeDate((Date) value, name);
				return;

			case 8:
			case 12:
				stream.beginTag(4);
				stream.writeString(decodeString(""), decodeString(""));
				return;

			case 9:
			case 13: {
				stream.beginTag(4);
				// The id is 0 for null. Otherwise it is the next stream sequence, and the object
				// itself is written in the second pass.
				long rid = (value == null) ? 0 : stream.nextSequence();
				stream.writeUInt32(rid, decodeString(""),
						decodeString(""));
				return;
			}

			case 10:
			case 25:
				stream.writeUInt32(number.longValue(), name,
						decodeString(""));
				return;

			// true is written as the short -1 and false as 0, and null is written as 0.
			case 11:
				if (value != null)
					stream.writeShortTagged((((Boolean) value).booleanValue() ? -1
							: 0), name, decodeString(""));
				else
					stream.writeShortTagged(0, name,
							decodeString(""));
				return;

			case 14:
				stream.writeDecimal((BigDecimal) value, name);
				return;

			// Kind 1 is written inline as a struct. Other kinds get a pointer id, like the object
			// codes.
			case 29: {
				if (param.assocKind == 1) {
					writeStruct(value, stream);
					return;
				}
				stream.beginTag(4);
				long rid = (value == null) ? 0 : stream.nextSequence();
				stream.writeUInt32(rid, decodeString(""),
						decodeString(""));
				return;
			}

			// Writes the character count, a zero and the count again, then the characters. A null
			// string is sent as an empty string.
			case 30: {
				String s = (String) value;
				if (s == null) {
					s = "";
				}
				if ((s.length() == 0) || (s.charAt(s.length() - 1) != '\0'))
					s += "";

				stream.writeUInt32(s.length(), decodeString(""),
						decodeString(""));
				stream.writeUInt32(0, decodeString(""),
						decodeString(""));
				stream.writeUInt32(s.length(), decodeString(""),
						decodeString(""));
				stream.writeString(s, name);
				return;
			}

			// A null value writes nothing at all for this code, not even the count words.
			case 31: {
				if (value == null)
					return;

				String s = (String) value;

				if (s == null) {
					s = "";
				}

				if ((s.length() == 0) || (s.charAt(s.length() - 1) != '\0'))
					s += "";

				stream.writeUInt32(s.length(), decodeString(""),
						decodeString(""));
				stream.writeUInt32(0, decodeString(""),
						decodeString(""));
				stream.writeUInt32(s.length(), decodeString(""),
						decodeString(""));
				stream.writeWideChars(s, name);
				return;
			}

			case 36:
				writeStruct(value, stream);
				return;

			default:
				throw new RuntimeException(ErrorMessages.translate(ErrorMessages.CANNOT_HANDLE_COM_TYPE, name, Integer.toString(vt)));
			}
		} else {
			// Codes written in full during the first pass reach the default and write nothing more
			// here.
			switch (vt) {
			case 8:
				stream.writeBstr((String) value, name);
				return;

			case 9:
				if (value != null) {
					// Falls back to IID_IDISPATCH when the parameter has no interface id of its
					// own.
					Uuid uuid = (iid == null ? InterfaceIds.IID_IDISPATCH : iid);
					ObjectRegistry.marshal(value, uuid, null).writeTo(stream, uuid, false);
				}
				return;

			case 12: {
				Variant v;
				// Null, or a Variant of code 10 already holding DISP_E_PARAMNOTFOUND, is sent as a
				// code-10 Variant with that value. Anything else is wrapped as a code-12 Variant.
				if (value instanceof Variant) {
					Variant va = (Variant) value;
					if ((va.vt == 10) && (va.returnValue == Variant.DISP_E_PARAMNOTFOUND)) {
						v = new Variant(name, 10, Variant.DISP_E_PARAMNOTFOUND);
					} else {
						v = new Variant(name, 12, value);
					}
				} else if (value == null) {
					v = new Variant(name, 10, Variant.DISP_E_PARAMNOTFOUND);
				} else {
					v = new Variant(name, 12, value);
				}
				stream.beginTag(8);
				v.writeContents(stream);
				return;
			}

			case 13:
				if (value != null) {
					Uuid uuid = (iid == null ? InterfaceIds.IID_IUNKNOWN : iid);
					ObjectRegistry.marshal(value, uuid, null).writeTo(stream, uuid, false);
				}
				return;

			case 29:
				if (param.assocKind == 1) {
					writeStruct(value, stream);
					return;
				}
				if (value != null) {
					ObjectRegistry.marshal(value, iid, null).writeTo(stream, iid, false);
				}
				return;

			case 36:
				writeStruct(value, stream);
				return;

			default:
				return;
			}
		}
	}

	/**
	 * Walks the struct's fields by reflection and writes each through writeValue. writeValue calls
	 * it in both passes, so every struct is walked twice. A null value fails at getClass.
	 */
	void writeStruct(Object value, NdrOutputStream stream) throws IOException {
		StructDesc desc = StructDesc.forClass(value.getClass());
		Param[] subparams = null;
		subparams = desc.fields;
		if (subparams == null) {
			throw new RuntimeException(ErrorMessages.translate(ErrorMessages.DO_NOT_KNOW_HOW_TO_MARSHAL, desc));
		}
		// Only the first pass aligns, because inline fields come first and that is where alignment
		// applies.
		if (firstPass) {
			stream.beginTag(desc.alignment());
		}
		stream.beginLog(decodeString("") + desc.targetClass);
		for (int i = 0; i < subparams.length; ++i) {
			Object subValue = null;
			try {
				subValue = subparams[i].field.get(value);
			} catch (IllegalAccessException e) {
				Log.logError(ErrorMessages.translate(ErrorMessages.MARSHALLER_CANNOT_GET_FIELD,
								e, subparams[i].field));
				throw new RuntimeException(ErrorMessages.translate(ErrorMessages.MARSHALLER_CANNOT_GET_FIELD,
								e, subparams[i].field));
			}
			int vt = subparams[i].vt & ~0x4000;
			if (subparams[i].isArray()) {
				if (subparams[i].fixedArrayDimensions == null) {
					// The first pass writes only a 4-aligned marker. The second pass encodes the
					// variant into a child stream and copies its bytes in after 4-byte alignment.
					if (firstPass) {
						stream.beginTag(4);
						stream.writeString(decodeString(""), decodeString(""));
					} else {
						Variant variant = new Variant(subparams[i].name, vt | 0x2000, subValue);
						NdrOutputStream temp = stream.newChildStream();
						variant.writeTo(temp, subparams[i].name);
						stream.beginTag(4);
						byte[] bytes = temp.toByteArray();
						stream.writeBytes(bytes, 0, bytes.length, decodeString(""));
					}
					continue;
				}
				if (firstPass) {
					stream.beginTag(alignmentOf(subparams[i]));
					for (int j = 0; j < subparams[i].fixedArrayDimensions[0]; ++j) {
						writeValue(subparams[i], Array.get(subValue, j), subparams[i].name, stream);
					}
				} else {
					for (int j = 0; j < subparams[i].fixedArrayDimensions[0]; ++j) {
						Object elem = Array.get(subValue, j);
						String name = subparams[i].name + "" + j + "";
						writeValue(subparams[i], elem, name, stream);
					}
				}
			} else {
				writeValue(subparams[i], subValue, subparams[i].name, stream);
			}
		}
		stream.end();
	}

	/**
	 * Reads each by-reference parameter and stores the value in slot 0 of its holder, creating an
	 * Object holder when the slot is null. When the holder's type rejects the value, the
	 * enumeration and nested-array fallbacks below are tried before giving up.
	 */
	void readOutParameters(DataChannel stream) throws IOException {
		this.stream = stream;
		for (int i = 0; i < memberDesc.params.length; ++i) {
			if (!memberDesc.params[i].isByRef()) {
				continue;
			}
			Object result = readParam(memberDesc.name, memberDesc.params[i]);
			try {
				if (args[i] == null) {
					args[i] = new Object[] { null };
				}
				Array.set(args[i], 0, result);
			} catch (IllegalArgumentException e) {
				// Holder class names the enumeration array type. The decoded name is loaded once
				// and cached, and the result is wrapped in a VariantEnumeration.
				if (args[i].getClass() == (enumerationArrayClass == null
						? (enumerationArrayClass = loadClass(decodeString("")))
						: enumerationArrayClass)) {
					Array.set(args[i], 0, new VariantEnumeration(result));
					continue;
				}
				Class componentType = args[i].getClass().getComponentType();
				// An array holder for an array result gets the result coerced to the inner
				// component type. For example, an int[][] holder receives the result converted to
				// int[].
				if ((componentType.isArray()) && result.getClass().isArray()) {
					try {
						Array.set(args[i], 0, Variant.coerceArray(result,
								componentType.getComponentType()));
					} catch (Throwable e1) {
						throw new RuntimeException(ErrorMessages.translate(ErrorMessages.MARSHALLER_CANNOT_SET_VALUE,
								new Object[] { result, args[i], memberDesc.params[i] }));
					}
				} else {
					throw new RuntimeException(ErrorMessages.translate(ErrorMessages.MARSHALLER_CANNOT_SET_VALUE,
							new Object[] { result, args[i], memberDesc.params[i] }));
				}
			}
		}
		if (pointerIds.isEmpty() != true) {
			throw new RuntimeException(ErrorMessages.translate(ErrorMessages.UNCLAIMED_POINTER_IDS, pointerIds));
		}
	}

	Marshaller() {
	}

	/**
	 * The first pass creates the instance through its no-argument constructor. The second pass
	 * must receive that same instance, and null there throws. Fields must be visited in the same
	 * order in both passes, because pointer ids are taken from the front of pointerIds in the
	 * order they were added, nested structs included.
	 */
	Object readStruct(Class type, Object out) throws IOException {
		StructDesc desc = StructDesc.forClass(type);
		Param[] subparams = null;
		subparams = desc.fields;
		if (subparams == null) {
			throw new RuntimeException(ErrorMessages.translate(ErrorMessages.DO_NOT_KNOW_HOW_TO_MARSHAL, type));
		}
		if (firstPass) {
			stream.align(desc.alignment());
		}
		stream.beginLog(decodeString("") + desc.targetClass + decodeString("") + firstPass);
		Object value;
		if (out == null) {
			if (!firstPass) {
				throw new RuntimeException(ErrorMessages.STRUCTURE_NULL_ON_SECOND_PASS);
			}
			try {
				value = type.newInstance();
			} catch (InstantiationException e) {
				Log.logError(ErrorMessages.translate(ErrorMessages.CREATE_INSTANCE_EXCEPTION,
						e, type));
				throw new RuntimeException(ErrorMessages.translate(ErrorMessages.CREATE_INSTANCE_EXCEPTION,
						e, type));
			} catch (IllegalAccessException e) {
				Log.logError(ErrorMessages.translate(ErrorMessages.CREATE_INSTANCE_EXCEPTION,
						e, type));
				throw new RuntimeException(ErrorMessages.translate(ErrorMessages.CREATE_INSTANCE_EXCEPTION,
						e, type));
			}
		} else {
			value = out;
		}
		for (int i = 0; i < subparams.length; ++i) {
			Object subValue = null;
			if (subparams[i].isArray()) {
				if (subparams[i].fixedArrayDimensions == null) {
					if (firstPass) {
						int pointerId = stream.readInt(subparams[i].name + decodeString(""),
								decodeString(""));
						// Pointer ids are queued even when they are 0, so each first-pass id has
						// exactly one second-pass counterpart.
						pointerIds.addElement(new Integer(pointerId));
					} else {
						int pointerId = ((Integer) pointerIds.firstElement()).intValue();
						pointerIds.removeElementAt(0);
						if (pointerId != 0) {
							Variant variant = new Variant(subparams[i].name);
							subValue = variant.readFrom(stream, subparams[i].vt);
						}
					}
				} else {
					if (subparams[i].fixedArrayDimensions.length != 1) {
						throw new RuntimeException(ErrorMessages.CANNOT_HANDLE_MULTI_DIMENTIONAL_ARRAYS);
					}
					if (firstPass) {
						subValue = Array.newInstance(
								subparams[i].field.getType().getComponentType(),
								subparams[i].fixedArrayDimensions[0]);
					} else {
						try {
							subValue = subparams[i].field.get(value);
							if (subValue == null) {
								Log.logError(ErrorMessages.translate(ErrorMessages.INTERNAL_ERROR_ON, value));
							}
						} catch (IllegalAccessException e) {
							Log.logError(ErrorMessages.translate(ErrorMessages.MARSHALLER_CANNOT_GET_FIELD,
									e, subparams[i].field));
							throw new RuntimeException(ErrorMessages.translate(ErrorMessages.MARSHALLER_CANNOT_GET_FIELD,
									e, subparams[i].field));
						}
					}
					if (firstPass) {
						stream.align(alignmentOf(subparams[i]));
					}
					for (int j = 0; j < subparams[i].fixedArrayDimensions[0]; ++j) {
						Object oldSubValue = null;
						if (!firstPass) {
							oldSubValue = Array.get(subValue, j);
						}
						Object elem = readNamedValue(subparams[i], oldSubValue,
								subparams[i].name + "" + j + "");
						if (elem != null) {
							Array.set(subValue, j, elem);
						}
					}
				}
			} else {
				// The second pass hands readValue the field's current value, so scalars come back
				// unchanged and nested structs are filled in place.
				if (!firstPass) {
					try {
						subValue = subparams[i].field.get(value);
					} catch (IllegalAccessException e) {
						Log.logError(ErrorMessages.translate(ErrorMessages.MARSHALLER_CANNOT_GET_FIELD,
								e, subparams[i].field));
						throw new RuntimeException(ErrorMessages.translate(ErrorMessages.MARSHALLER_CANNOT_GET_FIELD,
								e, subparams[i].field));
					}
				}
				subValue = readValue(subparams[i], subValue);
			}
			// A null result leaves the field untouched, so fields that only got a pointer id keep
			// their value until the second pass.
			if (subValue != null) {
				try {
					subparams[i].field.set(value, subValue);
				} catch (IllegalAccessException e) {
					Log.logError(ErrorMessages.translate(ErrorMessages.MARSHALLER_CANNOT_SET_FIELD,
							e, subparams[i].field));
					throw new RuntimeException(ErrorMessages.translate(ErrorMessages.MARSHALLER_CANNOT_SET_FIELD,
							e, subparams[i].field));
				}
			}
		}
		stream.end();
		return value;
	}

	// value is the current structure field object to re-use, if
	// possible

	private Object readValue(Param param, Object value) throws IOException {
		return readNamedValue(param, value, param.name);
	}

	/**
	 * The first pass returns boxed scalars, strings and structs. For pointer-like codes it only
	 * queues the pointer id and returns null. The second pass returns scalars as passed in, walks
	 * structs again, and otherwise takes the next queued id, where 0 yields null.
	 */
	private Object readNamedValue(Param param, Object value, String name)
			throws IOException {
		int pointerId;
		int vt = param.vt & ~0x4000;
		if (firstPass) {
			switch (vt) {
			case 2:
			case 18:
				return new Short(stream.readShort(decodeString(""),
						name));

			case 3:
			case 19:
			case 22:
			case 23:
				return new Integer(stream.readInt(decodeString(""),
						name));

			case 4:
				return new Float(stream.readLoggedFloat(decodeString(""), name));

			case 5:
				return new Double(stream.readLoggedDouble(decodeString(""), name));

			case 6:
			case 20:
			case 21:
				return new Long(stream.readAlignedLong(
						decodeString(""), name));

			case 7:
				return stream.readDate(name);

			case 8:
			case 9:
			case 12:
			case 13:
				pointerId = stream.readInt(name + decodeString(""),
						decodeString(""));
				pointerIds.addElement(new Integer(pointerId));
				return null;

			case 10:
			case 25:
				// Read as an unsigned 32-bit value and boxed as a Long, so values above the int
				// range stay positive.
				return new Long(stream.readUnsignedInt(name, decodeString("")));

			case 11:
				// Any nonzero short is true, matching the -1 that writeValue sends for true.
				return new Boolean((stream.readShort(name,
						decodeString("")) != 0));

			case 14:
				return stream.readDecimal(name);

			case 16:
			case 17:
				return new Byte((byte) stream.readUnsignedByte(
						decodeString(""), name));

			case 29:
				// Kinds 3, 4 and 5 travel as pointer ids. Kind 1 is a struct read inline, and any
				// other kind throws.
				if ((param.assocKind == 4) || (param.assocKind == 3)
						|| (param.assocKind == 5)) {
					pointerId = stream.readInt(name + decodeString(""),
							decodeString(""));
					pointerIds.addElement(new Integer(pointerId));
					return null;
				} else if (param.assocKind == 1) {
					return (readStruct(param.assocClass, value));
				} else {
					throw new RuntimeException(ErrorMessages.translate(ErrorMessages.TKIND_NOT_SUPPORTED,
									Integer.toString(param.assocKind), param));
				}

			case 30: {
				int charCount = (int) stream.readUnsignedInt(decodeString(""), decodeString(""));
				stream.readUnsignedInt(decodeString(""),
						decodeString(""));
				stream.readUnsignedInt(decodeString(""),
						decodeString(""));
				String s = stream.readFixedString(charCount, name);
				// One trailing NUL is dropped, so a count of 6 ending in '\0' yields a 5-character
				// string. A count of 0 gives an empty string.
				if (charCount != 0 && (s.charAt(charCount - 1) == '\0')) {
					s = s.substring(0, charCount - 1);
				}
				return s;
			}

			case 31: {
				int charCount = (int) stream.readUnsignedInt(decodeString(""), decodeString(""));
				stream.readUnsignedInt(decodeString(""),
						decodeString(""));
				stream.readUnsignedInt(decodeString(""),
						decodeString(""));
				String s = stream.readWideChars(name, charCount);
				if (charCount != 0 && (s.charAt(charCount - 1) == '\0')) {
					return s.substring(0, charCount - 1);
				}
				return s;
			}

			case 36:
				return (readStruct(param.assocClass, value));

			default:
				throw new RuntimeException(ErrorMessages.translate(ErrorMessages.CANNOT_HANDLE_COM_TYPE, name, Integer.toString(vt)));
			}
		} else {
			switch (vt) {
			case 2:
			case 3:
			case 4:
			case 5:
			case 6:
			case 7:
			case 10:
			case 11:
			case 14:
			case 16:
			case 17:
			case 18:
			case 19:
			case 20:
			case 21:
			case 22:
			case 23:
			case 25:
			case 30:
			case 31:
				return value;

			case 36:
				return (readStruct(param.assocClass, value));

			case 29:
				// a record travels inline, without a pointer id
				if (param.assocKind == 1) {
					return (readStruct(param.assocClass, value));
				}
				// Other kinds fall through and take a pointer id from the queue below.
				break;

			default:
			}
			// Ids come off the front of the queue, so second-pass reads must follow the order of
			// the first pass.
			pointerId = ((Integer) pointerIds.firstElement()).intValue();
			pointerIds.removeElementAt(0);
			if (pointerId == 0) {
				return null;
			}
			switch (vt) {
			case 8:
				return stream.readWideString(name);

			case 9:
			case 13: {
				StdObjRef objRef = new StdObjRef(false, stream);
				// An object already known locally is returned as itself. Otherwise a proxy is
				// built from the reference's own interface id.
				Object obj = ObjectRegistry.unwrap(objRef);
				if (obj == null) {
					obj = InterfaceDesc.createProxy(objRef, objRef.iid);
				}
				return obj;
			}

			case 12: {
				Variant variant = new Variant(name);
				// Variant contents start on an 8-byte boundary, matching the beginTag(8) used when
				// writing.
				stream.align(8);
				variant.readContents(stream);
				return variant.getVARIANT();
			}

			case 29:
				if ((param.assocKind == 4) || (param.assocKind == 3)
						|| (param.assocKind == 5)) {
					StdObjRef objRef = new StdObjRef(false, stream);
					Object o = ObjectRegistry.unwrap(objRef);
					if (o != null) {
						return o;
					}
					// With a known class the reference goes through param.wrap. Otherwise a proxy
					// is created for the parameter's interface id.
					if (param.assocClass != null) {
						return (param.wrap(objRef));
					}
					return (InterfaceDesc.createProxy(objRef, param.assocUuid));
				} else if (param.assocKind == 1) {
					Object result = readStruct(param.assocClass, value);
					return (result);
				} else {
					throw new RuntimeException(ErrorMessages.translate(ErrorMessages.TKIND_NOT_SUPPORTED,
									Integer.toString(param.assocKind), param));
				}

			default:
				throw new RuntimeException(ErrorMessages.translate(ErrorMessages.CANNOT_HANDLE_COM_TYPE, name, Integer.toString(vt)));
			}
		}
	}

	/**
	 * Returns 1, 2, 4 or 8 by code, for example 8 for code 5. Code 29 of kinds 3, 4 or 5 takes 4.
	 * Any other code 29, and code 36, takes 4 for arrays and otherwise the struct's own alignment.
	 * Unknown codes are logged and return 0.
	 */
	static int alignmentOf(Param param) {
		switch (param.vt & ~0x4000) {
		case 16:
		case 17:
			return 1;

		case 2:
		case 11:
		case 18:
			return 2;

		case 3:
		case 4:
		case 8:
		case 9:
		case 10:
		case 13:
		case 19:
		case 22:
		case 23:
		case 25:
			return 4;

		case 5:
		case 6:
		case 7:
		case 12:
		case 20:
		case 21:
			return 8;

		case 29:
			if ((param.assocKind == 4) || (param.assocKind == 3)
					|| (param.assocKind == 5)) {
				return 4;
			}
			break;

		case 36:
			break;

		default:
			Log.logError(ErrorMessages.translate(ErrorMessages.UNKNOWN_ALIGNMENT_FOR, param));
			return 0;
		}
		if (param.isArray()) {
			return 4;
		}
		return StructDesc.alignmentOf(param.assocClass);
	}

	/**
	 * Turns ClassNotFoundException into NoClassDefFoundError, so callers need no checked-exception
	 * handling.
	 */
	static Class loadClass(String className) {
		try {
			return Class.forName(className);
		} catch (ClassNotFoundException e) {
			throw new NoClassDefFoundError(e.getMessage());
		}
	}

	/**
	 * XORs each character with a key chosen by position modulo 5 from five fixed values, so
	 * position 7 uses the third value. The output has the same length as the input, and applying
	 * the routine twice restores the input.
	 */
	private static String decodeString(String enc) {
		char[] temps = enc.toCharArray();
		int l = temps.length;
		int t;
		for (int i = 0; i < l; i++) {
		    switch (i % 5) {
		       case 0: t = 29; break;
		       case 1: t = 17; break;
		       case 2: t = 81; break;
		       case 3: t = 92; break;
		       default: t = 96;
		    }
		    temps[i] = (char)((int)temps[i] ^ t);
		}
		return new String(temps);
	}
}
