// Stand-in for class `a` of the Acme.Crypto library, which the product
// vendored under one-letter names and no registry serves: a static codec
// between bytes and printable text. It hands on to the JDK's Base64.
package com.dorrotor.license.Acme.Crypto;

import java.util.Base64;

public class a {

  /** Encodes bytes as printable text. */
  public static String c(byte[] data) {
    return Base64.getEncoder().encodeToString(data);
  }

  /** The bytes of a printable text. */
  public static byte[] b(String text) {
    return text.getBytes(java.nio.charset.StandardCharsets.ISO_8859_1);
  }

  /** Decodes the bytes of a printable text back to the bytes it encodes. */
  public static byte[] a(byte[] text) {
    return Base64.getDecoder().decode(text);
  }
}
