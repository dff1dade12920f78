package com.lantelio.spi;

import java.io.PrintStream;

/** Receives the runtime's log lines. */
public interface Logger {
  void suggestOutput(PrintStream out);

  void println(int level, String text);

  void flush();
}
