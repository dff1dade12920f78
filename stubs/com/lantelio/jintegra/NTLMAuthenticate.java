package com.lantelio.jintegra;

/**
 * Stand-in for the server-side NTLM check, which asks the domain's sign-in service
 * (a domain controller) to verify a Windows login. That service is not rebuilt here:
 * this stand-in issues no challenge of its own and refuses every login.
 */
final class NTLMAuthenticate {
  private String serverName;

  /** @param serverName the name that the CHALLENGE gives as the server's */
  NTLMAuthenticate(String serverName) {
    this.serverName = serverName;
  }

  /** The challenge to send, or null when the caller is to make its own. */
  byte[] negotiate() {
    return null;
  }

  String getServerName() {
    return serverName;
  }

  /** Checks the NT and LM responses of a login: refused, as no sign-in service answers. */
  boolean authenticate(String user, String domain, byte[] ntResponse, byte[] lmResponse) {
    return false;
  }

  void release() {
  }
}
