/*
 * Carries a port failure either as a message (TYPE_MESSAGE) or as a wrapped exception
 * (TYPE_OBJECT); exceptionType tells callers which one to read.
 */
package com.belnonex.fit.jpos.util.fp510;

public class CommDeviceException  extends Exception {
  public Exception  exception = null;
  public int      exceptionType = 0;
  public static  final int TYPE_OBJECT    = 0;
  public static  final int TYPE_MESSAGE   = 1;

  protected CommDeviceException(String msg) {
		super(msg);
    	exceptionType = TYPE_MESSAGE;
  }

  protected CommDeviceException(Exception e, int exType) {
    	exceptionType = TYPE_OBJECT;
    	exception     = e;
  }
}
