package com.dorrotor.license;

/**
 * Thrown when a licence is missing, malformed or does not allow the use.
 */
public class LicenseException extends RuntimeException {

	public LicenseException() {
	}

	public LicenseException(String message) {
		super(message);
	}
}
