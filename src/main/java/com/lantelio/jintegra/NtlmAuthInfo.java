package com.lantelio.jintegra;

import java.io.IOException;

/** An AuthInfo that produces the NTLM messages of the bind handshake itself. */
abstract class NtlmAuthInfo extends AuthInfo {
  /** Writes the NEGOTIATE message into a BIND. */
  abstract void sendNegotiate(NdrOutputStream out) throws IOException;

  /** Reads the CHALLENGE message, the rest of a BIND_ACK. */
  abstract void readChallenge(DataChannel in) throws IOException;

  /** Writes the AUTHENTICATE message into an AUTH3. */
  abstract void sendAuthenticate(NdrOutputStream out) throws IOException;
}
