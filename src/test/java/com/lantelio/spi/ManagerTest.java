/*
 * Checks that Manager.get finds a class that provides a service whichever of the two class
 * arguments comes first, and that it returns null when neither argument provides it.
 */
package com.lantelio.spi;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;

import com.lantelio.jintegra.SystemPropertySource;
import org.junit.Test;

public class ManagerTest {
  @Test
  public void findsTheProviderInEitherOrder() {
    // The system property is set for the whole JVM, so the returned SystemPropertySource can read
    // it back as "42".
    System.setProperty("manager.test", "42");
    Object a = Manager.get(PropertySource.class, SystemPropertySource.class);
    Object b = Manager.get(SystemPropertySource.class, PropertySource.class);
    assertTrue(a instanceof SystemPropertySource);
    assertTrue(b instanceof SystemPropertySource);
    assertEquals("42", ((PropertySource) a).getStringProperty("manager.test"));
  }

  @Test
  public void answersNullWhenNoClassProvidesTheService() {
    assertNull(Manager.get(Translate.class, SystemPropertySource.class));
    assertNull(Manager.get(Translate.class, Logger.class));
  }
}
