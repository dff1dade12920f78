/*
 * Forwards hasMoreElements to hasNext and nextElement to next, so it walks forward from wherever
 * the ListIterator currently stands.
 */
package com.lantelio.jintegra;

import java.util.Enumeration;
import java.util.ListIterator;

/** An Enumeration over a ListIterator. */
class ListIteratorEnumeration implements Enumeration {

	private ListIterator iterator;

	ListIteratorEnumeration(ListIterator iterator) {
		this.iterator = iterator;
	}

	public boolean hasMoreElements() {
		return iterator.hasNext();
	}

	public Object nextElement() {
		return iterator.next();
	}
}
