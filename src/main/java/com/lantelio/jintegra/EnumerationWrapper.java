package com.lantelio.jintegra;

import java.util.Enumeration;
import java.util.NoSuchElementException;
import java.util.Vector;

/**
 * An Enumeration exposed to COM clients as IEnumVARIANT (Next, Skip, Reset,
 * Clone), and itself an Enumeration of the same elements. The elements
 * already fetched are kept so that Reset and Clone can start over.
 */
class EnumerationWrapper implements Enumeration {

	private Enumeration source;
	private Vector fetched;
	private int position;

	EnumerationWrapper(Enumeration source) {
		this(source, new Vector(), 0);
	}

	private EnumerationWrapper(Enumeration source, Vector fetched, int position) {
		this.source = source;
		this.fetched = fetched;
		this.position = position;
	}

	private synchronized boolean fetch() {
		if (position < fetched.size())
			return true;
		synchronized (fetched) {
			if (!source.hasMoreElements())
				return false;
			fetched.addElement(source.nextElement());
			return true;
		}
	}

	public synchronized boolean hasMoreElements() {
		return fetch();
	}

	public synchronized Object nextElement() {
		if (!fetch())
			throw new NoSuchElementException();
		return fetched.elementAt(position++);
	}

	// rgVar[0] receives an array of celt elements, the first pCeltFetched of them set
	public synchronized void Next(int celt, Object[] rgVar, int[] pCeltFetched) {
		Object[] values = new Object[celt];
		int n = 0;
		while (n < celt && fetch())
			values[n++] = fetched.elementAt(position++);
		rgVar[0] = values;
		pCeltFetched[0] = n;
	}

	public synchronized void Skip(int celt) {
		while (celt-- > 0 && fetch())
			position++;
	}

	public synchronized void Reset() {
		position = 0;
	}

	public synchronized void Clone(Object[] ppEnum) {
		ppEnum[0] = new EnumerationWrapper(source, fetched, position);
	}
}
