/*
 * Verifies at startup that a usable license record exists and ends the process when none does.
 * doCheck reads the license records stored in Container and prefers the record found by
 * findLicenseByName, subjecting it to checkVersion and checkForTools. It falls back to
 * loadValidLicense, which accepts a record only when containsEntry recognises its signature. On
 * one accepted path a daemon thread is also started, whose run method ends the process after two
 * hours. The static bannerShown flag is shared by both banner printers, so the notice prints at
 * most once per loaded class.
 */
package com.dorrotor.license;

import com.lantelio.jintegra.Banner2;
import com.lantelio.jintegra.Version;

import java.io.Serializable;

class JintegraLicenseChecker extends LicenseChecker implements Checkable,
		Serializable, Runnable {

	private static boolean bannerShown = true;

	protected JintegraLicenseChecker() {
	}

	public boolean doCheck(StringBuffer veridicalLicensee,
			StringBuffer veridicalProduct) {

		try {
			final JintegraLicenseManager manager = new JintegraLicenseManager();

			final SecureVector licenses = (SecureVector) Container
					.getValue(decode(""));

			// Any failure while fetching or casting the records, including a missing or wrongly
			// typed entry, lands in the catch below, which prints three lines and exits with
			// status 0.
			for (int i = 0; i < licenses.size(this); i++) {
				veridicalProduct
						.append(((JintegraProductSpecificLicenseImpl) licenses
								.elementAt(this, i)).toString());
			}
		} catch (Exception e) {
			System.err.println(decode(""));
			System.err.println(decode(""));
			System.err.println(decode(""));
			System.exit(0);
		}

		JintegraProductSpecificLicenseImpl candidate = null;

		// Look up the license by its vendor id first
		candidate = findLicenseByName();
		// When the preferred record is found, every branch below returns true or throws, so the
		// fallback search after this block runs only when no record matched.
		if (null != candidate) {
			checkVersion(candidate);
			checkForTools(candidate);

			// Check to see if this is an evaluation edition
			if (candidate.license.licenseType.equals(decode(""))) {
				// If we are ok, carry on and stop the program after a while
				if (!isExpired(candidate.license.expiryDate, candidate.seatCount)) {
					// The timer started here ends the process two hours later.
					showBannerWithDays(candidate);
					notifyManager();
					startExpiryTimer();
					return true;
				}

				// If we are not ok, then look for another valid license
				final JintegraProductSpecificLicenseImpl full = loadValidLicense();

				// This fallback goes through the same signature check as the main path below.
				if (null == full)
					throw new LicenseException(decode(""));

				if (full.vendorId.equals(decode("")))
					throw new LicenseException(decode(""));

				if (full.license.licenseType.equals(decode(""))) {
					if (isExpired(full.license.expiryDate, full.seatCount))
						throw new LicenseException(decode(""));

					showBannerWithDays(full);
					startExpiryTimer();
					return true;
				}
			}

			if (candidate.license.licenseType.equals(decode("")))
				showBanner(candidate);
			notifyManager();
			return true;
		}

		candidate = loadValidLicense();

		if (null == candidate)
			throw new LicenseException(decode(""));

		checkVersion(candidate);

		// A record accepted by its signature is still refused when its vendor id equals this
		// constant.
		if (candidate.vendorId.equals(decode("")))
			throw new LicenseException(decode(""));

		// An evaluation edition must not have expired
		if (candidate.license.licenseType.equals(decode(""))) {
			if (isExpired(candidate.license.expiryDate, candidate.seatCount))
				throw new LicenseException(decode(""));

			showBannerWithDays(candidate);
		}

		notifyManager();

		return true;
	}

	private JintegraProductSpecificLicenseImpl findLicenseByName() {
		final SecureVector licenses = (SecureVector) Container
				.getValue(decode(""));

		for (int i = 0; i < licenses.size(this); i++) {
			final JintegraProductSpecificLicenseImpl candidate = (JintegraProductSpecificLicenseImpl) licenses
					.elementAt(this, i);
			if (candidate.vendorId.equals(decode("")))
				return candidate;
		}

		return null;
	}

	/**
	 * Example: if parseLeadingInt yields 3 from the version string and the record's daysLeft is 2,
	 * the check fails and the message combines the record's validity with the version string.
	 */
	private void checkVersion(JintegraProductSpecificLicenseImpl candidate) {
		final int major = JintegraHelpers.parseLeadingInt(Version.getVersion());

		if (candidate.daysLeft < major) {
			final String message = new StringBuffer().append(decode(""))
					.append(candidate.license.validity).append(decode("")).append(
							Version.getVersion()).append(decode("")).append(
							decode("")).toString();
			throw new LicenseException(message);
		}
	}

	private void checkForTools(JintegraProductSpecificLicenseImpl candidate) {
		// The three probes run only for one license type, compared without regard to case, and the
		// first class found aborts with its own message.
		if (candidate.license.licenseType.equalsIgnoreCase(decode(""))) {

			if (isMonitorPresent())
				throw new LicenseException(decode(""));

			if (isProfilerPresent())
				throw new LicenseException(decode(""));

			if (isAgentPresent())
				throw new LicenseException(decode(""));
		}
	}

	private boolean isMonitorPresent() {
		Class monitorClass = null;

		try {
			// Passing false loads the class without running its static initialisers, so probing
			// has no side effects in that class; only the system class loader is searched.
			monitorClass = Class.forName(decode(""), false, ClassLoader
					.getSystemClassLoader());
		} catch (ClassNotFoundException cnfe) {
			return false;
		}
		return true;
	}

	private boolean isProfilerPresent() {
		Class monProfilerClass = null;

		try {
			monProfilerClass = Class
					.forName(decode(""), false, ClassLoader
							.getSystemClassLoader());
		} catch (ClassNotFoundException cnfe) {
			return false;
		}
		return true;
	}

	private boolean isAgentPresent() {
		Class monAgentClass = null;

		try {
			monAgentClass = Class
					.forName(decode(""), false, ClassLoader
							.getSystemClassLoader());
		} catch (ClassNotFoundException cnfe) {
			return false;
		}
		return true;
	}

	private JintegraProductSpecificLicenseImpl findLicenseByEdition() {
		final SecureVector licenses = (SecureVector) Container
				.getValue(decode(""));

		for (int i = 0; i < licenses.size(this); i++) {
			final JintegraProductSpecificLicenseImpl candidate = (JintegraProductSpecificLicenseImpl) licenses
					.elementAt(this, i);

			if (candidate.license.licenseType.equals(decode("")))
				return candidate;

		}

		return null;
	}

	private JintegraProductSpecificLicenseImpl loadValidLicense() {
		captureStack();

		final SecureVector licenses = (SecureVector) Container
				.getValue(decode(""));

		// Records whose vendor id matches neither constant are skipped, and the first record whose
		// signature passes containsEntry wins.
		for (int i = 0; i < licenses.size(this); i++) {
			final JintegraProductSpecificLicenseImpl candidate = (JintegraProductSpecificLicenseImpl) licenses
					.elementAt(this, i);

			String publicKeyName = candidate.vendorId;

			// Only these vendor ids are checked, by their signature
			if (publicKeyName.equals(decode(""))
					|| publicKeyName.equals(decode(""))) {
				publicKeyName = candidate.signature;
			} else {
				continue;
			}

			// Accept the license if its signature is known
			boolean valid = containsEntry(publicKeyName);

			if (valid)
				return candidate;
		}
		return null;
	}

	private void showBanner(JintegraProductSpecificLicenseImpl impl) {
		// Clearing the static flag makes a later call to either banner method print nothing.
		if (bannerShown) {
			System.err.println("\n");
			Banner2.printBanner();
			System.err.println(decode(""));
			System.err.println(decode(""));
			System.err.println(decode(""));
			System.err.println(decode(""));
			System.err.println(decode(""));
			bannerShown = false;
		}
	}

	private void showBannerWithDays(JintegraProductSpecificLicenseImpl impl) {
		if (bannerShown) {
			// daysSince gives the count shown in the banner's middle line.
			int left = daysSince(impl.license.expiryDate);
			System.err.println("\n");
			Banner2.printBanner();
			System.err.println(decode(""));
			System.err.println(decode(""));
			System.err.println(new StringBuffer().append(decode("")).append(
					left).append(decode("")).toString());
			System.err.println(decode(""));
			System.err.println(decode(""));
			System.err.println(decode(""));
			bannerShown = false;
		}
	}

	private void startExpiryTimer() {
		try {
			Thread thread = new Thread(this);
			// As a daemon, the thread does not keep the JVM alive if the program ends sooner, and
			// any failure to start it is ignored.
			thread.setDaemon(true);
			thread.start();
		} catch (Throwable t) {
		}
	}

	private void notifyManager() {
		LicenseVerifier verifier = new LicenseVerifier();
		verifier.verifyObject(this);
	}

	public void run() {
		// 2 hours
		int milliseconds = 2 * 60 * 60 * 1000;

		try {
			Thread.sleep(milliseconds);
			System.err.println(decode(""));
			System.err.println(decode(""));
			System.err.println(decode(""));
			System.err.println(decode(""));
			// An interrupt during the sleep lands in the empty catch, so the process keeps
			// running.
			System.exit(0);
		} catch (Exception e) {

		}
	}

	/**
	 * XORs each character with a key chosen by its index modulo 5; for example index 7 gives 7 % 5
	 * = 2 and uses 27. Since XOR undoes itself, applying the method twice returns the input.
	 */
	private static String decode(String input) {
		char[] buf = input.toCharArray();
		int l = buf.length;
		for (int i = 0; i < l; i++) {
			switch (i % 5) {
			case 0:
				buf[i] ^= 17;
				break;
			case 1:
				buf[i] ^= 26;
				break;
			case 2:
				buf[i] ^= 27;
				break;
			case 3:
				buf[i] ^= 105;
				break;
			default:
				buf[i] ^= 103;
			}
		}
		return new String(buf);
	}
}
