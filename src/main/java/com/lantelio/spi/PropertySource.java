package com.lantelio.spi;

/** Supplies the runtime's settings by name; null when a setting is absent. */
public interface PropertySource {
  String getStringProperty(String name);
}
