package com.lantelio.spi;

/** Runs {@link Executable}s on the runtime's threads. */
public interface Executor {
  boolean executeOnce(Executable executable, Object ownerKey, CallerCredentials callerCredentials);

  void executeRepeatedly(Executable executable, long msFrequency);

  Object getCurrentThreadContext();

  void setIdleThreadTimeout(long maxIdle);
}
