/*
 * Exports objects to a target object through reflection. Each StdObjRef is wrapped in a Dispatch,
 * built by a constructor that takes the proxy class. That Dispatch is passed to the target's
 * export method and stored under a key taken from a counter that all factories share. takeDispatch
 * reverses this through the release method and Cleaner. enumerateRefs hands out the stored
 * dispatches in batches per ipid, keeping each ipid's Enumeration between calls until
 * forgetEnumeration drops it.
 */
package com.lantelio.jintegra;

import java.io.IOException;
import java.lang.reflect.Constructor;
import java.lang.reflect.InvocationTargetException;
import java.lang.reflect.Method;
import java.util.Enumeration;
import java.util.Hashtable;

final class DispatchFactory {
    Object target;
    Method exportMethod;
    Method releaseMethod;
    Constructor dispatchConstructor;
    Object owner;
    Uuid iid;

    /**
     * Static, so keys are unique across every factory. Keys start at 1, and the counter is not
     * synchronized.
     */
    static long nextKey = 1;
    /**
     * Maps Long keys to Dispatch objects. enumerations maps each ipid to its unfinished key
     * enumeration.
     */
    Hashtable dispatches = new Hashtable();
    Hashtable enumerations = new Hashtable();

    Object getOwner() {
        return owner;
    }

    Uuid getIid() {
        return iid;
    }

    DispatchFactory(Object target,
                    Method exportMethod,
                    Method releaseMethod,
                    Class dispatchClass,
                    Object owner,
                    Uuid iid)
            throws NoSuchMethodException {

        this.target = target;
        this.exportMethod = exportMethod;
        this.releaseMethod = releaseMethod;
        this.owner = owner;
        this.iid = iid;

        // The proxy class is loaded on first use and cached in the static field. The dispatch
        // class must have a public constructor taking exactly that type, or NoSuchMethodException
        // is thrown.
        Class c = proxyClass == null ? (proxyClass = loadClass(decode(""))) : proxyClass;
        dispatchConstructor = dispatchClass.getConstructor(new Class[]{c});
    }

    DispatchFactory(Object target,
                    Method exportMethod,
                    Method releaseMethod,
                    String dispatchClassName,
                    Object owner,
                    Uuid iid) throws ClassNotFoundException,
            NoSuchMethodException {

        // The class name gets a decoded suffix before lookup, so the caller passes only its base
        // name.
        this(target,
                exportMethod,
                releaseMethod,
                Class.forName(dispatchClassName + decode("")),
                owner,
                iid);
    }

    long exportDispatch(StdObjRef objref)
            throws InstantiationException,
            IllegalAccessException,
            InvocationTargetException {

        Object[] args = new Object[1];
        args[0] = objref;

        // Reflection exceptions thrown by the constructor pass straight to the caller, before
        // anything is stored.
        Dispatch dispatch = (Dispatch) dispatchConstructor.newInstance(args);

        // Release the passed reference if the dispatch ended up holding a different one
        try {
            dispatch.queryInterface();
            if (dispatch.getObjRef() != objref) {
                Cleaner.release(objref);
            }
        } catch (IOException e) {
        }

        // The argument array is reused, so the export method receives the new Dispatch rather than
        // the raw reference.
        args[0] = dispatch;
        exportMethod.invoke(target, args);

        // A key is taken only after the export succeeds. If invoke throws, the dispatch is never
        // stored and no key is used up.
        long key = nextKey++;
        dispatches.put(new Long(key), dispatch);
        return key;
    }

    Dispatch takeDispatch(long key)
            throws IllegalAccessException,
            InvocationTargetException {

        // Removing the entry first means a later enumerateRefs skips this key even if an
        // enumeration already contains it.
        Dispatch dispatch = (Dispatch) dispatches.remove(new Long(key));
        Object[] args = new Object[1];
        args[0] = dispatch;
        releaseMethod.invoke(target, args);

        // Cleaner.release runs only after the target's release method has seen the dispatch.
        Cleaner.release(dispatch);

        return dispatch;
    }

    int enumerateRefs(Object ipid, long[] keys, StdObjRef[] refs)
            throws IOException {

        Enumeration e = (Enumeration) enumerations.get(ipid);

        dispatches.size();

        if (e == null) {
            // Hashtable key enumerations are not fail-fast, so dispatches added or taken while a
            // caller pages through do not cause an exception.
            e = dispatches.keys();
            enumerations.put(ipid, e);
        }

        int count = 0;

        // Fills at most keys.length slots per call. With 25 dispatches and arrays of 10, calls
        // return 10, 10, 5 and then 0. The stored enumeration stays until forgetEnumeration is
        // called.
        while (count < keys.length && e.hasMoreElements()) {
            Long key = (Long) e.nextElement();
            // the dispatch may have been taken since the enumeration began
            Dispatch dispatch = (Dispatch) dispatches.get(key);
            if (dispatch == null) {
                continue;
            }
            keys[count] = key.longValue();
            refs[count] = dispatch.getObjRef();
            count++;
        }

        return count;
    }

    void forgetEnumeration(Object ipid) {
        enumerations.remove(ipid);
    }

    static Class proxyClass;

    /**
     * Turns the checked ClassNotFoundException into NoClassDefFoundError, so the constructor does
     * not need to declare it.
     */
    static Class loadClass(String s) {
        try {
            return Class.forName(s);
        } catch (ClassNotFoundException e) {
            throw new NoClassDefFoundError(e.getMessage());
        }
    }

    /**
     * Same five-key positional XOR as the other classes, but with its own keys.
     */
    private static String decode(String x) {
        char[] chars = x.toCharArray();
        int i = chars.length;
        for (int k = 0; k < i; k++) {
            int key;
            switch (k % 5) {
                case 0:
                    key = 16;
                    break;
                case 1:
                    key = 94;
                    break;
                case 2:
                    key = 45;
                    break;
                case 3:
                    key = 7;
                    break;
                default:
                    key = 14;
                    break;
            }
            chars[k] ^= key;
        }

        return new String(chars);
    }

}
