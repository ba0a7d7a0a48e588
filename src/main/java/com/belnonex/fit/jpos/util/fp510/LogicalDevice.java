/*
 * Turns printer-model flags from a JavaPOS configuration entry into four public booleans. Each
 * flag is read from the property named by an IPrinterConst key and parsed with
 * Boolean.parseBoolean, so only the text "true", ignoring case, sets it. Afterwards, the FP2200
 * flag implies the 2x00 flag, and the 2x00 flag implies the 1000 flag.
 */
package com.belnonex.fit.jpos.util.fp510;

import jpos.config.JposEntry;

public class LogicalDevice implements IPrinterConst
{
  public boolean bPR1000 = false;
  public boolean bPR510II = false;
  public boolean bPR2x00 = false;
  public boolean bPR2200 = false;

  public LogicalDevice(JposEntry prop)
  {
    // A null entry leaves every flag false.
    if(prop == null)
    {
      return;
    }
    
    // Any exception here, such as calling toString on an absent value, leaves only this flag false
    // and does not affect the others.
    try
    {
       bPR1000 = Boolean.parseBoolean(prop.getPropertyValue(G_PR_1000).toString());
    }
    catch(Exception e)
    {
       bPR1000 = false;
    }
    
    try
    {
       bPR510II = Boolean.parseBoolean(prop.getPropertyValue(G_PR_510II).toString());
    }
    catch(Exception e)
    {
       bPR510II = false;
    }
    
    try
    {
       bPR2x00 = Boolean.parseBoolean(prop.getPropertyValue(G_PR_2000).toString());
    }
    catch(Exception e)
    {
       bPR2x00 = false;
    }

    try
    {
       bPR2200 = Boolean.parseBoolean(prop.getPropertyValue(G_PR_2200).toString());
    }
    catch(Exception e)
    {
       bPR2200 = false;
    }
    
    // This must run before the next check so that FP2200=true ends with bPR2200, bPR2x00 and
    // bPR1000 all true.
    if(bPR2200 == true)
    {
      bPR2x00 = true;
    }
    
    if(bPR2x00 == true)
    {
      bPR1000 = true;
    }
  }
}
