/*
 * Lists what CommDevice needs from a serial backend; the Windows and Unix classes implement it.
 * Reads return the number of bytes copied, and getDSR_ON gives the printer power state that
 * CommDevice.getPower_ON reports.
 */
package com.belnonex.fit.jpos.util.fp510;

import java.io.IOException;
import java.util.logging.Logger;

import jpos.JposException;

public interface CommDeviceSerial {

     void openPort(String portName , int baudRate, int dataBit, int stopBit, int parity, int flowControl, int timeOut)
                throws CommDeviceException, JposException;

     void closePort();

     boolean isPortOpen();

     void writeData(byte[] writeData, int writeDataLength) throws IOException;

     void writeData(byte[] writeData, int offset, int writeDataLength) throws IOException;

     int readData(byte[] readData, int readDataLength) throws IOException;

     int readData(byte[] readData, int offset, int readDataLength) throws IOException;

    boolean getDSR_ON();

	void setLogger(Logger log);

}
