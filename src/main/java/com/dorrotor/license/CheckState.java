package com.dorrotor.license;

/**
 * A record of the licence file: the class that checks the licence, the
 * record's key and the name of the check method.
 */
class CheckState {

	protected String provider = null;
	protected String key = null;
	protected String value = null;

	protected CheckState() {
	}
}
