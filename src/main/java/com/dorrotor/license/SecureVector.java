/*
 * Wraps a Vector so that every read and write takes a requester object. Each call first checks
 * that the requester implements Checkable and throws RuntimeException otherwise, before the vector
 * is touched. The constructors pass their capacity settings straight to the Vector.
 */
package com.dorrotor.license;

import java.util.Enumeration;
import java.util.Vector;

class SecureVector {
	private Vector vector = null;

	protected SecureVector() {
		vector = new Vector();
	}
	protected SecureVector(int capacity)
	{
		vector = new Vector(capacity);
	}
	protected SecureVector(int capacity, int capacityIncrement)
	{
		vector = new Vector(capacity,capacityIncrement);
	}

	protected int size(Object requester) {
		verifyType(requester);
		return vector.size();
	}

	protected boolean isEmpty(Object requester) {
		verifyType(requester);
		return vector.isEmpty();
	}
	protected Enumeration elements(Object requester) {
		verifyType(requester);
		return vector.elements();
	}
	protected Object elementAt(Object requester, int position) {
		verifyType(requester);
		// An out-of-range position makes Vector throw ArrayIndexOutOfBoundsException once the type
		// check has passed.
		return vector.elementAt(position);
	}
	protected void addElement(Object requester, Object newItem) {
		verifyType(requester);
		vector.addElement(newItem);
	}

	// only Checkable callers may access the vector
	private void verifyType(Object requester) {
		// A null requester fails the instanceof test and is rejected as well.
		if (!(requester instanceof Checkable)){
			throw new RuntimeException(decrypt(""));
		}
	}
	private static String decrypt(String str)
	{
	   return decrypt(str,0x7156064146L);
	}

	// XORs each character with one byte of the five-byte key, repeating
	private static String decrypt(String str, long key)
	{
	   char[] data = str.toCharArray();
	   int len = data.length, idx = 0;
	   while (idx != len)
	   {
		  switch (idx % 5)
		  {
			 case 0:  data[idx] ^= (key & 0xff);  break;
				case 1:  data[idx] ^= (key >> 8 & 0xff);  break;
			   case 2:  data[idx] ^= (key >> 16 & 0xff);  break;
			  case 3:  data[idx] ^= (key >> 24 & 0xff);  break;
			 default:  data[idx] ^= (key >> 32 & 0xff);  break;
		  }
		  idx++;
	   }
	   return new String(data);
	}
}
