package com.dorrotor.license;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.fail;

import org.junit.Test;

public class LicenseKeyTest {

  private static final String CIPHER_KEY = "test cipher key";

  @Test
  public void malformedKeysAreRefused() throws Exception {
    String[] malformed = {
      "ABC",      // a length that no byte count gives
      "AAAA!AAA", // a character outside the key alphabet
      "AB"        // bits left over after the last byte
    };
    for (int n = 0; n < malformed.length; n++) {
      try {
        new LicenseKey(malformed[n], CIPHER_KEY);
        fail(malformed[n]);
      } catch (IllegalArgumentException expected) {
      }
    }
  }

  @Test
  public void wellFormedKeyWithWrongChecksumIsInvalidAndEmpty() throws Exception {
    LicenseKey key = new LicenseKey("AAAAAAAAAAAAAAAAAAAAA", CIPHER_KEY);
    assertFalse(key.isValid());
    assertNull(key.getSerial());
    assertNull(key.getDate());
    assertEquals(-1, key.getNonce());
  }
}
