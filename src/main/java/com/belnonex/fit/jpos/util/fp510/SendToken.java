/*
 * Bundles a station number with a queue of items, a running size total that starts at zero, and
 * two untyped objects passed to the constructor.
 */
package com.belnonex.fit.jpos.util.fp510;

public class SendToken 
{
  public int Station = 0;
  /**
   * Each instance creates its own Queue.
   */
  public Queue TokenList = new Queue();
  public long TokenListAllDataSize = 0;
  public Object TokenConverter = null;
  public Object EscapeAttribute=null; 
  
  public SendToken(int station, Object converter, Object escapeAttribute)
  {
    this.Station = station;
    this.TokenListAllDataSize = 0;
    this.TokenConverter = converter;
    this.EscapeAttribute = escapeAttribute;
  }
}
