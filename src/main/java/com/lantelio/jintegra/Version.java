/*
 * Prints a banner and then several lines that each join a label with one or more System
 * properties. If anything in that sequence throws, it prints one fixed message instead. getVersion
 * and getRootVersion return constants held in Banner2 and ErrorMessages.
 */
package com.lantelio.jintegra;

/*
 * Class to display version info
 */
public final class Version {
  public static void main(final String args[]) throws Exception {
    System.out.println(Banner2.bannerText);
    System.out.println("");
    // All property reads share one try, so a Throwable such as a SecurityException from
    // getProperty stops the remaining lines at that point.
    try {

      System.out.println(decrypt("") + ErrorMessages.IS + " "
          + System.getProperty(decrypt("")));
      System.out.println(decrypt("") + ErrorMessages.IS + " "
          + System.getProperty(decrypt("")));
      System.out.println(decrypt("") + ErrorMessages.IS + " "
          + System.getProperty(decrypt("")));

      System.out.println(decrypt("")
          + System.getProperty(decrypt("")));

      // This line joins three properties after a single label.
      System.out.println(decrypt("") + ErrorMessages.IS + " "
          + System.getProperty(decrypt("")) + ""
          + System.getProperty(decrypt("")) + ""
          + System.getProperty(decrypt("")));

    } catch (Throwable t) {
      System.out.println(ErrorMessages.CANNOT_GET_JVM_VERSION_INFO);
    }
  }

  public static String getVersion() {
    return Banner2.versionInfo;
  }

  public static String getRootVersion() {
    return ErrorMessages.ROOT_VERSION;
  }

  /**
   * Each character is XORed with one of five keys, chosen by its index modulo 5.
   */
  private static String decrypt(String text) {
    char tmp[] = text.toCharArray();
    int tmpCh;

    for (int i = 0, j = tmp.length; i < j; i++) {
      tmpCh = tmp[i];

      switch (i % 5) {
      case 0:
        tmpCh ^= 108;
        break;
      case 1:
        tmpCh ^= 71;
        break;
      case 2:
        tmpCh ^= 77;
        break;
      case 3:
        tmpCh ^= 8;
        break;
      default:
        tmpCh ^= 126;
        break;
      }

      tmp[i] = (char) tmpCh;
    }

    return new String(tmp);
  }

}
