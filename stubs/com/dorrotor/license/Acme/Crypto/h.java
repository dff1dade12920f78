// Stand-in for class `h` of the Acme.Crypto library, which the product
// vendored under one-letter names and no registry serves: a concrete hash.
// It is the JDK's SHA-1.
package com.dorrotor.license.Acme.Crypto;

public class h extends g {

  public h() {
    super("SHA-1");
  }
}
