package com.lantelio.jintegra;

import java.awt.Canvas;

/** Gives the native window handle (HWND) of an AWT Canvas. */
public interface WindowsHandleGettable {
  long getHandleForCanvas(Canvas canvas);
}
