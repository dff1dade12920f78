package com.lantelio.jintegra;

import java.util.Hashtable;

/**
 * The causality id (the cid of ORPCTHIS) of the calls a thread makes: the id of
 * the incoming call the thread serves, else the one kept for the caller and method.
 * Its one instance is the thread context of objects exported outside any other.
 */
final class DefaultContext {
  private static final DefaultContext instance = new DefaultContext();
  private static ThreadLocal current = new ThreadLocal();
  private static Hashtable uuids = new Hashtable();

  private DefaultContext() {
  }

  static DefaultContext getInstance() {
    return instance;
  }

  static Uuid getUuid(long callId, String method) {
    Uuid uuid = (Uuid) current.get();
    if (uuid == null) {
      uuid = (Uuid) uuids.get(callId + ":" + method);
    }
    return uuid == null ? new Uuid() : uuid;
  }

  static void setUuid(long callId, String method, Uuid uuid) {
    uuids.put(callId + ":" + method, uuid);
  }

  /** Sets the causality id of the incoming call the current thread serves. */
  static void setCurrent(Uuid uuid) {
    if (uuid == null) {
      current.remove();
    } else {
      current.set(uuid);
    }
  }

  static void clear() {
    current.remove();
  }
}
