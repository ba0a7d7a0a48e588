package com.belnonex.fit.jpos.util.fp510;

import galrarel.io.UsbDevice;

import java.util.logging.Level;
import java.util.logging.Logger;

import jpos.JposConst;
import jpos.JposException;

/**
 * Manage niformation for the USB communication port and peripheral devices.
 */
public class CommDeviceUSB implements JposConst {
    /**
     * One instance per port slot; getInstance maps port numbers 1 to 255 onto slots 0 to 254, and
     * anything outside that range shares slot 0.
     */
    private static CommDeviceUSB[] _commdeviceusb = new CommDeviceUSB[255];

    private Logger _logger = null;

    /** Control the following.
     *   $00  USBPORT_CLOSE        USB port close
     *   $01  USBPORT_OPEN         USB port open 
     */
    private int status;

    /** Control the following.
     *   $00  USB_OFF_OFFLINE      USB CABLE off
     *   $01  USB_ONLINE           USB CABLE on
     */
    private int powerStatus;

    /**
     * Static, so it is shared by every port: the first attach seen on any port is skipped, and
     * after that every attach of a closed port tries to reopen it.
     */
    private static boolean firstAttach = true;

    private boolean resetSuccess = false;

    private String vendorID;
    private String productID;
    private String serialNumber;

    /** The reception data queue of FP. */
    private Queue _readQueue;

    /** Max outpipe packet size*/
    private short _outPipeMaxPacketSize = 2048;

    /** Max inpipe packet size*/
    private short _inPipeMaxPacketSize = 2048;

    /** Control the port open status.                                                                      
     *This port status transits between the following values. <br>
     *USBPORT_OPEN -> USBPORT_CLOSE
     *USBPORT_CLOSE ->USBPORT_OPEN*/
    private static final int USBPORT_OPEN = 1;
    private static final int USBPORT_CLOSE = 0;

    /** USB status                                                                                        
     *This port status transits between the following values. <br>
     *USB_OFF_OFFLINE <-> USB_ONLINE */
    private static final int USB_ONLINE = 1;
    private static final int USB_OFF_OFFLINE = 0;

    /** Port id */
    private int portID;

    /** Private constructor */
    private CommDeviceUSB(int portID) {
        this.status = USBPORT_CLOSE;

        this.vendorID = "";
        this.productID = "";
        this.serialNumber = "";
        this.portID = portID;

        this._readQueue = new Queue();
    }

    /**
     * Gets a CommDeviceUSB instance.
     * @param portID port number.
     * @return CommDeviceUSB
     */
    public static CommDeviceUSB getInstance(int portID) {
        // Port numbers are 1-based here, so 1 maps to slot 0; 0, negative values and values above
        // 255 all fall back to slot 0.
        if (--portID < 0 || portID >= _commdeviceusb.length) {
            portID = 0;
        }
        if (_commdeviceusb[portID] == null) {
            _commdeviceusb[portID] = new CommDeviceUSB(portID);
        }

        return _commdeviceusb[portID];
    }

    // Initial process 
    /**
     * Open USB port.
     * 
     * @param vendor Vendor ID.
     * @param product Product ID.
     * @param serialNum serial number of peripheral devices
     * @exception JposException when the printer is not found.
     */
    public synchronized void openPort(String vendor, String product, String serialNum)
        throws JposException, CommDeviceException {

        // The IDs are stored even when the port is already open, so a later reopen after a replug
        // uses the most recent values.
        this.vendorID = vendor;
        this.productID = product;
        this.serialNumber = serialNum;

        // A second open of an already open port is a no-op and does not call the native layer
        // again.
        if (this.status == USBPORT_OPEN) {
            return;
        }

        // open interface
        if (UsbDevice.openUsbPort(serialNum, this.portID, this.vendorID, this.productID)) {
            this.powerStatus = USB_ONLINE;
            this.status = USBPORT_OPEN;
        } else {
            throw new JposException(JPOS_E_NOHARDWARE, "FP510POSPrinter:FP Printer not found.");
        }
    }

    /**
     * Close USB port.
     */
    public synchronized void closePort() {
        // close ports
        if (this.status == USBPORT_OPEN) {
            // The native close is called only while open; the flags below are reset in every case,
            // so closing twice is harmless.
            UsbDevice.closeUsbPort(this.portID);
        }
        this.powerStatus = USB_OFF_OFFLINE;
        this.status = USBPORT_CLOSE;
    }

