package com.lantelio.spi;

/**
 * Finds the provider of a service. Of the two classes named, one is the service
 * interface and the other the class that provides it, in either order.
 */
public class Manager {
  public static Object get(Class first, Class second) {
    Class service = first.isInterface() ? first : second;
    Class provider = service == first ? second : first;
    if (provider.isInterface() || !service.isAssignableFrom(provider)) {
      return null;
    }
    try {
      return provider.newInstance();
    } catch (Exception e) {
      return null;
    }
  }
}
