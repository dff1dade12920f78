/*
 * Thread body that logs a message, releases everything through Cleaner.releaseAll, then logs
 * again. If releaseAll throws, the second message is not logged.
 */
package com.lantelio.jintegra;

class CleanupThread extends Thread {
    public void run() {
      Log.sink(decodeString(""));
      Cleaner.releaseAll();
      Log.sink(decodeString(""));
    }
   // XOR-decodes an obfuscated string literal
   private static String decodeString(String x) {
      char[] charArray = x.toCharArray();
      // Each character is XORed with a key that repeats every five positions, taken from key1.
      for (int i = 0, n = charArray.length; i < n; i++) {
        charArray[i] = (char) (charArray[i] ^ key1(i));
      }
      return new String(charArray);
    }

    private static int key1(int i) {
      int result;
      switch (i % 5) {
      case 0: result = 68;
              break;
      case 1: result = 68;
              break;
      case 2: result = 26;
              break;
      case 3: result = 12;
              break;
      default: result = 75;
              break;
      }
      return result;
    }
}
