/*
 * Keeps keys in chained buckets indexed by their identity hash, and matches them with ==, so two
 * equal but distinct objects get separate entries. Each of get, put, remove and elements is
 * synchronized on the table, and put grows the bucket array before it inserts a new key.
 */
package com.lantelio.jintegra;

import java.util.Enumeration;

/**
 * A hash table that compares its keys by identity: each exported Java object
 * has its own stub, even when it equals another one.
 */
final class JHashtable {
    private HashEntry[] table = new HashEntry[101];
    private int count;

    private int indexFor(int hash) {
        // The mask clears the sign bit so a negative identity hash still gives an index in range:
        // with 101 buckets, hash -5 becomes 0x7FFFFFFB, and 2147483643 % 101 is 29.
        return (hash & 0x7FFFFFFF) % table.length;
    }

    synchronized Object get(Object key) {
        int hash = System.identityHashCode(key);
        for (HashEntry e = table[indexFor(hash)]; e != null; e = e.next) {
            if (e.key == key)
                return e.value;
        }
        return null;
    }

    synchronized Object put(Object key, Object value) {
        int hash = System.identityHashCode(key);
        for (HashEntry e = table[indexFor(hash)]; e != null; e = e.next) {
            if (e.key == key) {
                Object old = e.value;
                e.value = value;
                return old;
            }
        }
        // Checked only when the key is new, before inserting: with 101 buckets the limit is 75, so
        // the 76th new key grows the table to 203 buckets.
        if (count >= table.length * 3 / 4)
            rehash();
        // Computed after the possible rehash because the index depends on the current table
        // length.
        int index = indexFor(hash);
        HashEntry e = new HashEntry();
        e.hash = hash;
        e.key = key;
        e.value = value;
        e.next = table[index];
        table[index] = e;
        count++;
        return null;
    }

    synchronized Object remove(Object key) {
        int hash = System.identityHashCode(key);
        int index = indexFor(hash);
        for (HashEntry e = table[index], prev = null; e != null; prev = e, e = e.next) {
            if (e.key == key) {
                if (prev == null)
                    table[index] = e.next;
                else
                    prev.next = e.next;
                count--;
                return e.value;
            }
        }
        return null;
    }

    synchronized Enumeration elements() {
        // The enumerator gets the array current at this call; a later rehash gives the table a new
        // array.
        return new BucketEnumerator(table, false);
    }

    private void rehash() {
        HashEntry[] old = table;
        table = new HashEntry[old.length * 2 + 1];
        for (int i = 0; i < old.length; i++) {
            for (HashEntry e = old[i]; e != null; ) {
                HashEntry next = e.next;
                // The stored identity hash is reused, and relinking at each chain's head reverses
                // the order of entries that land in the same bucket.
                int index = indexFor(e.hash);
                e.next = table[index];
                table[index] = e;
                e = next;
            }
        }
    }
}
