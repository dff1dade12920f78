package com.dorrotor.license;

/**
 * Marks the classes of the licence package that may read its guarded values
 * (SecureVector, JintegraConstants, JintegraHelpers.loadLicenseObject).
 */
interface Checkable {
}
