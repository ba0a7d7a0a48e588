package com.belnonex.fit.jpos.services.fp510;

import com.belnonex.fit.jpos.util.fp510.IFP510Const;
import com.belnonex.fit.jpos.util.fp510.IPrinterConst;
import com.belnonex.fit.jpos.util.fp510.Queue;

import java.util.logging.Level;
import java.util.logging.Logger;

import jpos.JposConst;
import jpos.POSPrinterConst;
import jpos.events.DirectIOEvent;
import jpos.events.ErrorEvent;
import jpos.events.OutputCompleteEvent;
import jpos.events.StatusUpdateEvent;
import jpos.services.EventCallbacks;

/**
 * Holds JPOS events produced by the data thread and delivers them to the application callbacks on
 * this thread, honouring the freeze-events and stop flags.
 */
public class POSPrinterEventThread extends Thread implements JposConst,POSPrinterConst,IPrinterConst, IFP510Const {
    private Logger _logger;
    
	private EventCallbacks _eventCallback=null;
	private Queue _eventQueue=null;
	private FP510POSPrinter _ps=null;
	private POSPrinterDataThread _pd=null;
	
	private boolean isthreadStop=false;
	private boolean isFreezeEvents=false;

    /**
     * The queue starts empty; the service, data thread and logger must be set before the first
     * event is delivered, as run() uses them without null checks.
     */
    public POSPrinterEventThread (EventCallbacks ec) {
        // JPOS Events Call Back
        this._eventCallback =ec;

        // New empty Event Queue
        this._eventQueue = new Queue();
	
    }


    public synchronized void setLogger(Logger log) {
        this._logger = log;
    }

    public synchronized void setDataThread(POSPrinterDataThread pd) {
        this._pd = pd;    
    }

    public synchronized void setPrinterService(FP510POSPrinter ps) {
        this._ps = ps;
    }

    // Thread Stop Flags ###########################################################

    //***************************************************************************
    //Method name   : getThreadStopFlag
    //Parameter     :
    //return        :    true : stop thread
    //              :    false: keep thread run
    //Description   :    get thread stop / start flag
    //***************************************************************************
    private synchronized boolean getThreadStopFlag() {
        return this.isthreadStop;
    }

    //***************************************************************************
    //Method name   : setThreadStopFlag
    //argument      :    value    : true : stop thread
    //                            :  false: keep thread run
    //Description   :    set thread stop / start flag
    //***************************************************************************
    public synchronized void setThreadStopFlag(boolean value) {
        this.isthreadStop = value;
    }

    // Freeze Events Flag ############################################################

    //***************************************************************************
    //Method name   : getFreezeEvents
    //Parameter     :
    //return        :    true : freeze event
    //              :    false: not freeze event
    //Description   :    get freeze events flag
    //***************************************************************************
    private synchronized boolean getFreezeEvents() {
        return this.isFreezeEvents;
    }

    //***************************************************************************
    //Method name   : setFreezeEvents
    //argument      :    value    : true : freeze event
    //                            :  false: not freeze event
    //Description   :    set Freeze Events flag
    //***************************************************************************
    public synchronized void setFreezeEvents(boolean value) {
        this.isFreezeEvents = value;
    }

