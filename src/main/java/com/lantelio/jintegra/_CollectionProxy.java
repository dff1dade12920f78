/*
 * Describes one dispatch interface and connects Java collections to it. The static interfaceDesc
 * combines a Uuid, the interface class, the value 7 and five MemberDesc entries with their Param
 * lists. The static block then stores it in InterfaceDesc.descByIid under its iid and registers
 * that iid. findCollectionable tries the classes named in classNames and returns the first
 * instance whose canHandle accepts the object. wrapEnumeration takes that collector's _NewEnum
 * result and returns it wrapped in an EnumerationWrapper inside a Variant. The class references
 * that the descriptors use are loaded lazily and cached in static fields.
 */
package com.lantelio.jintegra;

import java.io.IOException;
import java.util.Enumeration;

public class _CollectionProxy extends Dispatch {
  /**
   * The array order is the order findCollectionable tries the names, so an earlier class takes
   * priority over a later one.
   */
  private static final String[] classNames = {
      decrypt(""),
          decrypt("")
  };

  /**
   * targetClassRef is declared below with no initializer, so Java does not reset the value this
   * expression assigns to it.
   */
  public static final Class targetClass = (_CollectionProxy.targetClassRef == null)
      ? (_CollectionProxy.targetClassRef = loadClass(decrypt("")))
      : _CollectionProxy.targetClassRef;

  /**
   * Interface descriptor, registered with InterfaceDesc by the static block below.
   */
  static InterfaceDesc interfaceDesc = new InterfaceDesc(new Uuid(
      decrypt("")),
      ((_CollectionProxy.interfaceClassRef == null) ? (_CollectionProxy.interfaceClassRef = _CollectionProxy
          .loadClass(decrypt(""))) : _CollectionProxy.interfaceClassRef), null, 7,
      new MemberDesc[] {
          new MemberDesc(decrypt(""), new Class[] {
            ((_CollectionProxy.collectionClassRef == null) ? (_CollectionProxy.collectionClassRef = _CollectionProxy
              .loadClass(decrypt(""))) : _CollectionProxy.collectionClassRef)
          }, new Param[] {
              new Param(decrypt(""), 16396,
                  2, 8, null, null),
              new Param(decrypt(""), 12,
                  20, 8, null, null)
          }),
          new MemberDesc(decrypt(""), new Class[] {
              ((_CollectionProxy.collectionClassRef == null) ? (_CollectionProxy.collectionClassRef = _CollectionProxy
                  .loadClass(decrypt(""))) : _CollectionProxy.collectionClassRef),
              ((_CollectionProxy.collectionClassRef == null) ? (_CollectionProxy.collectionClassRef = _CollectionProxy
                  .loadClass(decrypt(""))) : _CollectionProxy.collectionClassRef),
              ((_CollectionProxy.collectionClassRef == null) ? (_CollectionProxy.collectionClassRef = _CollectionProxy
                  .loadClass(decrypt(""))) : _CollectionProxy.collectionClassRef),
              ((_CollectionProxy.collectionClassRef == null) ? (_CollectionProxy.collectionClassRef = _CollectionProxy
                  .loadClass(decrypt(""))) : _CollectionProxy.collectionClassRef)
          }, new Param[] {
              new Param(decrypt(""), 16396,
                  2, 8, null, null),
              new Param(decrypt(""), 16396,
                  10, 8, null, null),
              new Param(decrypt(""), 16396,
                  10, 8, null, null),
              new Param(decrypt(""), 16396,
                  10, 8, null, null),
              new Param("", 24,
                  8, -842150451,
                  null, null)
          }),
          new MemberDesc(decrypt(""), new Class[] {}, new Param[] {
            new Param(decrypt(""), 3,
                20, 8, null, null)
          }),
          new MemberDesc(decrypt(""), new Class[] {
            ((_CollectionProxy.collectionClassRef == null) ? (_CollectionProxy.collectionClassRef = _CollectionProxy
              .loadClass(decrypt(""))) : _CollectionProxy.collectionClassRef)
          }, new Param[] {
              new Param(decrypt(""),
                  16396, 2, 8,
                  null, null),
              new Param("", 24,
                  8, -842150451, null, null)
          }),
          new MemberDesc(decrypt(""), new Class[] {}, new Param[] {
            new Param(decrypt(""),
                13, 20, 8,
                null, null)
          })
      });

  /**
   * Holds the class loaded for targetClass.
   */
  static Class targetClassRef;

  static Class interfaceClassRef;

  /**
   * Shared by every Param class entry, so that class is loaded only once.
   */
  static Class collectionClassRef;

  static {
    // Static initializers run in textual order, so interfaceDesc is already built when this block
    // runs.
    InterfaceDesc.descByIid.put(interfaceDesc.iid, interfaceDesc);
    InterfaceDesc.registerIid(interfaceDesc.iid);
  }

  /**
   * Any Throwable from loading, instantiating, casting or canHandle moves on to the next name;
   * null means no name gave a collector that accepts the object.
   */
  static Collectionable findCollectionable(Object o) {
    Collectionable collector = null;
    for (int i = 0; i < classNames.length; i++) {
      try {
        Class collClass = Class.forName(classNames[i]);
        // Needs an accessible no-argument constructor on each named class.
        collector = (Collectionable) collClass.newInstance();
        if (collector.canHandle(o)) {
          return collector;
        }
      } catch (Throwable t) {
      }
    }
    return null;
  }

  /**
   * Returns null when no collector accepts o, and calls _NewEnum only once otherwise.
   */
  static Variant wrapEnumeration(Object o) throws IOException {
    Collectionable c = findCollectionable(o);
    if (c != null) {
      Enumeration e = c._NewEnum();
      return new Variant(decrypt(""), 9,
          new EnumerationWrapper(e));
    }
    return null;
  }

  protected String getJintegraVersion() {
    return ErrorMessages.CONFIG_VERSION;
  }

  /**
   * Turns the checked ClassNotFoundException into an Error, so it can be called from static
   * initializers. A missing class then stops initialization of this class.
   */
  static Class loadClass(String className) {
    try {
      return Class.forName(className);
    } catch (ClassNotFoundException cnfe) {
      throw new java.lang.NoClassDefFoundError(cnfe.getMessage());
    }
  }

  /**
   * Uses the same per-character XOR as the other decrypt methods, but with its own five keys.
   */
  private static String decrypt(String text) {
    char tmp[] = text.toCharArray();
    int tmpCh;

    for (int i = 0, j = tmp.length; i < j; i++) {
      tmpCh = tmp[i];

      switch (i % 5) {
      case 0:
        tmpCh ^= 47;
        break;
      case 1:
        tmpCh ^= 125;
        break;
      case 2:
        tmpCh ^= 111;
        break;
      case 3:
        tmpCh ^= 51;
        break;
      default:
        tmpCh ^= 77;
        break;
      }

      tmp[i] = (char) tmpCh;
    }

    return new String(tmp);
  }
}
