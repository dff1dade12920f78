package com.lantelio.jintegra;

import com.lantelio.spi.Logger;

import java.io.PrintStream;

/** Writes the log lines to the stream last suggested; nothing before one is. */
public class StreamLogger implements Logger {
  private PrintStream out;

  public synchronized void suggestOutput(PrintStream out) {
    this.out = out;
  }

  public synchronized void println(int level, String text) {
    if (out != null) out.println(text);
  }

  public synchronized void flush() {
    if (out != null) out.flush();
  }
}
