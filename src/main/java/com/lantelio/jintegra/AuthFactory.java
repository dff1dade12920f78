package com.lantelio.jintegra;

import java.io.IOException;

/**
 * The authentication of one client connection: it puts NEGOTIATE into the BIND,
 * takes the CHALLENGE from the BIND_ACK and puts AUTHENTICATE into the AUTH3.
 */
class AuthFactory {
  private static ThreadLocal current = new ThreadLocal();
  private NtlmAuthInfo info;

  AuthFactory(NtlmAuthInfo info) {
    this.info = info;
  }

  /** The authentication for the AuthInfo given: NullAuth unless it makes NTLM messages. */
  static AuthFactory forInfo(AuthInfo ai) {
    if (!(ai instanceof NtlmAuthInfo)) {
      return new NullAuth();
    }
    if (ai instanceof NativeAuth && !NativeAuth.loadNativeLibrary()) {
      throw new RuntimeException(ErrorMessages.ERROR_INITIALISING_NATIVE_AUTH_SERVICES);
    }
    return new AuthFactory((NtlmAuthInfo) ai);
  }

  /** The authentication of the connection that the current thread last obtained. */
  static AuthFactory current() {
    return (AuthFactory) current.get();
  }

  static void setCurrent(AuthFactory auth) {
    current.set(auth);
  }

  /** RPC_C_AUTHN_LEVEL_CONNECT */
  int authenticationLevel() {
    return 2;
  }

  void write(NdrOutputStream out) throws IOException {
    info.sendNegotiate(out);
  }

  void read(DataChannel in) throws IOException {
    info.readChallenge(in);
  }

  void writeBody(NdrOutputStream out) throws IOException {
    info.sendAuthenticate(out);
  }
}
