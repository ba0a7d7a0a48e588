/*
 * Records once, when the class loads, whether os.name starts with "win", ignoring case.
 */
package com.belnonex.fit.jpos.util.fp510;

public class OSType {
  public static boolean isWindows = false;
  static
  {
    isWindows = System.getProperty("os.name").toLowerCase().startsWith("win");
  }
}