    /**
     * Gets port open status of a designated port.
     * @return	false:Not open </br>
     *			true:Already open
     */
    public boolean isPortOpen() {
        if (this.status == USBPORT_OPEN) {
            return true;
        } else {
            return false;
        }
    }

    /**
     * Sends data to the device in packets.
     * 
     * @param writeData	write data of byte.
     * @param writeDataLength write data length.
     * @param timeout	timeout millisecond.
     * @exception CommDeviceException 
     */
    public void writeData(byte writeData[], int writeDataLength, int timeout)
        throws CommDeviceException {
        int sentLength = 0;
        int size;

        // While the cable is reported off, writes return silently with nothing sent and no
        // exception.
        if (this.powerStatus == USB_OFF_OFFLINE) {
            return;
        }

        // Sends in chunks of at most _outPipeMaxPacketSize; 5000 bytes go out as 2048, 2048 and
        // 904. The do-while makes one zero-length call when writeDataLength is 0.
        do {
            if ((sentLength + this._outPipeMaxPacketSize) <= writeDataLength) {
                size = this._outPipeMaxPacketSize;
            } else {
                size = writeDataLength - sentLength;
            }
            if (UsbDevice.writeData(writeData, sentLength, size, timeout, this.portID)) {
                sentLength += size;
            } else {
                // A failed chunk aborts the rest; chunks already sent are not rolled back.
                throw new CommDeviceException("CommDeviceUSB writeData() fail.");
            }
        } while (sentLength < writeDataLength);
    }

    /**
     * Sends data to the device in packets.
     * 
     * @param writeData	write data of byte.
     * @param index	Write data of head position
     * @param writeDataLength write data length.
     * @param timeout	timeout millisecond.
     * @exception CommDeviceException 
     */
    public void writeData(byte writeData[], int index, int writeDataLength, int timeout)
        throws CommDeviceException {
        int sentLength = 0;
        int size;

        if (this.powerStatus == USB_OFF_OFFLINE) {
            return;
        }

        // Same chunking as the other writeData, but offsets are relative to index, so chunks start
        // at index, index+2048 and so on.
        do {
            if ((sentLength + this._outPipeMaxPacketSize) <= writeDataLength) {
                size = this._outPipeMaxPacketSize;
            } else {
                size = writeDataLength - sentLength;
            }
            if (this.powerStatus != USB_OFF_OFFLINE) {
                if (UsbDevice.writeData(
                        writeData,
                        index + sentLength,
                        size,
                        timeout,
                        this.portID)) {
                    sentLength += size;
                } else {
                    throw new CommDeviceException("CommDeviceUSB writeData() fail.");
                }
            } else {
                // If the power status turns off during the loop, the remaining chunks are counted
                // as sent without being written.
                sentLength += size;
            }
        } while (sentLength < writeDataLength);
    }

    /**
     * Gets data of the designated length in the designated buffer.
     * 
     * @param readData	Read data byte array
     * @param readDataLength	Buffer length
     * @return integer	Read data length
     */
    public int readData(byte readData[], int readDataLength) {
        int i = 0;

        // Each queue entry holds exactly one byte, so one entry fills one array slot; stops early
        // when the queue runs dry and returns the count copied.
        for (i = 0; i < readDataLength; i++) {
            if (this._readQueue.isEmpty()) {
                break;
            }
            byte buf[] = (byte[]) this._readQueue.deQueue();
            readData[i] = buf[0];
        }
        return i;
    }

    /**
     * Gets data of the designated length in the designated index.
     * 
     * @param readData	Read data byte array
     * @param index	Start position
     * @param readDataLength	Buffer length
     * @return integer	Read data length
     */
    public int readData(byte readData[], int index, int readDataLength) {
        int i;

        // Fills readData from index onward; the return value is the number of bytes copied, not
        // the end position.
        for (i = index; i < (readDataLength + index); i++) {
            if (this._readQueue.isEmpty()) {
                break;
            }
            byte buf[] = (byte[]) this._readQueue.deQueue();
            readData[i] = buf[0];
        }
        return (i - index);
    }

