package com.lantelio.jintegra;

/** The runtime's statics, read by its classes. */
public class Dispatch {
  static boolean diagnosticMode;
  static boolean bigEndianOverride;
  static boolean flowFlag;
  static String buildLabel;
}
