/*
 * Turns a parsed settings element into two lookup tables, taking its children by fixed position:
 * name, description, guid, a names section, a wrapper-cache section, then an optional sixth. Each
 * names entry becomes one `classRenames` pair from two attributes, and each wrapper-cache entry
 * maps a key to three strings.
 */
package com.lantelio.java2com;

import java.util.Enumeration;
import java.util.Hashtable;

class MappingSettings {

	XmlElement name;
	XmlElement description;
	XmlElement guid;
	XmlElement namesSection;
	XmlElement wrapperCacheSection;
	XmlElement extraSection;

	Hashtable classRenames = new Hashtable();
	Hashtable wrapperCache = new Hashtable();

	MappingSettings(XmlElement settings) {
		// Fewer than five children makes `elementAt` throw `ArrayIndexOutOfBoundsException`.
		name = (XmlElement)settings.children.elementAt(0);
		description = (XmlElement)settings.children.elementAt(1);
		guid = (XmlElement)settings.children.elementAt(2);
		namesSection = (XmlElement)settings.children.elementAt(3);
		wrapperCacheSection = (XmlElement)settings.children.elementAt(4);
		try {
			// optional extra section
			extraSection = (XmlElement)settings.children.elementAt(5);
		} catch (Exception ignore) {
			extraSection = null;
		}

		// populate tables
		Enumeration e = namesSection.children.elements();
		while (e.hasMoreElements()) {
			XmlElement entry = (XmlElement)e.nextElement();
			// `Hashtable.put` throws `NullPointerException` when either attribute is missing.
			Object key = entry.attributes.get(decode(""));
			Object value = entry.attributes.get(decode(""));
			classRenames.put(key, value);
		}
		e = wrapperCacheSection.children.elements();
		while (e.hasMoreElements()) {
			XmlElement entry = (XmlElement)e.nextElement();
			// Appending "" turns a missing attribute into the text "null" instead of failing.
			String key = entry.attributes.get(decode(""))+"";
			String classUuid = entry.attributes.get(decode(""))+"";
			String iid = entry.attributes.get(decode(""))+"";
			String eventIid = entry.attributes.get(decode(""))+"";
			// A repeated key replaces the earlier entry.
			wrapperCache.put(key, new String[] { classUuid, iid, eventIid });
		}
	}

	/**
	 * XORs each char with a key picked by index mod 5; index 7 gives 7 % 5 = 2, key 0x20.
	 */
	private static String decode(String s) {
		char[] a = s.toCharArray();
		int len = a.length;
		for (int i = 0; i < len; i++) {
			int key;
			switch (i % 5) {
				default : key = 0x69;
					break;
				case 0 : key = 0x41;
					break;
				case 1 : key = 0x17;
					break;
				case 2 : key = 0x20;
					break;
				case 3 : key = 0x59;
					break;
			}
			a[i] = (char) (a[i] ^ key);
		}
		return new String(a);
	}
}
