package com.lantelio.jintegra;

import java.lang.reflect.Field;
import java.lang.reflect.Modifier;
import java.math.BigDecimal;
import java.util.Date;
import java.util.Hashtable;
import java.util.Vector;

/**
 * The layout of a COM structure (a record) that a Java class stands for:
 * one Param per public instance field, in declaration order.
 */
class StructDesc {

	static Hashtable descByClass = new Hashtable();

	Class targetClass;
	Param[] fields;

	private StructDesc(Class targetClass) {
		this.targetClass = targetClass;
		Field[] declared = targetClass.getFields();
		Vector params = new Vector();
		for (int i = 0; i < declared.length; i++) {
			if (Modifier.isStatic(declared[i].getModifiers()))
				continue;
			Class type = declared[i].getType();
			int vt = 0;
			if (type.isArray()) {
				vt = 0x2000;
				type = type.getComponentType();
			}
			Param p = new Param(declared[i].getName(), vt | vtOf(type), 0, 8, null, type);
			if (vtOf(type) == 36)
				p.assocKind = 1;
			p.field = declared[i];
			params.addElement(p);
		}
		fields = new Param[params.size()];
		params.copyInto(fields);
	}

	static synchronized StructDesc forClass(Class c) {
		StructDesc desc = (StructDesc) descByClass.get(c);
		if (desc == null) {
			desc = new StructDesc(c);
			descByClass.put(c, desc);
		}
		return desc;
	}

	// the VARTYPE of a Java field type; any other class is a nested record
	static int vtOf(Class type) {
		if (type == Integer.TYPE || type == Integer.class)
			return 3;
		if (type == Short.TYPE || type == Short.class)
			return 2;
		if (type == Byte.TYPE || type == Byte.class)
			return 17;
		if (type == Boolean.TYPE || type == Boolean.class)
			return 11;
		if (type == Float.TYPE || type == Float.class)
			return 4;
		if (type == Double.TYPE || type == Double.class)
			return 5;
		if (type == Long.TYPE || type == Long.class)
			return 20;
		if (type == String.class)
			return 8;
		if (type == Date.class)
			return 7;
		if (type == BigDecimal.class)
			return 14;
		if (type == Object.class)
			return 12;
		return 36;
	}

	// the alignment of the structure: that of its most aligned field
	int alignment() {
		int max = 1;
		for (int i = 0; i < fields.length; i++) {
			int a = Marshaller.alignmentOf(fields[i]);
			if (a > max)
				max = a;
		}
		return max;
	}

	static int alignmentOf(Class c) {
		return forClass(c).alignment();
	}

	public String toString() {
		return targetClass.getName();
	}
}
