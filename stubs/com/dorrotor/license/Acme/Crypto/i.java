// Stand-in for class `i` of the Acme.Crypto library, which the product
// vendored under one-letter names and no registry serves: a hash of byte
// ranges. It is the JDK's MD5.
package com.dorrotor.license.Acme.Crypto;

public class i extends g {

  public i() {
    super("MD5");
  }

  /** Adds len bytes of data from off to the hash. */
  public void d(byte[] data, int off, int len) {
    digest.update(data, off, len);
  }

  /** The hash of what was added so far; every call gives the same bytes. */
  public byte[] d() {
    return hash();
  }
}