    /**
     * Reception transaction of data from a designated Read port
     * 
     * @param readDataLength Buffer length
     * @return int Read data length
     */
    public synchronized int receiveData(int readDataLength) {
        // One native read of up to one in-pipe packet per call.
        byte buffer[] = new byte[this._inPipeMaxPacketSize];
        int index = 0;
        int length = 0;

        if (this.powerStatus == USB_OFF_OFFLINE)
            return length;

        // A new packet is fetched only once the previous one has been fully drained by readData,
        // which keeps bytes in arrival order.
        if (!this._readQueue.isEmpty()) {
        	return(0);
        }

        length = UsbDevice.readData(buffer, this._inPipeMaxPacketSize, this.portID);

        // Bytes past readDataLength are read from the device but dropped, not queued.
        for (int i = 0; i < length; i++) {
            if (index < readDataLength) {
                byte buf[] = new byte[1];
                buf[0] = buffer[i];
                this._readQueue.enQueue(buf);
                index++;
            }
        }
        return index;
    }

    /**
     * clear read queue.
     */
    public void clearReadQueue() {
        try {
            while (!this._readQueue.isEmpty())
            {
                this._readQueue.deQueue();
            }
        } catch (Exception ex) {
        }

    }

    /**
     * get power status of peripheral devices
     * 
     * @return boolean true:power on status.
     *                 false:power off status.
     */
    public boolean getPower_ON() {

        // Polling here is what drives attach and detach handling, so calling getPower_ON also
        // reopens or closes the port as a side effect.
        if (UsbDevice.detectUsbDevice(this.portID)) {
            usbDeviceAttached();
        } else {
            usbDeviceDetached();
        }

        if (this.powerStatus == USB_OFF_OFFLINE) {
        	return false;
        } else {
        	return true;
        }
    }
    
    /** Reopens the port with the last used vendor, product and serial number. */
    private synchronized boolean portReOpen() throws CommDeviceException {

        // open interface
        if (UsbDevice.openUsbPort(this.serialNumber, this.portID, this.vendorID, this.productID)) {
        	this.powerStatus = USB_ONLINE;
            	this.status = USBPORT_OPEN;
            	return true;
        } else {
        	return false;
        }
    }

    /**
     * Action taken when the USB device is attached.
     */
    public void usbDeviceAttached() {
        // Only a closed port reacts to attach; an already open port is left alone.
        if (this.status == USBPORT_CLOSE) {
            if (this._logger != null) {
                this._logger.log(Level.INFO, "usbDeviceAttached.");
            }
            try {
                // The very first attach after class load is skipped because openPort is expected
                // to do the initial open.
                if (!firstAttach) {
        		    if (portReOpen()) {
        			    if (this._logger != null) {
                            this._logger.log(Level.INFO, "portReOpen success.");
                        }
        		    } else {
        			    if (this._logger != null) {
                            this._logger.log(Level.INFO, "portReOpen fault.");
                        }
        		    }
                } else {
                    firstAttach = false;
                }
        	} catch (CommDeviceException e) {
        	} catch (Exception ex) {
        	}
        }                    
    }

    /**
     * Action taken when the USB device is detached.
     */
    public void usbDeviceDetached() {
        // Detach only acts on an open port; it marks power off before closing so writes and
        // receives stop at once.
        if (this.status == USBPORT_OPEN) {
            if (this._logger != null) {
                this._logger.log(Level.INFO, "usbDeviceDetached.");
            }

            this.powerStatus = USB_OFF_OFFLINE;
            UsbDevice.closeUsbPort(this.portID);
            // Clearing the shared flag ensures the next attach on any port reopens instead of
            // being skipped.
            firstAttach = false;    
            this.status = USBPORT_CLOSE;
        }
    }

    /**
     * Set the logger object.
     * 
     * @param log Logger Object.
     */
    public void setLogger(Logger log) {
        this._logger = log;
    }

    public void removeListener() {

    }
    public synchronized boolean getResetSuccess() {
        return this.resetSuccess;
    }

    public synchronized void setResetSuccess(boolean value) {
        this.resetSuccess = value;
    }

    /**
     * Gets the list of attached FPs. 
     *
     * @param devInfolist	Product name array
     * @param serNumlist	Serial number array
     * @return int	attached number
     */
    public synchronized int listUSBDev(int[] devInfolist, int[] serNumlist, String vidName, String pidName)
        throws CommDeviceException {
        int num = 0;

        try {
            // Fills the caller's arrays; the return value is the number of devices written into
            // them.
            num = UsbDevice.usbDeviceList(devInfolist, serNumlist, this.portID, vidName, pidName);
        } catch (Exception e) {
            throw new CommDeviceException("Listing USB device is failed.");
        }
        return num;
    }

}
