/*
 * Drives a serial port on Windows through the native SerialDevice handle API, one instance per
 * port slot. openPort opens the port and works out a per-byte send time from the line settings. It
 * then needs DSR: if DSR is off right after opening, the open fails at once; otherwise DSR is
 * polled until it turns on. Writes scale their native timeout by data length using that per-byte
 * time, and reads throw on a negative count. Read, write and DSR calls are synchronized on the
 * instance and use the handle from a successful openPort.
 */
package com.belnonex.fit.jpos.util.fp510;

import galrarel.io.SerialDevice;

import java.io.IOException;
import java.util.logging.Level;
import java.util.logging.Logger;

import jpos.JposConst;
import jpos.JposException;

public class CommDeviceSerialWin implements CommDeviceSerial, JposConst {

	private static CommDeviceSerial[] _commdeviceser = new CommDeviceSerial[256];
	private         Logger          _logger         = null;
	/**
	 * Native port handle; 0 means none is open.
	 */
	private         long            commHandle;
    /**
     * Set in openPort and used only to size write timeouts.
     */
    private         int             usecPerByte;
	private int     status = 0;
	private static int RECV_TIMEOUT    = 50;
	private static final int        SERIALPORT_OPEN  = 1;
	private static final int        SERIALPORT_CLOSE = 0;

	private CommDeviceSerialWin() {
	}

	public static CommDeviceSerial getInstance(int portID) {

		if (--portID < 0 || portID > 255) portID = 0;
		if(_commdeviceser[portID] == null) {
			_commdeviceser[portID] = new CommDeviceSerialWin();
		}
		return _commdeviceser[portID];
	}

	public synchronized void openPort(String portName ,
				    int baudRate,
				    int dataBit,
				    int stopBit,
				    int parity,
				    int flowControl,
				    int timeOut) throws JposException, CommDeviceException {

		if(status == SERIALPORT_OPEN) return;

		commHandle = SerialDevice.openSerialPort(portName, baudRate, dataBit, stopBit, parity, flowControl, timeOut );
		// A zero handle means the native open failed.
		if(commHandle == 0) {
			if(_logger != null) {
				_logger.log(Level.WARNING, "Exception:JPOS_E_FAILURE");
			}
            throw new JposException(JPOS_E_FAILURE,"FP510POSPrinter:Timeout or Illegal Parameter setting.");
		}

		{
			// Counts 9 bits plus stopBit, plus one when parity is set: 9600 baud, 1 stop bit and
			// no parity gives 10 bits, 960 bytes/s and usecPerByte 1042.
			float bytesPerSecond = (float)baudRate / (9 + stopBit + (parity > 0 ? 1 : 0));
			usecPerByte = (int)(0.5f + (float)1000000 / bytesPerSecond);
		}

        // DSRチェック
        if(SerialDevice.isDSR(commHandle)==false){
            // The handle is closed and zeroed before throwing JPOS_E_NOHARDWARE, so a later
            // openPort starts from scratch.
            status = SERIALPORT_CLOSE;
            SerialDevice.closeSerialPort(commHandle);
            commHandle = 0;
            throw new JposException(JPOS_E_NOHARDWARE,"FP510POSPrinter:DSR OFF.");
        }

        try{
            int    loop_wait_dsr;
            //本体にプリンタがつながってDSRがONになっていることを最大5秒間確認
            for(loop_wait_dsr = 0; loop_wait_dsr < 50; loop_wait_dsr++){
                if(getDSR_ON()) {
                    status = SERIALPORT_OPEN;
                    return;
                }
                Thread.sleep(100);
            }
            // After 50 checks 100 ms apart, this is caught just below.
            throw new Exception("DSR ON Time Out.");
        }catch(Exception e){
            // A DSR timeout or an interrupted sleep ends here: the handle is closed and zeroed,
            // and the failure is reported as JPOS_E_FAILURE.
            status = SERIALPORT_CLOSE;
            SerialDevice.closeSerialPort(commHandle);
            commHandle = 0;
            if(_logger != null) {
                _logger.log(Level.WARNING, "Exception:JPOS_E_FAILURE");
            }
            throw new JposException(JPOS_E_FAILURE,"FP510POSPrinter:Timeout or Illegal Parameter setting.");
        }
	}

 	public synchronized void closePort() {
	
        	SerialDevice.closeSerialPort(commHandle);
		commHandle = 0;
		status = SERIALPORT_CLOSE;

	}

	public boolean isPortOpen()	{
		if(status == SERIALPORT_OPEN) {
			return true;
		}
		return false;
	}

	public void writeData(byte[] writeData, int writeDataLength) throws IOException {
		writeData(writeData, 0, writeDataLength);
	}


	public synchronized void writeData(byte[] writeData, int offset, int writeDataLength) throws IOException {
		// Allows twice the expected send time, divided by 1000, plus 100: 100 bytes at 1042 gives
		// 1042*100*2/1000 + 100 = 308.
		int timeOut = usecPerByte * writeDataLength * 2 / 1000 + 100;
		if(!SerialDevice.writeData( commHandle, writeData, offset, writeDataLength, timeOut )) {
			throw new IOException("galrarel.serial.SerialDevice.writeData ERROR");
		}
	}

	public synchronized int readData(byte[] readData, int readDataLength) throws IOException {
		return readData(readData, 0, readDataLength);
	}

 	public synchronized int readData(byte[] readData, int offset, int readDataLength) throws IOException {
        int rcvCnt = SerialDevice.readData( commHandle, readData, offset, readDataLength, 0 );
		// Only a negative count is an error; 0 just means nothing was read.
		if( rcvCnt < 0 ) {
			throw new IOException("galrarel.serial.SerialDevice.readData ERROR");
		}
		return rcvCnt;
	}

	public synchronized boolean getDSR_ON() {
		return SerialDevice.isDSR( commHandle );
	}

	public void setLogger(Logger log) {
		_logger = log;
	}

}
