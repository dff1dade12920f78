package com.lantelio.jintegra;

/** One entry of a JHashtable bucket chain. */
final class HashEntry {
    int hash;
    Object key;
    Object value;
    HashEntry next;
}
