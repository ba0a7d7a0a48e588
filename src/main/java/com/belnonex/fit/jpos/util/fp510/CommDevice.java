/*
 * Gives callers one front for a printer link over serial, USB or parallel. The constructor picks
 * the backend once per port number, and every call after that is forwarded to it. It stores
 * kindOfDevice and fetches the matching backend singleton, choosing the Windows or Unix serial
 * class by OSType.isWindows. Every method branches on kindOfDevice, so only the backend field set
 * in the constructor is ever touched, and a kind that matches no branch gives a no-op, false or 0.
 * Serial and parallel open through openPort(portName, ...), USB through openPort(vid, pid,
 * serial).
 */
package com.belnonex.fit.jpos.util.fp510;

import java.io.IOException;
import java.util.logging.Logger;

import jpos.JposException;

public class CommDevice implements IPrinterConst{

  /**
   * Instances are cached per portID, slot portID-1, so portID must be 1 to 255; 0 or
   * anything above 255 throws ArrayIndexOutOfBoundsException.
   */
  private static CommDevice _commdevice[] = new CommDevice[255];
  /**
   * Only the field for the kind chosen in the constructor is set; the other two stay null.
   */
  private CommDeviceSerial		_comser;
  private CommDeviceUSB			_comusb;
  private CommDeviceParallel	_compar;

  /**
   * Fixed in the constructor and read by every method below; a value equal to none of the
   * G_DEVICE_ constants makes each method do nothing.
   */
  private int						kindOfDevice;
  /**
   * Passed only to USB writes; serial and parallel writes ignore it. It stays 0 until setTimeout
   * is called.
   */
  private int        send_timeout;

  private CommDevice(int portID, int kindOfDev) {
    kindOfDevice = kindOfDev;
    if(kindOfDevice == G_DEVICE_SERIAL)	{
      if(OSType.isWindows){
        _comser = CommDeviceSerialWin.getInstance(portID);
      }else{
        _comser = CommDeviceSerialUnix.getInstance(portID);
      }
    } else if(kindOfDevice == G_DEVICE_USB) {
      _comusb = CommDeviceUSB.getInstance(portID);
    } else if((kindOfDevice == G_DEVICE_PARALLEL) && (OSType.isWindows)){
      _compar = CommDeviceParallel.getInstance(portID);
    } else if(kindOfDevice == G_DEVICE_PARALLEL) {
      // The parallel port is Windows only; elsewhere the kind stays unmatched, so every call
      // falls through to a no-op, false or 0.
      kindOfDevice = 0;
    }
  }

  /**
   * The first caller for a given portID fixes the interface kind; a later call with the same
   * portID but another kindOfDev gets the cached instance back unchanged.
   */
  public static CommDevice getInstance(int portID, int kindOfDev) {

    // Built on the first request for the port, e.g. portID 3 lands in slot 2 and every later call
    // with 3 gets that same object.
    if(_commdevice[portID-1] == null)	{
      _commdevice[portID - 1] = new CommDevice(portID, kindOfDev);
    }
    return _commdevice[portID - 1];
  }


  /**
   * Serial receives every line setting, while parallel uses only the name and timeout.
   */
  public void openPort(String portName ,
             int baudRate,
             int dataBit,
             int stopBit,
             int parity,
             int flowControl,
             int timeOut)
             throws CommDeviceException, JposException, IOException	{

    if(kindOfDevice == G_DEVICE_SERIAL)	{
      _comser.openPort(portName , baudRate, dataBit, stopBit, parity, flowControl, timeOut);
    } else if(kindOfDevice == G_DEVICE_USB) {
      // USB ports are opened by vendor/product/serial instead
    } else if(kindOfDevice == G_DEVICE_PARALLEL){
      _compar.openPort(portName, timeOut);
    }
  }

  public void closePort()	{
    if(kindOfDevice == G_DEVICE_SERIAL)	{
      _comser.closePort();
    } else if(kindOfDevice == G_DEVICE_USB) {
      _comusb.closePort();
    } else if(kindOfDevice == G_DEVICE_PARALLEL){
      _compar.closePort();
    }
  }

  public boolean isPortOpen()	{
    if(kindOfDevice == G_DEVICE_SERIAL)	{
      return _comser.isPortOpen();
    } else if(kindOfDevice == G_DEVICE_USB) {
      return _comusb.isPortOpen();
    } else if(kindOfDevice == G_DEVICE_PARALLEL){
      return _compar.isPortOpen();
    }
    return false;
  }

  /**
   * The USB path is the only one that adds send_timeout; the serial and parallel writers take just
   * the buffer and length.
   */
  public void writeData(byte[] writeData, int writeDataLength) throws CommDeviceException, IOException {
    if(kindOfDevice == G_DEVICE_SERIAL)	{
      _comser.writeData(writeData, writeDataLength);
    } else if(kindOfDevice == G_DEVICE_USB){
        _comusb.writeData(writeData, writeDataLength, send_timeout);
    } else if(kindOfDevice == G_DEVICE_PARALLEL){
      _compar.writeData(writeData, writeDataLength);
    }
  }

  public void writeData(byte[] writeData, int offset, int writeDataLength) throws CommDeviceException, IOException {
    if(kindOfDevice == G_DEVICE_SERIAL)	{
      _comser.writeData(writeData, offset, writeDataLength);
    } else if(kindOfDevice == G_DEVICE_USB){
      _comusb.writeData(writeData, offset, writeDataLength, send_timeout);
    } else if(kindOfDevice == G_DEVICE_PARALLEL){
      _compar.writeData(writeData, offset, writeDataLength);
    }
  }