	public void run(){
			Object tmp=null;
			Object obj=null;

            for(;;){
                // The stop flag is checked once per pass, so after setThreadStopFlag(true) the
                // thread can still deliver one event and sleep up to 100 ms before exiting.
                if(getThreadStopFlag()){
                    return;
                }


                // deliver at most one queued event per pass
                if (this.getFreezeEvents() == false) {

                    tmp = null;
                    try {
                        // Any exception while dequeuing counts as an empty queue for this pass.
                        tmp = this.getErrorQueue();
                    } catch (Exception ex) {
                        tmp = null;
                    }

                    if (tmp != null) {

                    /**
                     * Raise a status update event.
                     */
                    try {
                        // **************************************************************
                        obj = (StatusUpdateEvent) tmp;
                        int st_status = ((StatusUpdateEvent) obj).getStatus();

                        // PTR_SUE_IDLE clears the service's when-idle flag before the event reaches
                        // the application, so a listener already sees the cleared flag.
                        if (st_status == PTR_SUE_IDLE) {
                           _ps.setFlagWhenIdle(false);

                        }
                        _logger.log(Level.INFO, "StatusUpdateEvent: ", (StatusUpdateEvent) obj);
                        this._eventCallback.fireStatusUpdateEvent((StatusUpdateEvent) obj);
                    } catch (Exception ex) {
                        // Not A StatusUpdateEvent
                    }

                    /* DirectIO Events */
                    try {

                        // **************************************************************
                        // check the seconds events type
                        // **************************************************************
                        obj = (DirectIOEvent) tmp;

                        this._eventCallback.fireDirectIOEvent((DirectIOEvent) obj);
                    } catch (Exception ex) {
                        // Not a DirectIO Event
                    }

                    try {
                        /**
                         * Error Reporting Facility
                         */
                        obj = (ErrorEvent) tmp;
                        int er_errorcode = ((ErrorEvent) obj).getErrorCode();
                        int er_errorcodeExtended = ((ErrorEvent) obj).getErrorCodeExtended();

                        // The state goes to JPOS_S_ERROR before the callback runs, so the
                        // application sees the error state while handling the event.
                        this._ps.setState(JPOS_S_ERROR);

                        // Only JPOS_E_EXTENDED maps its extended codes to a printer error state;
                        // an extended code not listed here leaves the error state unchanged,
                        // though the state was already set to JPOS_S_ERROR above and the event is
                        // still fired.
                        if (er_errorcode == JPOS_E_EXTENDED) {
                            switch (er_errorcodeExtended) {
                            case JPOS_EPTR_COVER_OPEN:
                                this._ps.setErrorState(PTR_EL_RECOVERABLE, PTR_S_RECEIPT, G_ERRMSG_COVEROPEN);
                                break;
                            case JPOS_EPTR_REC_EMPTY:
                                this._ps.setErrorState(PTR_EL_RECOVERABLE, PTR_S_RECEIPT, G_ERRMSG_PAPEREND);
                                break;
                            case JPOS_FIT_EPTR_FATAL:
                                this._ps.setErrorState(PTR_EL_FATAL, PTR_S_RECEIPT, G_ERRMSG_FATAL);
                                break;
                            case JPOS_FIT_EPTR_OVERHEAT:
                                this._ps.setErrorState(PTR_EL_RECOVERABLE, PTR_S_RECEIPT, G_ERRMSG_HEADHOT);
                                break;
                            case JPOS_FIT_EPTR_CUTTERJAM:
                                this._ps.setErrorState(PTR_EL_RECOVERABLE, PTR_S_RECEIPT, G_ERRMSG_CUTTERJAM);
                                break;
                            case JPOS_FIT_EPTR_BLACKMARK:
                                this._ps.setErrorState(PTR_EL_RECOVERABLE, PTR_S_RECEIPT, G_ERRMSG_BLACKMARK);
                                break;
                            }
                        } else if (er_errorcode == JPOS_E_NOHARDWARE) {
                            this._ps.setErrorState(PTR_EL_RECOVERABLE, PTR_S_RECEIPT, G_ERRMSG_OFFLINE);
                        }

                        this._eventCallback.fireErrorEvent((ErrorEvent) obj);
                        // The data thread is told the error event finished only after the callback
                        // returns; if fireErrorEvent throws, this line is skipped and the data
                        // thread is never told.
                        this._pd.setErrorEventComplete(true);

                    } catch (Exception ex) {
                        // Not a ErrorEvent
                    }

                    /**
                     * Output Complete Events
                     */
                    try {

                        obj = (OutputCompleteEvent) tmp;
                        this._eventCallback.fireOutputCompleteEvent((OutputCompleteEvent) obj);

                    } catch (Exception ex) {
                        // Not A OutPutComplete (or unknown) Event
                    }
                    }
                }

                // Sleeps only when there is nothing to deliver or events are frozen; with events
                // pending and not frozen the loop spins straight on, so a backlog drains one event
                // per pass without delay.
                try {
                    if (this._eventQueue.isEmpty()) {
                        Thread.sleep(100);
                    } else if (getFreezeEvents()) {
                        Thread.sleep(100);
                    }
                } catch (Exception ex) {
                }
            }
        
	} // run()

