/*
 * Obtains a native window handle for an AWT Canvas by casting its peer to the JDK-internal
 * DrawingSurface, locking the surface info, and reflectively calling a no-argument method on the
 * surface object whose Integer result is widened to long. Which method name is looked up depends
 * on two system-property comparisons and on Dispatch.controlFlag. The handle is kept in a field,
 * so when Dispatch.isNativeEnabled(true) returns false the method returns the last stored value,
 * initially zero.
 */
package com.lantelio.jintegra;

import java.awt.Canvas;

import sun.awt.DrawingSurface;
import sun.awt.DrawingSurfaceInfo;

class CanvasHandleGetter implements WindowsHandleGettable{
  private long windowHandle;
  
  public long getHandleForCanvas(Canvas canvas){
    // The canvas must already have a peer, that is, be displayable, and that peer must implement
    // DrawingSurface; otherwise this cast or the next call throws.
    DrawingSurface tds = (DrawingSurface)canvas.getPeer();
    DrawingSurfaceInfo tdsi;
    tdsi = tds.getDrawingSurfaceInfo();
    if (tdsi == null) {
      throw new RuntimeException(ErrorMessages.FAILED_TO_GET_DRAWING_SURFACE_INFO);
    }
    if( Dispatch.isNativeEnabled(true) ){
      try {
        Class[] argTypes;

        // The lock covers the reflective query; the success path and the catch block each unlock
        // it once.
        tdsi.lock();
        if (System.getProperty(decodeString("")).equals(decodeString("")) ||
          System.getProperty(decodeString("")).equals(decodeString(""))) {
         argTypes = new Class[0] ;
          windowHandle = ((Integer) (tdsi.getSurface().getClass()).getMethod(decodeString(""), argTypes)
            .invoke(tdsi.getSurface(), null)).longValue() ;
          // When this flag is set the handle is fetched again through another looked-up method,
          // overwriting the value just read.
          if (Dispatch.controlFlag) {
           argTypes = new Class[0] ;
            windowHandle = ((Integer) (tdsi.getSurface().getClass()).getMethod(decodeString(""), argTypes)
              .invoke(tdsi.getSurface(), null)).longValue() ;
          }
        } else {
          argTypes = new Class[0] ;
           windowHandle = ((Integer) (tdsi.getSurface().getClass()).getMethod(decodeString(""), argTypes)
            .invoke(tdsi.getSurface(), null)).longValue() ;
         }
      }
      catch(Throwable t) {
        tdsi.unlock();
        throw new RuntimeException(ErrorMessages.translate(ErrorMessages.FAILED_TO_GET_DRAWING_SURFACE_INFO, t));
      }

      tdsi.unlock();
    }
    return windowHandle;
  }
  
  
  /**
   * XORs each char with a five-entry key, cycling by index mod 5; applying it twice gives back the
   * input.
   */
  private static String decodeString(String s) {
    final char K[] = {54,75,105,42,2};
    char[] c = s.toCharArray();
    for(int x=0,z=c.length;x<z;x++) {
      c[x] = (char)(c[x]^K[x%5]);
    }
    return new String(c);
  }
  
  
}
