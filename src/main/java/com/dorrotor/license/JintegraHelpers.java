/*
 * Static helpers for license handling: they find a license file by walking a separator-delimited
 * search path read from system properties, record its path in a local table and in Container, and
 * deserialize a license object from serializedData once. The static initializer fills
 * pathSeparator and fileSeparator, which the path searches and trimToDirectory use to split
 * entries and join names. Most string literals pass through xorDecode before use. Lookup failures
 * mostly come back as null or are swallowed, while doCheck and loadLicenseObject throw instead.
 */
package com.dorrotor.license;

import java.io.ByteArrayInputStream;
import java.io.File;
import java.io.FileInputStream;
import java.io.InputStream;
import java.io.ObjectInputStream;
import java.util.Hashtable;
import java.util.StringTokenizer;

class JintegraHelpers {

	protected static final String emptyFirst = "";

	protected static final String emptySecond = "";

	protected static final String emptyThird = "";

	protected static String pathSeparator = "";

	protected static String fileSeparator = "";

	/**
	 * Read by loadLicenseObject on its first call and passed straight to ByteArrayInputStream, so
	 * it must be set before then.
	 */
	protected static byte[] serializedData = null;

	/**
	 * Cleared only after the object has been read and registered, so a failed deserialization lets
	 * a later call try again.
	 */
	private static boolean firstLoad = true;

	private static boolean debugEnabled = false;

	private static final String unusedPlaceholder = "";

	/**
	 * Shared by store() and lookup(); store() always writes under one decoded key, so lookup()
	 * finds the path only when given that same key.
	 */
	private static Hashtable store = new Hashtable();

	static {
		// Any Throwable, such as a SecurityException from getProperty, is swallowed here, leaving
		// debug off and the separators at whatever value was set before the failure.
		try {
			String propval = System.getProperty(xorDecode(""));
			if (propval != null && propval.equals(xorDecode("")))
				debugEnabled = true;
			pathSeparator = System.getProperty(xorDecode(""));
			fileSeparator = System.getProperty(xorDecode(""));
		}
		catch (Throwable t) {
		}
	}

	protected static void store( String licFile ) {
		// The same path is put in both tables, so readers of either one see it.
		store.put(xorDecode(""), licFile);
		Container.put(xorDecode(""), licFile);
	}

	protected static String lookup( String key ) {
		return (String) store.get(key);
	}

	/**
	 * Throws an unchecked RuntimeException with a decoded message when the check is false; the
	 * overload below appends the caller's code to that message.
	 */
	protected static void doCheck( boolean check ) {
		if(!check)
			throw new RuntimeException(xorDecode(""));
	}

	/**
	 * Example: "12 rev" has a space at index 2, so it is cut to "12" and returns 12; a space at
	 * index 0 is not cut, and any text that still fails to parse gives 0 rather than an exception.
	 */
	protected static int parseLeadingInt( String number ) {

		int spaceIdx = number.indexOf(" ");
		if (spaceIdx > 0) number = number.substring(0, number.indexOf(" "));

		int termIdx = number.indexOf(xorDecode(""));
		if (termIdx > 0) number = number.substring(0, number.indexOf(xorDecode("")));

		String ret = "";
		int cx = 0;
		StringTokenizer st = new StringTokenizer(number, "");
		// At most two tokens are kept (cx 0 and 1), joined with nothing between them.
		while(st.hasMoreTokens() && cx <= 1) {
			String x = st.nextToken();
			ret = ret + x;
			cx++;
		}

		try {
			return new Integer(ret).intValue();
		}
		catch(NumberFormatException nfe ) {
			return 0;
		}
	}

	protected static void doCheck( boolean check, String code ) {
		if (!check) {
			throw new RuntimeException(xorDecode("")+code);
		}
	}

	/**
	 * Returns null when the property is unset, equals emptyFirst, or its lookup throws; otherwise
	 * returns whatever findInPath finds.
	 */
	protected static String findLicensePath() {
		try {
			String propval = System.getProperty(xorDecode(""));
			if (null != propval && !propval.equals(emptyFirst)) {
				return findInPath(propval);
			}
			return null;
		}
		catch (Exception ex) {
			return null;
		}
	}

	protected static String getResourceUrl() {
		// The class is loaded once and cached; a missing resource makes getResource return null,
		// so toString throws here, while openResourceStream catches that case and returns null.
		Class c = resourceClass == null ? (resourceClass = loadClass(xorDecode(""))) : resourceClass;
		return c.getResource(xorDecode("")).toString();
	}

	protected static InputStream openResourceStream() {
		try {
			Class c = resourceClass == null ? (resourceClass = loadClass(xorDecode(""))) : resourceClass;
			return c.getResource(xorDecode("")).openStream();
		}
		catch (Exception ex) {
			return null;
		}
	}

	/**
	 * Opening and closing a FileInputStream is the existence test, so an entry whose file exists
	 * but cannot be opened is skipped like a missing one; the first candidate that opens wins.
	 */
	protected static String findInPath( String licenseEnvVar ) {
		StringTokenizer st = new StringTokenizer(licenseEnvVar, pathSeparator);
		while(st.hasMoreTokens()) {
			String potential = st.nextToken();
			potential = trimToDirectory(potential);
			potential = potential + fileSeparator + xorDecode("");

			try {
				new FileInputStream(potential).close();
				return new String(unusedPlaceholder + potential);
			}
			catch (Exception ex) {
				continue; // Failed to locate file on search path
			}
		}
		return null;
	}

