package com.dorrotor.license;

/**
 * The product's seed constants for the licence file's cipher. They are
 * hidden in this tree, so each of them is blank.
 */
class JintegraConstants {

	protected JintegraConstants() {
	}

	// only the licence package's own classes are answered
	protected String lookup(String name, Object requester) {
		if (!(requester instanceof Checkable)) {
			throw new LicenseException();
		}
		return "";
	}
}
