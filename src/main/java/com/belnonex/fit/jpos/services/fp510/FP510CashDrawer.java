/*
 * Drives a receipt printer's cash drawer port: the constructor builds a fixed five-byte open
 * command, connectPort attaches a CommDevice shared per port ID, and openDrawer writes that
 * command under a per-port ComSemaphore. When a drawer switch is present, openDrawer can poll
 * drawerOpened until another thread reports the drawer open, and makeThread starts the
 * CashDrawerEventThread that receives this service and the freeze setting. sendReset drives a
 * reset over serial or USB by watching the device's power signal drop and return. connectPort must
 * run before openDrawer, checkHealthExternal, disconnectPort or sendReset, since all of them use
 * _comm.
 */
package com.belnonex.fit.jpos.services.fp510;

import com.belnonex.fit.jpos.util.fp510.ComSemaphore;
import com.belnonex.fit.jpos.util.fp510.CommDevice;
import com.belnonex.fit.jpos.util.fp510.IPrinterConst;

import java.util.Date;

import jpos.CashDrawerConst;
import jpos.JposConst;
import jpos.JposException;
import jpos.services.EventCallbacks;

/**
 * <P>Name:        FP510CashDrawer Class </P>
 * <P>Description: This class allows you to control Cash Drawer.</P>
 */

public final class FP510CashDrawer implements JposConst, CashDrawerConst, IPrinterConst {

    private EventCallbacks _eventCallback;           //EventCallback Instance
    private CommDevice     _comm;                    //Communicate Instance

    private CashDrawerEventThread _ce = null;        //CashDrawerEvent Thread
    /**
     * Obtained per port ID, so writes from other services on the same port are serialized with
     * this drawer's command.
     */
    private ComSemaphore _se = null;                //Printer Semaphore

    /**
     * State and drawerOpened are read and written only through synchronized accessors, because
     * openDrawer polls drawerOpened while another thread may set it.
     */
    private int state = JPOS_S_CLOSED;                    //Cash Drawer Service State
    private boolean drawerOpened = false;                 //Specifies whether the drawer is opened.
    private boolean freezeEvents = false;                 //Sets whether event will be queued or delivered immediately.
    private boolean capStatus;                            //Indicate presence of a Drawer switch
    private int drawerOpenTimeout;                        //Indicate timeout for drawer open detection
    private Date    _currentTime;                         //CurrentTime
    
    private int iD;
    private int kindOfDevice = G_DEVICE_SERIAL;           //Indicate kind of device
    /**
     * Filled once by the constructor as G_ESC, 0x70, a drawer selector and two timer bytes, then
     * sent unchanged by every openDrawer call.
     */
    private byte[] sendData  = new byte[5];               //open drawer command storage

    //constructor
    public FP510CashDrawer(EventCallbacks cb,
                           int    offtimer,
                           int    ontimer,
                           int	  drawerNum,
                           boolean status,
                           int    portID,
                           int    kind,
                           int    openTimeout) {
        this.iD               = portID;
        this._se              = ComSemaphore.getInstance(this.iD);
        this._eventCallback   = cb;
        this.capStatus        = status;
        this.drawerOpenTimeout = openTimeout;
        this.kindOfDevice     = kind;
        sendData[0]           = G_ESC;
        sendData[1]           = 0x70;
        // Drawer 2 selects 0x01; drawer 1 and any other number select 0x00, so an unknown drawer
        // number silently targets the first drawer.
        if (drawerNum == 1) {
            sendData[2] = 0x00;
        } 
        else if (drawerNum == 2) {
        		sendData[2] = 0x01;
		}
        else {
                sendData[2] = 0x00;
        }
        // Both timers are halved and the cast keeps only the low 8 bits: an offtimer of 200 is
        // stored as 100, but 600 becomes 300 and is stored as 44.
        sendData[3]           = (byte)(offtimer/2);
        sendData[4]           = (byte)(ontimer/2);
    }
    
    //Connect to printer port
    public void connectPort(String portName,
                            int baudRate,
                            int dataBit,
                            int stopBit,
                            int parity,
                            int flowControl,
                            int timeout,
                            String vendorID,
                            String productID,
                            String serialNumber) throws JposException {
        // The instance is shared by port ID and device kind, so if another service already opened
        // the port, only the power signal is checked below.
        this._comm = CommDevice.getInstance(this.iD, this.kindOfDevice);
        if (!this._comm.isPortOpen()) {
            //Port open
            //Set communication parameter to communication class and open port
            try {
                if (this.kindOfDevice == G_DEVICE_SERIAL) {
                    this._comm.openPort(portName, baudRate, dataBit, stopBit, parity, flowControl, timeout);
                    // For serial and parallel devices a port that opens but reports power off
                    // counts as no hardware and is closed again; USB gets no power check here.
                    if (!this._comm.getPower_ON()) {
                        if (this._comm.isPortOpen()) {
                            this._comm.closePort();
                        }
                        throw new JposException(JPOS_E_NOHARDWARE, "Can't open port (DSR OFF).");
                    }
                } 
                else if (this.kindOfDevice == G_DEVICE_USB) {
                    this._comm.openPort(vendorID, productID, serialNumber);
                }
                else if (this.kindOfDevice == G_DEVICE_PARALLEL) {
                	this._comm.openPort(portName, baudRate, dataBit, stopBit, parity, flowControl, timeout);
                	if (!this._comm.getPower_ON()) {
                		if (this._comm.isPortOpen()) {
                			this._comm.closePort();
                		}
                		throw new JposException(JPOS_E_NOHARDWARE, "Can't open port (SELECT OFF).");
                	}
                }
            } 
            catch (JposException e) {
                if (this._comm.isPortOpen()) {
                    this._comm.closePort();
                }
                throw e;
            } 
            catch (Exception e) {
                if (this._comm.isPortOpen()) {
                    this._comm.closePort();
                }
                throw new JposException(JPOS_E_FAILURE, "connectPort:Illegal Parameter setting.");
            }
        } 
        else {
            if (!this._comm.getPower_ON()) {
                throw new JposException(JPOS_E_NOHARDWARE, "Can't open port (DSR OFF).");
            }
        }
    }
    
