/*
 * Performs Dispatch's one-time setup as a PrivilegedAction: initialises statics, installs an
 * Executor obtained from Manager through two lazily loaded classes, applies the configured idle
 * timeout and finishes initialisation, in that order.
 */
package com.lantelio.jintegra;

import com.lantelio.spi.Executor;
import com.lantelio.spi.Manager;

import java.security.PrivilegedAction;

class SpiExecutorSetup
    implements PrivilegedAction
{

  public Object run()
  {
    // Initialise static Dispatch components
    try
    {
      Dispatch.initStatics();
    }
    // Initialising static components may result in error
    catch (RuntimeException re)
    {
      System.out.println(re);
      // Rethrow runtime exception
      throw new RuntimeException(re.getMessage());
    }

    // Each class is loaded on first use and cached in the static fields; a missing class surfaces
    // as NoClassDefFoundError from classForName.
    Dispatch.setExecutor( (Executor) Manager.get(
            managerClass == null ? (managerClass = classForName(
        decodeString(""))) :
            managerClass,
            executorClass == null ? (executorClass = classForName(
        decodeString(""))) :
            executorClass));
    // The executor must exist before its timeout is set and finishInitialization runs.
    if (Dispatch.getExecutor() == null)
    {
      throw new RuntimeException(ErrorMessages.NO_SPI_THREAD_MANAGER);
    }
    Dispatch.getExecutor().setIdleThreadTimeout(ConfigLookup.getTimeoutMillis());
    Dispatch.finishInitialization();
    return null;
  }

  static Class classForName(String className)
  {
    try
    {
      return Class.forName(className);
    }
    catch (ClassNotFoundException cnfe)
    {
      throw new NoClassDefFoundError(cnfe.getMessage());
    }
  }

  static Class managerClass;
  static Class executorClass;

  private static String decodeString(String a)
  {
    char[] b = a.toCharArray();
    for (int i = 0, ii = b.length; i < ii; i++)
    {
      // Uses the same five-key XOR scheme with different keys; for example, index 3 uses 31.
      b[i] ^= (i % 5 == 0) ? 41 : (i % 5 == 1) ? 43 : (i % 5 == 2) ? 78 :
          (i % 5 == 3) ? 31 : 77;
    }
    return new String(b);
  }
}
