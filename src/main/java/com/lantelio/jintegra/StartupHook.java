package com.lantelio.jintegra;

/** Runs once the listener is up: reports the bindings that COM clients reach it on. */
final class StartupHook {
  private StartupHook() {
  }

  static void run() {
    String[] bindings = ConnectionHandlerImpl.getStringBindings();
    StringBuffer sb = new StringBuffer();
    for (int i = 0; i < bindings.length; i++) {
      sb.append(i == 0 ? "" : " ").append(bindings[i]);
    }
    Log.log(Log.LEVEL_INFO, ErrorMessages.translate(ErrorMessages.RPC_LISTENER_STARTED, sb.toString()));
  }
}