    //Disconnect port
    public void disconnectPort() {
        _comm.closePort();
    }
    
    //Set State
    public synchronized void setState(int value) {
        this.state = value;
    }
    
    //Get State
    public synchronized int getState() {
        return this.state;
    }
    
    //Set DrawOpened
    public synchronized void setDrawerOpened(boolean value) {
        this.drawerOpened = value;
    }
    
    //Get DrawOpened
    public synchronized boolean getDrawerOpened() {
        return this.drawerOpened;
    }

    //Make Thread
    public void makeThread() {
        // The thread gets this service, the switch capability and the current freeze flag before
        // it starts, so events are frozen from the first one if freezeEvents is already true.
        this._ce = new CashDrawerEventThread(this._eventCallback, this.capStatus, this.iD);
        this._ce.setFP510CashDrawerService(this);
        this._ce.setFreezeEvents(this.freezeEvents);
        this._ce.start();
    }
    
    //stopThread
    public void stopThread() throws JposException {
        // The flag asks the thread to finish and join waits for it; makeThread must have been
        // called first, since _ce is used without a null check.
        this._ce.setThreadStopFlag(true);
        try {
            this._ce.join();
            this._ce = null;
        } 
        catch (Exception e) {
            throw new JposException(JPOS_E_ILLEGAL, "stopThread:Thread can't stop.");
        }
    }

    //getFreezeEvents
    public boolean getFreezeEvents() {
        return this.freezeEvents;
    }
    
    //setFreezeEvents
    public void setFreezeEvents(boolean value) {
        // The value is stored even without a running thread, so a later makeThread applies it.
        if (this.freezeEvents != value) {
            if (this._ce != null) {
                this._ce.setFreezeEvents(value);
            }
            this.freezeEvents = value;
        }
    }

    //openDrawer
    public void openDrawer(boolean bPrDet) throws JposException {
        // Rejects the call without touching the semaphore when the device reports power off.
        if (!this._comm.getPower_ON()) {
            throw new JposException(JPOS_E_FAILURE, "openDrawer:Data send failed.");
        }

        try {
            this._se.acquire(this.iD);
            this._comm.writeData(this.sendData, this.sendData.length);
            this._se.release(this.iD);
        } 
        catch (Exception e) {
            // Releases on any write failure so other users of the port are not blocked, then
            // reports JPOS_E_ILLEGAL.
            this._se.release(this.iD);
            throw new JposException(JPOS_E_ILLEGAL, "openDrawer:Data send failed.");
        }

        // Waiting happens only when the drawer has a switch and the caller asked for detection;
        // otherwise the method returns as soon as the command is written.
        if (this.capStatus) {
            if (bPrDet) {
                if (!this.getDrawerOpened()) {
                    this._currentTime = new Date();
                    long start = this._currentTime.getTime();
                    // Nothing in the loop sets drawerOpened, so only another thread calling
                    // setDrawerOpened ends it early; with drawerOpenTimeout 1000 the call fails
                    // once more than 1000 ms have passed, checked about every millisecond.
                    while (!this.getDrawerOpened()) {
                        this._currentTime = new Date();
                        long end = this._currentTime.getTime();
                        if ((end - start) > this.drawerOpenTimeout) {
                            throw new JposException(JPOS_E_TIMEOUT, "openDrawer:Drawer open not detect.");
                        }
                        try {
                            Thread.sleep(1);
                        } 
                        catch (Exception e) {
                            throw new JposException(JPOS_E_ILLEGAL, "openDrawer:Sleep failed.");
                        }
                    }
                }
            }
        }
    }

    //checkHealthInternal
    public String checkHealthInternal() {
        return "Internal HCheck:Successful";
    }

    //checkHealthExternal
    public String checkHealthExternal() throws JposException {
        String checkHealthText = "";
        try {
            // Passes false, so the check succeeds once the command is written and never waits for
            // the switch; any failure is reported as JPOS_E_TIMEOUT.
            openDrawer(false);
            checkHealthText = "External HCheck:Successful";
        }
        catch (JposException e) {
            throw new JposException(JPOS_E_TIMEOUT, "checkHealthExternal:Drawer open not detect.");
        }
        return checkHealthText;
    }
    
