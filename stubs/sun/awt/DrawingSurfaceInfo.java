package sun.awt;

/**
 * Stand-in for the JDK's removed sun.awt.DrawingSurfaceInfo (the locked
 * native surface of an AWT peer, whose platform object holds the window
 * handle). Only the members CanvasHandleGetter calls.
 */
public interface DrawingSurfaceInfo {
  void lock();

  void unlock();

  Object getSurface();
}
