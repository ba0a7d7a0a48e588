/*
 * Drives a parallel-port printer through the native ParallelPort class, one instance per port
 * slot. openPort loads the native library once, then opens the named port and marks it open and
 * online. Writes go out in chunks of at most _outBufferMaxSize bytes, each followed by polling
 * until the native side reports completion or the printer is no longer detected. Reading takes two
 * steps: receiveData pulls bytes from the port into _readQueue as one-byte arrays, and readData
 * drains that queue. The lock object serializes the native read, write and detect calls.
 */
package com.belnonex.fit.jpos.util.fp510;

import galrarel.io.ParallelPort;

import java.io.IOException;
import java.util.logging.Logger;

import jpos.JposConst;
import jpos.JposException;

public class CommDeviceParallel implements JposConst {

	/**
	 * Slots 0 to 255; getInstance sends any out-of-range port to slot 0, so all such ports share
	 * one instance.
	 */
	private static CommDeviceParallel[] _commdeviceparallel = new CommDeviceParallel[256];
	private         Logger          _logger         = null;

	private int                     status;
	/**
	 * Overwritten by each getPower_ON call; receiveData and the offset write loop read this cached
	 * value.
	 */
	private int		    	powerStatus;
	private Queue                   _readQueue;
	/**
	 * Largest chunk for one native write: a 2500-byte write goes out as 1024, 1024 and 452.
	 */
	private short                   _outBufferMaxSize = 1024;
	private short                   _inBufferMaxSize = 64;

	private  String             	portName;
	
	private static final int        PARPORT_OPEN = 1;
	private static final int        PARPORT_CLOSE = 0;
	private static final int        PAR_ONLINE = 1;
	private static final int        PAR_OFF_OFFLINE = 0;
	
	public static final String LIBRARY_NAME = "LibIoFitp";
	/**
	 * Static, so the library loads at most once for all instances.
	 */
	private static boolean libraryLoaded = false;
		
	private Object lock = new Object();

	private CommDeviceParallel() {
		status = PARPORT_CLOSE;
		_readQueue = new Queue();
	}

	public static CommDeviceParallel getInstance(int portID) {
		// Pre-decrement maps portID 1..N to slot 0..N-1, and out-of-range values fall back to
		// slot 0.
		if (--portID < 0 || portID > 255) {
			portID = 0;
		} 
		if(_commdeviceparallel[portID] == null) {
			_commdeviceparallel[portID] = new CommDeviceParallel();
		} 		
		return _commdeviceparallel[portID];
	}

	public synchronized void openPort(String portnm, int time_out_val) throws JposException, IOException	{

		portName = portnm;				
		loadLibrary();
		// A second open on an open port returns at once, keeping the existing connection.
		if (status == PARPORT_OPEN) {
			return;
		} else {
			if (ParallelPort.openParallelPort(portnm)) {
				powerStatus = PAR_ONLINE;
				status = PARPORT_OPEN;
			} else {
				throw new JposException(JPOS_E_NOHARDWARE,"FP510POSPrinter:FP printer not found.");
			}
		}
	}

	public synchronized void closePort() {
		ParallelPort.closeParallelPort();
		powerStatus = PAR_OFF_OFFLINE;
		status = PARPORT_CLOSE;
	}

	public boolean isPortOpen()	{
		if(status == PARPORT_OPEN) {
			return true;
		}
		return false;
	}

	public void writeData(byte[] writeData, int writeDataLength) throws IOException {
		int writeLen = 0;
		int size;

		// The do-while sends at least one chunk, so a zero-length write still makes one native
		// call with size 0.
		do {
			if( (writeLen + _outBufferMaxSize) <= writeDataLength )
				size = _outBufferMaxSize;
			else
				size = (writeDataLength - writeLen);

			// The flag is cleared first so the wait below sees only this chunk's completion.
			ParallelPort.setWriteComplete(false);
			synchronized (lock) {
				if (!ParallelPort.writeData(writeData, writeLen, size)) {
					throw new IOException("CommDeviceParallel writeData() fail.");
				}
			}

			// Polls every millisecond; if the printer disappears the flag is forced true so the
			// loop ends, and any remaining chunks are still sent.
			while (!ParallelPort.isWriteComplete()) {
				try {
					Thread.sleep(1);
				} catch (Exception e) {}
				if (!getPower_ON()) {
					ParallelPort.setWriteComplete(true);
				}					
			}
			writeLen += size;

		} while(writeLen < writeDataLength);
	}

