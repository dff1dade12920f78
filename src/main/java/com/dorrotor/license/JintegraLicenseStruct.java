package com.dorrotor.license;

/**
 * The terms of one product licence: its type (edition), its date, the
 * licensed version and the usage limit.
 */
class JintegraLicenseStruct {

	protected String licenseType = "";
	protected String expiryDate = "";
	protected String validity = "";
	protected int usageLimit = 0;

	protected JintegraLicenseStruct() {
	}
}
