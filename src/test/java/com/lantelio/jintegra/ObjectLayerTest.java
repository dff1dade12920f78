/*
 * Tests JHashtable, which matches keys by identity rather than by equals. put returns the value it
 * replaces, remove returns the removed value or null, and elements enumerates the values that are
 * left.
 */
package com.lantelio.jintegra;

import static org.junit.Assert.*;

import java.util.Enumeration;
import java.util.HashSet;
import java.util.Set;

import org.junit.Test;

public class ObjectLayerTest {

	// ObjectRegistry's table of exported objects: one stub per object, even for equal objects
	@Test
	public void exportTableKeysByIdentityAndGrows() {
		JHashtable table = new JHashtable();
		String key = new String("k");
		String equal = new String("k");
		assertNull(table.put(key, "first"));
		// equal is a distinct String with the same text, so an identity lookup finds nothing.
		assertNull(table.get(equal));
		assertEquals("first", table.put(key, "second"));
		// Adding 300 more entries makes the table grow, and the first key must still be found
		// afterwards.
		for (int i = 0; i < 300; i++)
			table.put(new Integer(i), new Integer(i));
		assertEquals("second", table.get(key));
		assertEquals("second", table.remove(key));
		assertNull(table.get(key));
		assertNull(table.remove(key));

		Set values = new HashSet();
		for (Enumeration e = table.elements(); e.hasMoreElements(); )
			values.add(e.nextElement());
		assertEquals(300, values.size());
		assertTrue(values.contains(new Integer(299)));
	}

	@Test
	public void removingFromABucketChainKeepsTheOtherEntries() {
		JHashtable table = new JHashtable();
		Object[] keys = new Object[500];
		for (int i = 0; i < keys.length; i++)
			table.put(keys[i] = new Object(), new Integer(i));
		// Removing every other one of 500 identity-hashed keys must unlink entries from shared
		// chains without losing the rest.
		for (int i = 0; i < keys.length; i += 2)
			assertEquals(new Integer(i), table.remove(keys[i]));
		for (int i = 0; i < keys.length; i++)
			assertEquals(i % 2 == 0 ? null : new Integer(i), table.get(keys[i]));
	}
}
