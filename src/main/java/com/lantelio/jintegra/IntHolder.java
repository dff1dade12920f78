package com.lantelio.jintegra;

/**
 * A reference count kept in a table: ObjectExporter counts the references it
 * holds on remote objects with it, RemReleaseRequest sends them in RemRelease.
 */
final class IntHolder {
    int value;

    IntHolder(int value) {
        this.value = value;
    }

    void increment(int n) {
        value += n;
    }

    void decrement(int n) {
        value -= n;
    }
}
