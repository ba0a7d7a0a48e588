/*
 * Runs a background loop that reads the CommDevice power signal every 100 ms and forwards it to a
 * POSPrinterDataThread, skipping updates while a reset is flagged as in progress. setLogger and
 * setDataThread must be called before start, because run uses both without checks. The loop ends
 * once setThreadStopFlag(true) is seen, and getLock/freeLock let threads wait on and notify this
 * object's monitor.
 */
package com.belnonex.fit.jpos.services.fp510;

import com.belnonex.fit.jpos.util.fp510.CommDevice;

import java.util.logging.Level;
import java.util.logging.Logger;

/**
 * <P>Name:        POSPrinterDSRCheckThread Class</P>
 * <P>Description: This Thread class is periodically check DSR,ONLINE Signal.</P>
 */

public class POSPrinterDSRCheckThread extends Thread {
    private Logger _logger;
    
    private boolean isthreadStop = false;             // Thread Stop Flag
    private CommDevice _comm;                         // CommunicationClass
    private POSPrinterDataThread _pd = null;
    private boolean isResetProgress = false;
    
    //constructor
    public POSPrinterDSRCheckThread(CommDevice com1) {
        this._comm = com1;
    }
    
    //thread main loop
    public void run() {
        this._logger.log(Level.INFO, "Enter.");
        while (!this.getThreadStopFlag()) {
            // While a reset is in progress the power signal is expected to drop, so it is not
            // reported to the data thread.
            if(!this.getResetProgress()){
                this._pd.setPowerStatusUpdateEvent(this._comm.getPower_ON());
            }
            try {
                // Sets the polling interval; an interrupted sleep is ignored and the loop goes on
                // checking the stop flag.
                Thread.sleep(100);
            } 
            catch (Exception e) {
                ;
            }
        }
        this._logger.log(Level.INFO, "Exit.");
    }
    
    //Get isResetProgress
    public synchronized boolean getResetProgress() {
        return this.isResetProgress;
    }
    
    //Set isResetProgress
    public synchronized void setResetProgress(boolean value) {
        this.isResetProgress = value;
    }

    //set POSPrinterDataThread
    public synchronized void setDataThread(POSPrinterDataThread pd) {
        this._pd = pd;
    }
    
    //set logger
    public synchronized void setLogger(Logger log) {
        this._logger = log;
    }
    
    //get Thread Stop Flag
    private synchronized boolean getThreadStopFlag() {
        return this.isthreadStop;
    }

    //set Thread Stop Flag
    public synchronized void setThreadStopFlag(boolean value) {
        this.isthreadStop = value;
    }
    
    //Thread wait
    public synchronized void getLock() {
        try {
            // Blocks the calling thread until some thread calls freeLock; an interrupted wait is
            // only logged, so the caller then continues as if notified.
            this.wait();
        } 
        catch (Exception e) {
            this._logger.log(Level.SEVERE, "Data Send Thread can not wait.");
        }
    }
    
    //Thread notify
    public synchronized void freeLock() {
        try {
            // Wakes a single thread waiting in getLock; with no waiter the notify has no effect.
            this.notify();
        } 
        catch (Exception e) {
            this._logger.log(Level.SEVERE, "Data Send Thread can not notify.");
        }

    }
}
