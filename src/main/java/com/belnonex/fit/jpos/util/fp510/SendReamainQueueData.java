/*
 * Extends SendQueueData with one extra field, SendTime.
 */
package com.belnonex.fit.jpos.util.fp510;

public class SendReamainQueueData extends SendQueueData 
{
   public long SendTime;
}
