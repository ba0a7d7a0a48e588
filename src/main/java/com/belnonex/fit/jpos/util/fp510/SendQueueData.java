/*
 * Holds one unit of outgoing data together with its source SendToken, byte payload, length, notify
 * object, output ID, target and error status. The sent and retry flags have getters and setters
 * that lock this instance.
 */
package com.belnonex.fit.jpos.util.fp510;

public class SendQueueData 
{
    public SendToken sendToken;
    public byte[] Data;
    /**
     * DataLen is a separate field; this class does not tie it to Data.length.
     */
    public long DataLen;
    public Object NotifyObject;
    public int OutputID;
    public int Target;
    
    public boolean isAsync = false;
    public boolean isSended = false;  
    public boolean isRetry = false;   

    public int ErrorStatus;
    public int ErrorExtendStatus;

    public synchronized void setDataSendComplete(boolean value)
    {
        this.isSended = value;
    }

    public synchronized boolean getDataSendComplete()
    {
        return this.isSended;
    }

    public synchronized void setRetryFlag(boolean  value)
    {
        this.isRetry = value;
    }    

    public synchronized boolean getRetryFlag()
    {
        return this.isRetry ;
    }        
}