    //send Reset data
    public void sendReset() throws JposException {
        byte[] 	statusData         = new byte [1024];
        byte[] 	ResetSendData      = {0x1B, 0x3D, 0x02, 0x52, 0x45, 0x53, 0x45, 0x54, 0x1B, 0x3D, 0x03};
        byte[] 	ResetSendData3 	   = {0x1B, 0x3D, 0x02, 0x52, 0x45, 0x53, 0x45, 0x54, 0x33, 0x1B, 0x3D, 0x03};

        int 	resetState      = 0;
        byte[] 	bufLog 			= new byte [3];


        // Only serial and USB devices are handled; for any other kind the method returns without
        // sending anything.
        if(this.kindOfDevice == G_DEVICE_SERIAL) {
	        try {
	        	this._comm.writeData(ResetSendData, ResetSendData.length);
	            _currentTime = new Date();
	            long start   = _currentTime.getTime();
	            // A reset is judged complete by the power signal first going off and then coming
	            // back, each within G_RESET_WAITTIME ms, followed by a 500 ms pause.
	            while (this._comm.getPower_ON()) {
	                _currentTime = new Date();
	                long end = _currentTime.getTime();
	                if ((end - start) > G_RESET_WAITTIME) {
	                    throw new JposException(JPOS_E_TIMEOUT, "sendReset:Can not detect disconnection.");
	                }
	                Thread.sleep(1);
	            }
	            _currentTime = new Date();
	            start = _currentTime.getTime();
	            while (!this._comm.getPower_ON()) {
	                _currentTime = new Date();
	                long end = _currentTime.getTime();
	                if ((end - start) > G_RESET_WAITTIME) {
	                    throw new JposException(JPOS_E_TIMEOUT, "sendReset:Can not detect connection.");
	                }
	                Thread.sleep(1);
	            }
	            Thread.sleep(500);
	        } 
	        catch (Exception e) {
	            this._comm.closePort();
	            throw new JposException(JPOS_E_FAILURE, "sendReset:Reset Data couldn't send.");
	        }
        }else if (this.kindOfDevice == G_DEVICE_USB) {
	        try {
	            this._comm.setResetSuccess(false);
	            this._comm.writeData(ResetSendData3, ResetSendData3.length);
	            _currentTime = new Date();
	            long start   = _currentTime.getTime();
	            while (true) {
	                // Reads one byte per pass; dataCnt stays 0 when nothing arrived, so the
	                // timeout check below still runs.
	                int dataCnt = 0;
	                try{
	                    this._comm.receiveData(statusData.length);
	                    dataCnt = this._comm.readData(statusData, 1);
	                }catch(Exception e) {
	                	this._comm.removeListener();
	                	throw new JposException(JPOS_E_FAILURE, "sendReset:Can not get receive data.");
	                }
	                if(dataCnt == 1) {
	                	// Reset acknowledged by the sequence 0x3B, 0x33, 0x00
	                	if(statusData[0] == 0x3B) {
	                		bufLog[0] = statusData[0];
	                		resetState = 1;
	                	} else if(statusData[0] == 0x33) {
	                		if(resetState == 1) {
	                	 		bufLog[1] = statusData[0];
	                			resetState = 2; 
	                		}
	                	} else if(statusData[0] == 0x00) {
	                		if(resetState == 2) {
		                		bufLog[2] = statusData[0];
		                		break;
	                		}
	                	}
	                }
	                _currentTime = new Date();
	                long end = _currentTime.getTime();
	                // Without an acknowledgement within G_RESET_WAITTIME ms, the USB path falls
	                // back to sending ResetSendData and waiting for the power signal to drop and
	                // return, as the serial path does.
	                if ((end - start) > G_RESET_WAITTIME) {
	                	this._comm.writeData(ResetSendData, ResetSendData.length);
	                	_currentTime = new Date();
	                	start   = _currentTime.getTime();
	                	while (this._comm.getPower_ON()) {
	                		_currentTime = new Date();
	                		end = _currentTime.getTime();
	                		if ((end - start) > G_RESET_WAITTIME) {
	                			throw new JposException(JPOS_E_TIMEOUT, "sendReset:Can not detect USB disconnection.");
	                		}
	                		Thread.sleep(1);
	                	}
	                	_currentTime = new Date();
	                	start = _currentTime.getTime();
	                	while (!this._comm.getPower_ON()) {
	                		_currentTime = new Date();
	                		end = _currentTime.getTime();
	                		if ((end - start) > G_RESET_WAITTIME) {
	                			throw new JposException(JPOS_E_TIMEOUT, "sendReset:Can not detect USB connection.");
	                		}
	                		Thread.sleep(1);
	                	}
	                	Thread.sleep(500);
	                    break;

	                }
	                Thread.sleep(1);
	            }
	        } 
	        catch (Exception e) {
	            this._comm.closePort();
	            throw new JposException(JPOS_E_FAILURE, "sendReset:Reset Data couldn't send(USB).");
	        }
        }
    }
}
