package sun.awt;

/**
 * Stand-in for the JDK's removed sun.awt.DrawingSurface (the AWT peer's
 * access to its native drawing surface). It lets CanvasHandleGetter compile;
 * no peer on a current JDK implements it, so the handle lookup cannot run.
 */
public interface DrawingSurface {
  DrawingSurfaceInfo getDrawingSurfaceInfo();
}
