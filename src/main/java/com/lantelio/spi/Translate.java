package com.lantelio.spi;

/** Translates a message text, looked up by its key. */
public interface Translate {
  String textOf(String key, String defaultText);
}
