// Stand-in for class `g` of the Acme.Crypto library, which the product
// vendored under one-letter names and no registry serves: the abstract hash.
// It hands on to a JDK MessageDigest that the subclass names.
package com.dorrotor.license.Acme.Crypto;

import java.security.MessageDigest;

public abstract class g {

  protected final MessageDigest digest;

  protected g(String algorithm) {
    try {
      digest = MessageDigest.getInstance(algorithm);
    } catch (java.security.NoSuchAlgorithmException e) {
      throw new IllegalArgumentException(e.toString());
    }
  }

  /** Adds a string to the hash. */
  public void d(String s) {
    digest.update(s.getBytes());
  }

  /** The hash of what was added so far; the hash goes on. */
  protected byte[] hash() {
    try {
      return ((MessageDigest) digest.clone()).digest();
    } catch (CloneNotSupportedException e) {
      throw new IllegalStateException(e.toString());
    }
  }

  /** The hash of what was added so far, in hex. */
  public String toString() {
    StringBuffer hex = new StringBuffer();
    byte[] h = hash();
    for (int n = 0; n < h.length; n++)
      hex.append(Character.forDigit((h[n] >> 4) & 0xF, 16)).append(Character.forDigit(h[n] & 0xF, 16));
    return hex.toString();
  }
}
