package com.lantelio.jintegra;

import com.lantelio.spi.CallerCredentials;

/**
 * The authentication a client connection uses; null or a plain AuthInfo means none.
 * It also holds, per thread, the credentials of the COM client whose call the thread runs.
 */
public class AuthInfo {
  private static ThreadLocal callerCredentials = new ThreadLocal();

  static void setCredentials(CallerCredentials credentials) {
    callerCredentials.set(credentials);
  }

  /** The credentials of the COM client whose call the current thread runs, or null. */
  public static CallerCredentials getCredentials() {
    return (CallerCredentials) callerCredentials.get();
  }
}
