/*
 * Prints a configuration banner to standard error at most once per class load. The banner text is
 * built once in static initializers from error-message constants and the version string, and
 * printBanner clears a pending flag after its first print so later calls print nothing.
 */
package com.lantelio.jintegra;

public class Banner2 {
  static final boolean
    loggingEnabled = false,
    traceEnabled = false,
    debugEnabled = false,
    dumpEnabled = false,
    profilingEnabled = false,
    assertionsEnabled = false,
    strictMode = false,
    verboseMode = false;

  /**
    True until the banner has been printed.
  */

  static boolean bannerPending = true;

  static final long buildTimestamp = 891612800000L;
  static final String versionInfo = ErrorMessages.CONFIG_VERSION +
    (decodeString("") + ErrorMessages.REDUCED_LOGGING + ")");

  /**
   * Built during class initialization after versionInfo, because static initializers run in
   * textual order; translate receives versionInfo as its argument.
   */
  static final String bannerText = ErrorMessages.translate(ErrorMessages.CONFIG_BANNER, versionInfo);

  public static void printBanner()  {
    if (bannerPending)  {
      System.err.println(bannerText);
      bannerPending = false;
    }
  }
  
  // XOR-decodes an obfuscated string literal
  private static String decodeString(String x) {
    // Each character is XORed with a key picked by its index through key1, so applying the same
    // routine twice returns the input.
    char[] charArray = x.toCharArray();
    for (int i = 0, n = charArray.length; i < n; i++) {
      charArray[i] = (char) (charArray[i] ^ key1(i));
    }
    return new String(charArray);
  }

  private static int key1(int i) {
    int result;
    // Keys repeat every five positions, so index 7 uses the same key as index 2.
    switch (i % 5) {
    case 0: result = 23;
            break;
    case 1: result = 110;
            break;
    case 2: result = 81;
            break;
    case 3: result = 51;
            break;
    default: result = 7;
            break;
    }
    return result;
  }

}
