package com.lantelio.spi;

/** A unit of work handed to an {@link Executor}. */
public interface Executable {
  void execute();
}
