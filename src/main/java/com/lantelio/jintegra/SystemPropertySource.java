package com.lantelio.jintegra;

import com.lantelio.spi.PropertySource;

/** The runtime's settings, read from the system properties. */
public class SystemPropertySource implements PropertySource {
  public String getStringProperty(String name) {
    return System.getProperty(name);
  }
}
