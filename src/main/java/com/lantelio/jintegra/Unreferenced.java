package com.lantelio.jintegra;

/** Told by Cleaner when no COM client references an exported object any more. */
interface Unreferenced {
    void objectUnreferenced(Object o);
}