  /**
   * Returns how many bytes the backend placed in readData, or 0 when the kind matches no backend.
   */
  public int readData(byte[] readData, int readDataLength) throws CommDeviceException, IOException {
    if(kindOfDevice == G_DEVICE_SERIAL)	{
      return _comser.readData(readData, readDataLength);
    } else if(kindOfDevice == G_DEVICE_USB){
      return _comusb.readData(readData, readDataLength);
    } else if(kindOfDevice == G_DEVICE_PARALLEL){
      return _compar.readData(readData, readDataLength);
    }
    return 0;
  }

  public  int readData(byte[] readData, int offset, int readDataLength) throws CommDeviceException, IOException {
    if(kindOfDevice == G_DEVICE_SERIAL)	{
      return _comser.readData(readData, offset, readDataLength);
    } else if(kindOfDevice == G_DEVICE_USB){
      return _comusb.readData(readData, offset, readDataLength);
    } else if(kindOfDevice == G_DEVICE_PARALLEL){
      return _compar.readData(readData, offset, readDataLength);
    }
    return 0;
  }

  /**
   * On serial the printer counts as powered while DSR is on; USB and parallel ask their backends
   * directly.
   */
  public boolean getPower_ON() {
    if(kindOfDevice == G_DEVICE_SERIAL)	{
      return _comser.getDSR_ON();
    } else if(kindOfDevice == G_DEVICE_USB){
      return _comusb.getPower_ON();
    } else if(kindOfDevice == G_DEVICE_PARALLEL){
      return _compar.getPower_ON();
    }

    return false;
  }

  /**
   * Only USB opens by these identifiers; for serial and parallel this call does nothing.
   */
  public void openPort(String vid, String pid, String serial) throws  CommDeviceException, JposException{
    if(kindOfDevice == G_DEVICE_SERIAL)	{
    } else if(kindOfDevice == G_DEVICE_USB){
      _comusb.openPort(vid,pid,serial);
    } else if(kindOfDevice == G_DEVICE_PARALLEL){
    }
  }

	/**
	 * For parallel this moves bytes from the port into a queue that readData then drains; serial
	 * keeps no such queue and gets 0.
	 */
	public int  receiveData(int maxResLen) throws CommDeviceException, IOException {
	  	if(kindOfDevice == G_DEVICE_SERIAL)	{
		} else if(kindOfDevice == G_DEVICE_USB){
		  	return _comusb.receiveData(maxResLen);
		} else if(kindOfDevice == G_DEVICE_PARALLEL){
		  	return _compar.receiveData(maxResLen);
		}
		return 0;
	}

	/**
	 * No effect on serial, whose reads go straight to the port.
	 */
	public void clearReadQueue() {
	  	if(kindOfDevice == G_DEVICE_SERIAL)	{
		} else if(kindOfDevice == G_DEVICE_USB){
		  	_comusb.clearReadQueue();
		} else if(kindOfDevice == G_DEVICE_PARALLEL){
		  	_compar.clearReadQueue();
		}
		return;
	}

	public void removeListener(){
	  	if(kindOfDevice == G_DEVICE_SERIAL)	{
		} else if(kindOfDevice == G_DEVICE_USB){
		  	_comusb.removeListener();
		} else if(kindOfDevice == G_DEVICE_PARALLEL){
		}
	}

	/**
	 * Only USB tracks reset success; every other kind reports false.
	 */
	public synchronized boolean getResetSuccess(){
	  	if(kindOfDevice == G_DEVICE_SERIAL)	{
			return false;
		} else if(kindOfDevice == G_DEVICE_USB){
		  	return _comusb.getResetSuccess();
		} else if(kindOfDevice == G_DEVICE_PARALLEL){
			return false;
		}
		return false;
	}

	public synchronized void setResetSuccess( boolean flag ){
	  	if(kindOfDevice == G_DEVICE_SERIAL)	{
		} else if(kindOfDevice == G_DEVICE_USB){
		  	_comusb.setResetSuccess(flag);
		} else if(kindOfDevice == G_DEVICE_PARALLEL){
		}
		return;
	}

	/**
	 * The Unix serial backend logs through this logger in openPort and getDSR_ON, so call this
	 * before those.
	 */
	public void setLogger(Logger log) {
	  	if(kindOfDevice == G_DEVICE_SERIAL)	{
			_comser.setLogger(log);
		} else if(kindOfDevice == G_DEVICE_USB){
		  	_comusb.setLogger(log);
		} else if(kindOfDevice == G_DEVICE_PARALLEL){
			_compar.setLogger(log);
		}
	}

	/**
	 * Only stored here; it takes effect on the next USB write.
	 */
	public void setTimeout( int timeout ) {
	  	send_timeout = timeout;
	}

	/**
	 * Returns the device count from the USB backend, or 0 for any other kind.
	 */
	public synchronized int listUSBDev(
		int[] pidList,
		int[] filterList,
		String vid,
		String pid
	) throws CommDeviceException
	{
		int ndevice = 0;
	  	if(kindOfDevice == G_DEVICE_SERIAL)	{
		} else if(kindOfDevice == G_DEVICE_USB){
		  	ndevice = _comusb.listUSBDev( pidList, filterList, vid, pid );
		} else if(kindOfDevice == G_DEVICE_PARALLEL){
		}
		return ndevice;
	}
}
