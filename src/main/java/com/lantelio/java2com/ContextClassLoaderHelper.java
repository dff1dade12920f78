/*
 * Looks up the thread class's context-loader getter and setter by reflection once, during class
 * initialization, and exposes them as static calls on the current thread. The static block fills
 * the cached Class and Method fields in order; if a lookup throws an Exception, the fields after
 * it stay null. The get and set calls then quietly do nothing, and isContextLoaderAvailable is
 * true only when both Methods were found.
 */
package com.lantelio.java2com;

import java.lang.reflect.InvocationTargetException;
import java.lang.reflect.Method;

/**
 * Reflective access to the current thread's context class loader.
 */
class ContextClassLoaderHelper {
  static Class threadClass;
  static Class classLoaderClass;
  private static Method getLoaderMethod;
  private static Method setLoaderMethod;

  /**
   * Does nothing when the setter was not found, and swallows access and invocation failures, so
   * callers get no signal that the loader was left unchanged.
   */
  public static void setContextClassLoader(ClassLoader newLoader) {
    if (setLoaderMethod==null) {
      return;
    }

    try {
      setLoaderMethod.invoke(
        Thread.currentThread(),
        new Object[] {newLoader});
    }
    catch(IllegalAccessException ex) {
    }
    catch(InvocationTargetException ex) {
    }
  }

  /**
   * Returns null when the getter is missing, access is denied or the getter throws, which callers
   * cannot tell apart from a thread whose loader really is null.
   */
  public static ClassLoader getContextClassLoader() {
    if (getLoaderMethod==null) {
      return null;
    }

    try {
      return (ClassLoader) getLoaderMethod.invoke(
        Thread.currentThread(),
        new Object[] {});
    }
    catch(IllegalAccessException ex) {
      return null;
    }
    catch(InvocationTargetException ex) {
      return null;
    }
  }

  public static boolean isContextLoaderAvailable() {
    return getLoaderMethod!=null && setLoaderMethod!=null;
  }

  /**
   * The Error passes through the static block's catch of Exception, so a class that cannot be
   * found fails class initialization.
   */
  static Class loadClass(String className) {
    try {
      return Class.forName(className);
    }
    catch(ClassNotFoundException ex) {
      throw new NoClassDefFoundError(ex.getMessage());
    }
  }

  /**
   * Decodes an obfuscated string literal.
   */
  private static String decrypt(String s) {
    char[] chars = s.toCharArray();
    int len = chars.length;

    for (int i = 0; i<len; i++) {
      int mask;

      // The mask depends only on the position modulo 5, so it repeats every five chars; for
      // example index 7 gives 7 % 5 = 2, mask 85.
      switch(i % 5) {
        case 0:
          mask = 108;
          break;
        case 1:
          mask = 123;
          break;
        case 2:
          mask = 85;
          break;
        case 3:
          mask = 95;
          break;
        default:
          mask = 53;
          break;
      }

      chars[i] = (char) (chars[i] ^ mask);
    }

    return new String(chars);
  }

  static {
    try {
      // threadClass is still null when the initializer starts, so the load branch runs here.
      threadClass = (
        threadClass==null ?
        loadClass(decrypt("")): threadClass
      );

      getLoaderMethod = threadClass.getMethod(decrypt(""));

      Class[] argumentTypes = {
        (
          classLoaderClass!=null ?
          classLoaderClass :
          (classLoaderClass = loadClass(decrypt("")))
        )
      };

      // threadClass is already set by this point, so it is reused; the single entry in
      // argumentTypes selects the one-parameter method.
      setLoaderMethod = (
        threadClass==null ?
        threadClass = loadClass(decrypt("")) :
        threadClass
      ).getMethod(
        decrypt(""),
        argumentTypes
      );
    }
    catch(Exception ignore) {
    }
  }
}
