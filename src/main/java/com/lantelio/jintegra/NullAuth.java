package com.lantelio.jintegra;

import java.io.IOException;

/** No authentication: the BIND carries no auth verifier and no AUTH3 follows. */
final class NullAuth extends AuthFactory {
  NullAuth() {
    super(null);
  }

  /** RPC_C_AUTHN_LEVEL_NONE */
  int authenticationLevel() {
    return 1;
  }

  void write(NdrOutputStream out) throws IOException {
    throw new RuntimeException(ErrorMessages.INVALID_USE_OF_NULL_AUTH);
  }

  void read(DataChannel in) throws IOException {
    throw new RuntimeException(ErrorMessages.INVALID_USE_OF_NULL_AUTH);
  }

  void writeBody(NdrOutputStream out) throws IOException {
    throw new RuntimeException(ErrorMessages.INVALID_USE_OF_NULL_AUTH);
  }
}