	/**
	 * Tries the first property's directory with File.exists, then scans the second property's
	 * entries, returning the directory rather than the file's full path.
	 */
	protected static String findDirectory(String file) {
		String licenseEnvVar = emptyFirst;
		licenseEnvVar = System.getProperty(xorDecode(""));
		File dirTest = new File(licenseEnvVar + fileSeparator + file);
		if (dirTest.exists()) {
			return licenseEnvVar;
		}
		licenseEnvVar = System.getProperty(xorDecode(""));
		StringTokenizer st = new StringTokenizer(licenseEnvVar, pathSeparator);
		while(st.hasMoreTokens()) {
			String potential = st.nextToken();
			potential = trimToDirectory(potential);
			String next = potential + fileSeparator + file;
			try {
				new FileInputStream(next).close();
				return potential;
			}
			catch (Exception ex) {
				continue; // Failed to locate file on search path
			}
		}
		return null;
	}

	/**
	 * Same search as findDirectory but returns the full file path, and returns null when the
	 * search-path property is unset.
	 */
	protected static String findFilePath(String file) {
		String ret = emptyFirst;
		String licenseEnvVar = emptyFirst;
		licenseEnvVar = System.getProperty(xorDecode(""));
		licenseEnvVar = licenseEnvVar + fileSeparator + file;
		File dirTest = new File(licenseEnvVar);
		if (dirTest.exists()) {
			return licenseEnvVar;
		}
		licenseEnvVar = System.getProperty(xorDecode(""));
		if (licenseEnvVar == null) {
			return null;
		}
		StringTokenizer st = new StringTokenizer(licenseEnvVar, pathSeparator);
		while(st.hasMoreTokens()) {
			String potential = st.nextToken();
			potential = trimToDirectory(potential);
			potential = potential + fileSeparator + file;
			try {
				new FileInputStream(potential).close();
				return potential;
			}
			catch (Exception ex) {
				continue; // Failed to locate file on search path
			}
		}
		return null;
	}

	protected static String transformString(String input) {
		com.dorrotor.license.Acme.Crypto.g crypto = new com.dorrotor.license.Acme.Crypto.h();
		crypto.d(input);
		return ( crypto.toString());
	}

	/**
	 * Callers that do not implement Checkable are rejected with a LicenseException before anything
	 * is read.
	 */
	protected static void loadLicenseObject(Object parentInstance) {
		if (!(parentInstance instanceof Checkable)) {
			throw new LicenseException(xorDecode(""));
		}

		try {
			if(firstLoad == true) {
				ByteArrayInputStream  bais = new ByteArrayInputStream(serializedData);
				ObjectInputStream ois = new ObjectInputStream(bais);
				Object obj = ois.readObject();

				Class c = licenseClass == null ? (licenseClass = loadClass(xorDecode(""))) : licenseClass;
				// The object is registered under the loaded class's name, so readers of Container
				// must use that name as the key.
				Container.put(c.getName(), obj);

				firstLoad = false;

				ois.close();
			}
		}
		catch (Throwable t) {
			// Only a NoClassDefFoundError, as loadClass raises for a missing class, is reported;
			// every other failure, such as a corrupt stream, is dropped and nothing is registered.
			if (t instanceof  NoClassDefFoundError) {
				throw new LicenseException();
			}
		}
	}

	/**
	 * Prints the message and stack trace between two decoded banner lines, and only when
	 * debugEnabled was set at class load.
	 */
	protected static void logError(Throwable t) {
		if(debugEnabled) {
			System.err.println(xorDecode(""));
			System.err.println(t.getMessage());
			t.printStackTrace();
			System.err.println(xorDecode(""));
		}
	}

	/**
	 * If an entry ends in a four-character decoded suffix, the suffix is dropped and the text is
	 * cut at its last fileSeparator above index 1, so an entry made of a directory, a separator, a
	 * name and that suffix yields the directory; entries of four or fewer characters come back
	 * unchanged.
	 */
	private static String trimToDirectory(String potential) {
		if (potential.length() > 4) {
			String buf = potential.substring(potential.length()-4, potential.length());

			if(buf.equals(xorDecode(""))) {
				potential = potential.substring(0, potential.length() - 4);
				int len = potential.length()-1;
				while(len > 1) {
					String buf2 = unusedPlaceholder + potential.charAt(len);
					if(buf2.equals(fileSeparator)) {
						return potential.substring(0, len);
					}
					len--;
				}
			}
		}

		return potential;
	}

	static Class resourceClass = null;
	static Class licenseClass = null;

	static Class loadClass(String name) {
		try {
			return Class.forName(name);
		}
		catch (ClassNotFoundException e) {
			throw new NoClassDefFoundError(e.getMessage());
		}
	}

	/*
	 * XOR decode a simple encoded string.
	 */
	private static String xorDecode(String encodedString) {
		// The key is picked by i % 5, so its pattern repeats every five characters; XOR undoes
		// itself, so applying this twice restores the input, and the output always has the input's
		// length.
		char[] chars = encodedString.toCharArray();
		int xorKey;
		for(int i = 0, l=chars.length; i < l; i++) {
			switch (i%5) {
				case 0: xorKey = 117; break;
				case 1: xorKey = 113; break;
				case 2: xorKey = 102; break;
				case 3: xorKey = 121; break;
				default: xorKey = 107;
			}

			chars[i] = (char)(chars[i]^xorKey);
		}
		return new String(chars);
	}

}
