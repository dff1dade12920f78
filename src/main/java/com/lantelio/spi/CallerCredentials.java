package com.lantelio.spi;

/** The identity of the client on whose behalf a call runs. */
public interface CallerCredentials {
  String getCallerDomain();

  String getCallerUser();

  boolean isCallerAuthenticated();
}
