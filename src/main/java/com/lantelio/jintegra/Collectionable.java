package com.lantelio.jintegra;

import java.util.Enumeration;

/**
 * A Java collection exposed to COM clients as a VB-style collection
 * (Item, Add, Count, _NewEnum, Remove).
 */
public interface Collectionable {

	Object item(Object key) throws AutomationException;

	void add(Object object, Object key, Object before, Object after) throws AutomationException;

	int count() throws AutomationException;

	Enumeration _NewEnum() throws AutomationException;

	void remove(Object objectToRemove) throws AutomationException;

	// true when this collector takes the object, which it then wraps
	boolean canHandle(Object object);
}
