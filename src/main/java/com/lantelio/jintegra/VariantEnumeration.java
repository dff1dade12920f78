package com.lantelio.jintegra;

import java.io.IOException;
import java.util.Enumeration;
import java.util.NoSuchElementException;

/**
 * 
 * Wrapper for a COM enumerator which supports the Enumeration api.
 * 
 */
public class VariantEnumeration extends Dispatch implements Enumeration {
  protected String getJintegraVersion() {
    return ErrorMessages.INTERNAL_VERSION;
  }

  // when useNativeEnumeration is set, one element is fetched ahead and held
  // in nextValue, so the enumeration ends when a fetch returns null
  private boolean hasMore = true;
  private Object nextValue = null;
  static boolean useNativeEnumeration = false;

  static {
    try {
      Class.forName(decrypt(""));
    } catch (Throwable e) {
    }
    useNativeEnumeration = ConfigLookup.isEnumerationReadAhead();
  }

  /**
   * Creates the VariantEnumeration
   * 
   * @param oIenumVariant
   *          the object to enumerate
   */
  public VariantEnumeration(Object oIenumVariant)
    throws IOException {
    super(oIenumVariant, decrypt(""));
    if (useNativeEnumeration) {
      nextValue = fetchElement();
      hasMore = nextValue != null;
    }
  }

  /**
   * Returns if the enumeration has more elements
   */
  public boolean hasMoreElements() {
    // without read-ahead, fetch the next element here so the end is seen
    if (hasMore && nextValue == null) {
      nextValue = fetchElement();
      hasMore = nextValue != null;
    }
    return hasMore;
  }

  /**
   * Returns the next element, or throws NoSuchElementException if there is none
   */
  public Object nextElement() throws NoSuchElementException {
    if (!hasMore) {
      throw new NoSuchElementException();
    }
    if (!useNativeEnumeration && nextValue != null) {
      Object rc = nextValue;
      nextValue = null;
      return rc;
    }
    Object rc = fetchElement();
    if( useNativeEnumeration) {
      Object tmp = nextValue;
      nextValue = rc;
      if( rc == null) {
        hasMore = false;
      }
      rc = tmp;
    } else if( rc == null) {
      hasMore = false;
      throw new NoSuchElementException();
    }
    return rc;
  }
  
  private Object fetchElement() {
    Object[] oVtVals = new Object[] {
        null
    };
    Object[] elementOut = new Object[] {
        null
    };
    int[] elementsReturnedOut = new int[] {
        0
    };
    Object[] args = new Object[] {
        new Integer(1), elementOut, elementsReturnedOut, oVtVals
    };
    try {
      vtblInvoke(decrypt(""), 3, args);
      if (elementsReturnedOut[0] == 0) {
        return null;
      } else {

        if (elementOut[0] instanceof Object[]) {
          return ((Object[]) elementOut[0])[0];
        } else {
          return elementOut[0];
        }
      }
    } catch (IOException e) {
      throw new RuntimeException(e);
    }
  }

  private static String decrypt(String text) {
    char tmp[] = text.toCharArray();
    int tmpCh;

    for (int i = 0, j = tmp.length; i < j; i++) {
      tmpCh = tmp[i];

      switch (i % 5) {
        case 0:
          tmpCh ^= 85;
          break;
        case 1:
          tmpCh ^= 127;
          break;
        case 2:
          tmpCh ^= 94;
          break;
        case 3:
          tmpCh ^= 47;
          break;
        default:
          tmpCh ^= 20;
          break;
      }

      tmp[i] = (char) tmpCh;
    }

    return new String(tmp);
  }
}
