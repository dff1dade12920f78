/*
 * Keeps one process-wide count of admitted connections, always read and changed under a single
 * lock. canIAllowClient adds one on every call and reports whether the count was below the given
 * limit. removeConnection takes one away. The singleton, registered with Cleaner when the class
 * loads, also removes one each time it is told an object became unreferenced, unless that object's
 * class name starts with a decoded prefix.
 */
package com.lantelio.jintegra;

/**
 * <p/>
 * ClientTracker tracks the number of incoming connections and can be used
 * to limit them.
 */

class ClientTracker implements Unreferenced {
    /**
     * Holds the count as an immutable Integer, so every change replaces the whole object while the
     * lock is held.
     */
    private static Integer activeCount = new Integer(0);
    private static Object lock = new Object();

    private static ClientTracker instance = null;

    static {
        instance = new ClientTracker();
        // Registration happens once, in the static initializer, so the listener exists as soon as
        // any static method is first used.
        Cleaner.addUnreferencedListener(instance);
    }

    private ClientTracker() {
    }

    public void objectUnreferenced(Object o) {
        if (!o.getClass().getName().startsWith(decode(""))) {
            removeConnection();
        }
    }

    protected static int getCurrenyActiveObjects() {
        synchronized (lock) {
            return activeCount.intValue();
        }
    }

    /**
     * The client is counted whether or not it is admitted, so each call needs a matching
     * removeConnection. For example, with maxConn 2 and a count of 2, the count becomes 3 and the
     * result is false.
     */
    protected static boolean canIAllowClient(int maxConn) {
        synchronized (lock) {
            try {
                if (activeCount.intValue() < maxConn) {
                    activeCount = new Integer(activeCount.intValue() + 1);
                    return true;
                } else {
                    activeCount = new Integer(activeCount.intValue() + 1);
                    return false;
                }
            } catch (Exception e) {
            }

            return false;
        }
    }

    protected static void removeConnection() {
        synchronized (lock) {
            try {
                int cnt = activeCount.intValue();
                // At a count of 0, cnt drops to -1 and the stored value is left alone, so the
                // count never goes below zero.
                if (--cnt >= 0) {
                    activeCount = new Integer(cnt);
                }
            } catch (Exception e) {
            }
        }
    }

    /**
     * Each char is XORed with one of five keys, chosen by its position modulo 5. Running the same
     * routine twice gives back the input.
     */
    private static String decode(String x) {
        char[] chars = x.toCharArray();
        int i = chars.length;
        for (int k = 0; k < i; k++) {
            int key;
            switch (k % 5) {
                case 0:
                    key = 74;
                    break;
                case 1:
                    key = 39;
                    break;
                case 2:
                    key = 25;
                    break;
                case 3:
                    key = 30;
                    break;
                default:
                    key = 125;
                    break;
            }
            chars[k] ^= key;
        }

        return new String(chars);
    }

}