    public void writeData(byte[] writeData, int offset, int writeDataLength) throws  IOException {
        int writeLen = 0;
        int size;
        
		// Unlike the two-argument form, this checks power before each chunk. It returns once every
		// byte is sent and throws as soon as the printer is not detected.
		while (powerStatus != 0) {
			if (getPower_ON()) {
				if( (writeLen + _outBufferMaxSize) <= writeDataLength ) {
					size = _outBufferMaxSize;
				}
				else {
					size = (writeDataLength - writeLen);		    	
				}
	
				ParallelPort.setWriteComplete(false);
				synchronized (lock) {
					if (!ParallelPort.writeData(writeData, offset + writeLen, size)) {
						throw new IOException("CommDeviceParallel writeData() fail.");
					}
				}
	
				while (!ParallelPort.isWriteComplete()) {
					try {
						Thread.sleep(1);
					} catch (Exception e) {}
					if (!getPower_ON()) {
						ParallelPort.setWriteComplete(true);
					}
				}
				writeLen += size;		    
		
				if(writeLen >= writeDataLength){
					return;
				}
			} else {
				break;
			}
		}
		// Reached when powerStatus was already 0 on entry or a power check failed; chunks sent
		// before then stay sent.
		throw new IOException("CommDeviceParallel writeData() fail.(Power Off)");
    }

	/**
	 * Takes one queued byte per slot and stops early when the queue empties, e.g. asked for 10
	 * with 3 queued, it returns 3.
	 */
	public int readData(byte[] readData, int readDataLength) {
		int i;
		for(i = 0 ; i < readDataLength ; i++)  {
			if(_readQueue.isEmpty()) {
				break;
			}

			byte buf[] = (byte [])_readQueue.deQueue();
			readData[i] = buf[0];
		}
		return i;
	}

    public int readData(byte[] readData, int offset, int readDataLength) {
        int i;
        // Fills from readData[offset], and the returned count leaves the offset out.
        for(i = offset ; i < offset + readDataLength; i++)  {
            if(_readQueue.isEmpty()) {
                break;
            }
            byte buf[] = (byte [])_readQueue.deQueue();
            readData[i] = buf[0];
        }
        return i - offset;
    }

	public int receiveData(int maxResLen) throws IOException {
		byte[]  hidRcvBuf = new byte[_inBufferMaxSize];
		int	stored = 0;
		int	rcvd = 0;
		
		// Returns 0 without touching the port when getPower_ON last saw the printer off line.
		if(powerStatus == 0) {
			return 0;
		}

		if(!isPortOpen()) {
			return 0;
		}

		ParallelPort.setReadComplete(false);
		
		synchronized (lock) {
			rcvd = ParallelPort.readData(hidRcvBuf, _inBufferMaxSize);
		}
		// Bytes past maxResLen are discarded: 20 received with maxResLen 10 queues 10.
		for(int i=0; i<rcvd; i++) {
			if(stored < maxResLen) {
				byte buf[] = new byte[1];
				buf[0] = hidRcvBuf[i];
				_readQueue.enQueue(buf);
				stored++;
			}
		}
		return stored;
	}

	public void clearReadQueue() {
		try {
			while(!_readQueue.isEmpty() ) {
				_readQueue.deQueue();
			}
		} catch (Exception e) { }
	}

	/**
	 * Each call asks the native side whether the printer is present and stores the answer in
	 * powerStatus.
	 */
	public boolean getPower_ON() {
		synchronized (lock) {
			if (ParallelPort.detectParallelPort()) {
				powerStatus = PAR_ONLINE;
			} else {
				powerStatus = PAR_OFF_OFFLINE;
			}
		}
		if(powerStatus == PAR_OFF_OFFLINE){
			return false;
		}else{
			return true;
		}
	}

	private synchronized boolean portReOpen() throws Exception {
		if (ParallelPort.openParallelPort(portName)) {
			powerStatus = PAR_ONLINE;
			status = PARPORT_OPEN;
			return true;
		}
		return false;
		
	}

	public void setLogger(Logger log) {
		_logger = log;
	}

    /**
     * Both Exception and Error, such as UnsatisfiedLinkError, become IOException naming the
     * platform file, e.g. LibIoFitp.dll on Windows; the flag is set only after success, so a
     * failed load is retried.
     */
    private static void loadLibrary() throws IOException {
		if (libraryLoaded) {
		    return;
		}
		try {
			System.loadLibrary(LIBRARY_NAME);
		} catch (Exception e) {
		    throw new IOException(System.mapLibraryName(LIBRARY_NAME) + " : " + e.getMessage());
		} catch (Error e) {
		    throw new IOException(System.mapLibraryName(LIBRARY_NAME) + " : " + e.getMessage());
		}
		libraryLoaded = true;
    }   
}
