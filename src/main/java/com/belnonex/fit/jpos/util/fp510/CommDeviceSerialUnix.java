/*
 * Opens a serial port on Unix by running stty to set raw mode and the line settings, then opens
 * the device file as an output and an input stream. Instances are shared per port slot through
 * getInstance. Writes go straight to the output stream and are flushed. Reads take only what
 * available() reports, so they do not wait for data and may return 0. DSR is read by port name
 * through the native SerialDevice class, and openPort and getDSR_ON log through _logger, so
 * setLogger has to come first.
 */
package com.belnonex.fit.jpos.util.fp510;

import galrarel.io.SerialDevice;

import java.io.BufferedReader;
import java.io.File;
import java.io.FileInputStream;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.InputStreamReader;
import java.io.OutputStream;
import java.util.logging.Level;
import java.util.logging.Logger;

import jpos.JposConst;
import jpos.JposException;

public class CommDeviceSerialUnix implements CommDeviceSerial, JposConst {
	private static CommDeviceSerial[] _commdeviceser = new CommDeviceSerial[256];
	private Logger _logger = null;
	private OutputStream _out;
	private InputStream _in;
	private int status = 0;
	private static final int SERIALPORT_OPEN = 1;
	private static final int SERIALPORT_CLOSE = 0;
	private File _file;
	private String _portName;

	private CommDeviceSerialUnix() {
	}

	public static CommDeviceSerial getInstance(int portID) {
		// Same slot mapping as the other backends.
		if (--portID < 0 || portID > 255) {
			portID = 0;
		} 
		if (_commdeviceser[portID] == null) {
			_commdeviceser[portID] = new CommDeviceSerialUnix();
		}
		
		return _commdeviceser[portID];
	}

	public synchronized void openPort(String portName, int baudRate, 
						int dataBit, int stopBit, int parity, int flowControl, int timeOut)
						throws CommDeviceException, JposException {
		
		
		String param;
		// Already open: returns without rerunning stty or reopening the streams.
		if (status == SERIALPORT_OPEN) {
			return;
		}
		
		try {

			// Builds one command, e.g. /dev/ttyS0 at 9600 with 8 data bits, parity 0, 1 stop bit
			// and flow 2 gives "stty -F /dev/ttyS0 raw -echo 9600 cs8 -parenb -cstopb crtscts".
			param = "stty -F " + portName + " raw -echo " + Integer.toString(baudRate) ;
			_portName = portName;
			param += " cs" + Integer.toString(dataBit);
			// parity: 0 = none, 1 = odd, 2 = even
			switch(parity) {
				case 0:
					param += " -parenb";
					break;
				
				case 1:
					param += " parenb parodd";
					break;
					
				case 2:
					param += " parenb -parodd";
					break;
					
				// Any other parity value adds nothing, leaving that setting as stty last had it.
				default:
					break;
			}
			
			switch(stopBit) {
				case 1:
					param += " -cstopb";
					break;
					
				// Every stop-bit value except 1 selects two stop bits.
				default:
					param += " cstopb";
					break;
			}
			// flow control: 1 = XON/XOFF, 2 = RTS/CTS
			switch(flowControl) {
				case 1:
					param += " ixoff ixon";
					break;
					
				case 2:
					param += " crtscts";
					break;
					
				default:
					break;
			}				

			// The port name must hold no whitespace, since exec(String) splits the command on it.
			Process process = Runtime.getRuntime().exec(param);

			InputStream is = process.getInputStream();
			BufferedReader br = new BufferedReader(new InputStreamReader(is));
			String line;
			// Standard output is read to the end before waitFor, and each line is logged as a
			// warning.
			while ((line = br.readLine()) != null) {
				_logger.log(Level.WARNING, line);
			}
			br.close();
			int exitCode = process.waitFor();
			process.getErrorStream().close();
			process.getOutputStream().close();
			// A failed stty leaves the line unconfigured, so the port is not opened.
			if (exitCode != 0) {
				throw new IOException("stty failed : " + exitCode);
			}
			
			// Both streams are opened on this one device file.
			_file = new File(portName);
			_out = new FileOutputStream(_file);
			_in = new FileInputStream(_file);
			
			status = SERIALPORT_OPEN;
			
		} catch (Exception e){
			// Any failure here, from stty or from opening the file, is logged and then reported as
			// the same CommDeviceException.
			_logger.log(Level.WARNING, e.getMessage());
			status = SERIALPORT_CLOSE;
			throw new CommDeviceException("Cannot open the port.");			
		}
	}

	public synchronized void closePort() {

		// Close errors are ignored, and status becomes closed regardless.
		try {
			_out.close();
			_in.close();
			
		} catch (Exception e) {}
		
		status = SERIALPORT_CLOSE;
	}

	public boolean isPortOpen() {
		if (status == SERIALPORT_OPEN) {
			return true;
		}
		return false;
	}

	public void writeData(byte[] writeData, int writeDataLength) throws IOException {
		try {

			_out.write(writeData, 0, writeDataLength);
			_out.flush();
			
		} catch (IOException e) {
			throw e;
		}
	}

	public void writeData(byte[] writeData, int offset, int writeDataLength) throws IOException {
		try {

			int cnt;
			// Writes one byte at a time from offset; the flush after the loop pushes them out.
			for( cnt = offset; cnt < offset + writeDataLength; cnt++ ) {
				_out.write(writeData[cnt] & 0xff);
			}
			_out.flush();
			
		} catch (IOException e) {

			throw e;
		}
	}

	public int readData(byte[] readData, int readDataLength) throws IOException {
		int receivedCount = 0;

        try {
			// Caps the read at what is already buffered, e.g. with 5 available and readDataLength
			// 64 it reads 5; with 0 available it returns 0 at once.
			int n = _in.available();
			if (n > readDataLength) {
				n = readDataLength;
			}
			if (n == 0) {
				return 0;
			}
			receivedCount = _in.read(readData, 0, n);

        } catch (IOException e) {
			throw e;
        }
		return receivedCount;
	}

	public int readData(byte[] readData, int offset, int readDataLength) throws IOException {
		int receivedCount = 0;
        try {
			int n = _in.available();
				if (n > readDataLength) {
					n = readDataLength;
				}
				if (n == 0) {
					return 0;
				}
				// Here the bytes land from readData[offset] onward.
				receivedCount = _in.read(readData, offset, n);

        } catch (IOException e) {
			throw e;
        }
		return receivedCount;
	}

    public boolean getDSR_ON() {
		try {
			// Uses the name saved by openPort; any exception is logged and reported as DSR off.
			return SerialDevice.getDsrByName(_portName);
		} catch (Exception e) {
			_logger.log(Level.WARNING, e.getMessage());
			return false;
		}
	}

	public void setLogger(Logger log) {
		_logger = log;
	}

}
