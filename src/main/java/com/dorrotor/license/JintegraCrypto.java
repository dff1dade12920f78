package com.dorrotor.license;

import com.dorrotor.license.Acme.Crypto.a;
import com.dorrotor.license.Acme.Crypto.f;

/**
 * Decrypts the fields of the licence file: a field is the codec text of the
 * stream cipher's output, the cipher keyed by the seed.
 */
class JintegraCrypto {

	private String seed = null;

	protected JintegraCrypto(String seed) {
		this.seed = seed;
	}

	protected String decrypt(String field) {
		byte[] cipherText = a.a(a.b(field));
		byte[] plainText = new byte[cipherText.length];
		new f(seed).d(cipherText, 0, plainText, 0, cipherText.length);
		return new String(plainText);
	}
}
