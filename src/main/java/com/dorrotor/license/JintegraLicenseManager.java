/*
 * Loads the license resource into a parser and builds a ReflectiveLicense that binds a provider
 * object, created by reflection, to the value held in the CheckState stored in Container. The two
 * public methods do not call each other.
 */
package com.dorrotor.license;

import java.io.ByteArrayOutputStream;
import java.io.InputStream;
import java.io.ObjectOutputStream;

class JintegraLicenseManager implements LicenseManager {

	protected JintegraLicenseManager() {
	}

	public void loadLicenseData() {
		JintegraLicParser parser = null;

		final String resourceUrl = JintegraHelpers.getResourceUrl();
		final InputStream resourceStream = JintegraHelpers
				.openResourceStream();

		// The stream has already been opened when a missing URL aborts.
		if (null == resourceUrl)
			throw new LicenseException(decode(""));

		parser = new JintegraLicParser();
		parser.load(resourceUrl, resourceStream);
	}

	public ReflectiveLicense createLicenseProvider() {
		// First, create the Reflective License
		final ReflectiveLicense opened = new ReflectiveLicense();

		// Second, get the checkstate
		final CheckState state = (CheckState) Container.getValue(decode(""));

		// Third, load the class and instance the class
		Object instance = null;
		try {
			// The class named in state.provider needs a public no-argument constructor. The
			// instance is serialized next, so a type that is not Serializable raises
			// NotSerializableException here.
			instance = Class.forName(state.provider).newInstance();
			final ByteArrayOutputStream baos = new ByteArrayOutputStream();
			final ObjectOutputStream oos = new ObjectOutputStream(baos);
			oos.writeObject(instance);
			JintegraHelpers.transformString(com.dorrotor.license.Acme.Crypto.a
					.c(baos.toByteArray()));

		} catch (Throwable t) {
			// Every failure in this block, errors included, is logged and then replaced by one
			// LicenseException.
			JintegraHelpers.logError(t);
			throw new LicenseException(decode(""));
		}
		// Fourth, register the instance with the reflective license
		opened.bind(instance, state.value);

		// Fifth, return the reflective license
		return opened;
	}

	/**
	 * Same scheme as the checker's decoder but with different keys: index i uses 19, 4, 2, 7 or 77
	 * according to i % 5.
	 */
	private static String decode(String in) {
		char[] buf = in.toCharArray();
		int l = buf.length;
		for (int i = 0; i < l; i++) {
			switch (i % 5) {
			case 0:
				buf[i] ^= 19;
				break;
			case 1:
				buf[i] ^= 4;
				break;
			case 2:
				buf[i] ^= 2;
				break;
			case 3:
				buf[i] ^= 7;
				break;
			default:
				buf[i] ^= 77;
			}
		}
		return new String(buf);
	}
}
