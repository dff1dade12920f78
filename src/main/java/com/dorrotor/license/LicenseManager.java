package com.dorrotor.license;

/**
 * Loads a product's licence file and makes the licence that checks it.
 */
interface LicenseManager {

	void loadLicenseData();

	ReflectiveLicense createLicenseProvider();
}
