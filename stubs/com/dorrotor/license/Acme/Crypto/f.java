// Stand-in for class `f` of the Acme.Crypto library, which the product
// vendored under one-letter names and no registry serves: a stream cipher
// keyed by a string. It hands on to the JDK's RC4 (ARCFOUR), which needs a
// key of 5 to 128 bytes.
package com.dorrotor.license.Acme.Crypto;

import java.security.GeneralSecurityException;
import javax.crypto.Cipher;
import javax.crypto.spec.SecretKeySpec;

public class f {

  private final Cipher cipher;

  public f(String key) {
    try {
      cipher = Cipher.getInstance("ARCFOUR");
      cipher.init(Cipher.ENCRYPT_MODE, new SecretKeySpec(key.getBytes(), "ARCFOUR"));
    } catch (GeneralSecurityException e) {
      throw new IllegalArgumentException(e.toString());
    }
  }

  /** Encrypts len bytes of in from inOff into out at outOff. */
  public void c(byte[] in, int inOff, byte[] out, int outOff, int len) {
    crypt(in, inOff, out, outOff, len);
  }

  /** Decrypts len bytes of in from inOff into out at outOff. */
  public void d(byte[] in, int inOff, byte[] out, int outOff, int len) {
    crypt(in, inOff, out, outOff, len);
  }

  // a stream cipher XORs its key stream in both directions
  private void crypt(byte[] in, int inOff, byte[] out, int outOff, int len) {
    try {
      cipher.update(in, inOff, len, out, outOff);
    } catch (GeneralSecurityException e) {
      throw new IllegalArgumentException(e.toString());
    }
  }
}
