/*
 * Plain record of a token ID, its parameter, a byte payload and a separate length.
 */
package com.belnonex.fit.jpos.util.fp510;

public class Token 
{
  public int TokenID;
  public int TokenParameter;
  public byte[] Data;
  public long DataLen;
}
