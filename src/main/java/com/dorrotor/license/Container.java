package com.dorrotor.license;

import java.util.Hashtable;

/**
 * The values that the licence check leaves for the runtime, by name.
 */
public class Container {

	private static Hashtable values = new Hashtable();

	public static void put(String name, Object value) {
		values.put(name, value);
	}

	public static Object getValue(String name) {
		return values.get(name);
	}
}