    //***************************************************************************
    //Method name   : enQueue
    //Parameter     :    obj    : object of queue
    //return        :
    //Description   :    en Queue of Event Thread.
    //***************************************************************************
	public synchronized void enQueue(Object obj){
		this._eventQueue.enQueue(obj);
	}

    //***************************************************************************
    //Method name   : getErrorQueue
    //Parameter     :
    //return        : object of first queue.
    //Description   :    getQueue of Event Thread.
    //***************************************************************************
	private synchronized Object getErrorQueue(){
        Object rtnValue = null;

        if (this._eventQueue.isEmpty() == true) {
            return null;
        }

        try {
            rtnValue = this._eventQueue.deQueue();
        } catch (Exception ex) {
            rtnValue = null;
        }

        return rtnValue;
	}

    //***************************************************************************
    //Method name   : clearEventQueue
    //Parameter     :
    //return        :
    //Description   :    clear Queue of Event Thread.
    //***************************************************************************
	public synchronized void clearEventQueue() {

        try {
            // Every queued event is discarded undelivered; each ErrorEvent among them gets
            // JPOS_ER_CLEAR, moves the service back to JPOS_S_IDLE and releases the data thread,
            // just as a delivered error would.
            while (this._eventQueue.isEmpty() != true) {

                Object obj = this._eventQueue.deQueue();
        		try {
                    /**
                     * Error Reporting Facility
                     */
                    obj = (ErrorEvent) obj;
                    ((ErrorEvent) obj).setErrorResponse(JposConst.JPOS_ER_CLEAR);
                    this._ps.setState(JposConst.JPOS_S_IDLE);
                    this._pd.setErrorEventComplete(true);
                } catch (Exception ex) {
                    // not a ErrorEvent
                }
            }
        } catch (Exception ex) {
        }
	}

    //***************************************************************************
    //Method name   : setPowerState
    //Parameter     :
    //      value   :
    //return        :
    //Description   :    Set Printer status to PTR Service Class.
    //***************************************************************************
	public void setPowerState(int value){
		this._ps.setPowerState(value);
	}

    //***************************************************************************
    //Method name   : setCoverOpen
    //Parameter     :
    //      value   :
    //return        :
    //Description   :    Set Printer status to PTR Service Class.
    //***************************************************************************
	public void setCoverOpen(boolean value){
		this._ps.setCoverOpen(value);
	}

    //***************************************************************************
    //Method name   : setErrorState
    //Parameter     :
    //      errorLv :
    //      errorSt :
    //      errorStr:
    //return        :
    //Description   :    Set Printer status to PTR Service Class.
    //***************************************************************************
	public void setErrorState(int errorLv,int errorSt,String errorStr){
		this._ps.setErrorState(errorLv,errorSt,errorStr);
	}

    //***************************************************************************
    //Method name   : setRecEmpty
    //Parameter     :
    //      value   :
    //return        :
    //Description   :    Set Printer status to PTR Service Class.
    //***************************************************************************
	public void setRecEmpty(boolean value){
		this._ps.setRecEmpty(value);
	}

    //***************************************************************************
    //Method name   : setRecNearEnd
    //Parameter     :
    //      value   :
    //return        :
    //Description   :    Set Printer status to PTR Service Class.
    //***************************************************************************
	public void setRecNearEnd(boolean value){
		this._ps.setRecNearEnd(value);
	}

    //***************************************************************************
    //Method name   : setState
    //Parameter     :
    //      value   :
    //return        :
    //Description   :    Set Printer status to PTR Service Class.
    //***************************************************************************
	public void setState(int value){
		this._ps.setState(value);
	}

	
}
