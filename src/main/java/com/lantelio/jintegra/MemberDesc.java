package com.lantelio.jintegra;

import java.lang.reflect.Method;

/** A method of a COM interface: its name, Java parameter types and parameters (the last one is the return value). */
class MemberDesc {

	String name;
	Class[] paramTypes;
	Param[] params;
	// the Java method it maps to, when known
	Method method;

	MemberDesc(String name, Class[] paramTypes, Param[] params) {
		this.name = name;
		this.paramTypes = paramTypes;
		this.params = params;
	}

	public String toString() {
		return name;
	}
}
