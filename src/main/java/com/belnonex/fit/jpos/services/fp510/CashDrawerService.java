/*
 * Implements a JavaPOS cash drawer service for drawer 1 or 2 of a device selected by ID. open
 * copies settings from the JposEntry into fields and builds the FP510CashDrawer and PrinterReplace
 * helpers. Claims are held through per-ID claim objects for the chosen drawer. setDeviceEnabled
 * connects the port and starts the event thread; for USB it first runs a replace step under
 * mutexes and reloads the serial number from the registry. On disable it disconnects only while
 * holding the other drawer's and the printer's claims. Usual order is setJposEntry, open, claim,
 * enable, openDrawer, then release and close.
 */
package com.belnonex.fit.jpos.services.fp510;

import com.belnonex.fit.jpos.util.fp510.CashDrawer1Claim;
import com.belnonex.fit.jpos.util.fp510.CashDrawer2Claim;
import com.belnonex.fit.jpos.util.fp510.IPrinterConst;
import com.belnonex.fit.jpos.util.fp510.POSPrinterClaim;
import com.belnonex.fit.jpos.util.fp510.PrinterReplace;

import jpos.CashDrawerConst;
import jpos.JposConst;
import jpos.JposException;
import jpos.config.JposEntry;
import jpos.config.JposEntryRegistry;
import jpos.loader.JposServiceInstance;
import jpos.loader.JposServiceLoader;
import jpos.loader.JposServiceManager;
import jpos.services.BaseService;
import jpos.services.CashDrawerService113;
import jpos.services.EventCallbacks;

public class CashDrawerService implements BaseService,
		JposServiceInstance, CashDrawerService113, JposConst, CashDrawerConst, IPrinterConst
{
	private FP510CashDrawer _fp510dw;
	private CashDrawer1Claim _drawer1Claim;
	private CashDrawer2Claim _drawer2Claim;
	private EventCallbacks _eventCallbacks = null;									// Event handler.	
	private JposEntry _jposEntry = null;											// jposEntry
	private PrinterReplace _prrp;													// Printer replace
	
	private String checkHealthText = "";
	private boolean claimed = false;
	private boolean deviceEnabled = false;

	private String deviceServiceDescription = "";
	/**
	 * 1013001 follows the JavaPOS major*1000000 + minor*1000 + build scheme, giving 1.13.1.
	 */
	private int deviceServiceVersion = 1013001;

	private String physicalDeviceDescription = "";
	private String physicalDeviceName = "";
	private int powerNotify = 0;
	private boolean capStatus = false;
	private int drawerOpenTimeout	= 2500;				//drawer open timeout 
	
	private String portName;														// serial port
	private int baudRate = 115200;													// baudrate = 115200
	private int dataBits = 8;														// data bit = 8
	private int stopBits = 1;														// stop bit = 1
	private int parity = 0;															// parity = none
	private int flowControl = 2;													// flowcontrol = hardware
	private int iD = 1;																// id = 1
	private int drawerNum = 0;														// drawer number
	private String vendorID = "";
	private String productID = "";
	private String serialNumber = "";
	private int kindOfDevice = G_DEVICE_SERIAL;
	/**
	 * True only between taking and giving back the DET mutex in the USB enable path. Every exit
	 * from that path resets it to false.
	 */
	private boolean bGetMutexDET = false;

	public void open(String logicalName, EventCallbacks eventcb)
			throws JposException
	{
		int offTimer = 80;															// offtime = 80
		int onTimer = 20;															// ontime = 20
		this._eventCallbacks = eventcb;
		checkHealthText = "";
		claimed = false;
		deviceEnabled = false;
		deviceServiceDescription = "FP CashDrawer Device Service, (C) 2017 Example Devices Ltd.";
		deviceServiceVersion = 1013001;
		physicalDeviceDescription = "FP CashDrawer (C) 2017 Example Devices Ltd.";
		physicalDeviceName = logicalName;
		powerNotify = JPOS_PN_DISABLED;
		capStatus = true;
		drawerNum	= 1;
		portName	= "/dev/ttyS0";
		baudRate	= 115200;														// transfer speed
		dataBits	= 8;															// data bit
		stopBits	= 1;															// stop bit
		parity		= 0;															// None
		flowControl	= 2;															// Hardware
		
		try
		{
			// Any failure in this block, such as a missing entry, a null property or a wrong type,
			// skips its remaining reads. Later fields then keep their earlier values; for example,
			// an empty serial number becomes "0".
			kindOfDevice = (Integer)_jposEntry.getPropertyValue("Device");
			if((kindOfDevice != G_DEVICE_SERIAL) && (kindOfDevice != G_DEVICE_USB))
			{
				kindOfDevice = G_DEVICE_SERIAL;
			}
			vendorID = (String)_jposEntry.getPropertyValue("vendorID");
			productID = (String)_jposEntry.getPropertyValue("productID");
			serialNumber = (String)_jposEntry.getPropertyValue("serialNumber");
			if(serialNumber.equals(""))
			{
				serialNumber = "0";	
			}
		} catch (Exception e){};
		
		try
		{
			// These reads are all-or-nothing in order. A failure at DrawerOpenTimeout keeps the
			// values read before it, but the port name and serial settings stay at the defaults
			// set above.
			offTimer = (Integer)_jposEntry.getPropertyValue("OffTimer");		// OFF pulse width
			onTimer = (Integer)_jposEntry.getPropertyValue("OnTimer");			// ON pulse width
			iD = (Integer)_jposEntry.getPropertyValue("ID");					// ID
			capStatus = (Boolean)_jposEntry.getPropertyValue("CapStatus");		// Status
			drawerNum	= (Integer)_jposEntry.getPropertyValue("DrawerNo");		// Drawer Number
			drawerOpenTimeout = (Integer)_jposEntry.getPropertyValue("DrawerOpenTimeout");		// Drawer Open Time Out
			portName = (String)_jposEntry.getPropertyValue("portName");			// port name
			baudRate = Integer.parseInt((String)_jposEntry.getPropertyValue("baudRate")); // Baud Rate
			dataBits = Integer.parseInt((String)_jposEntry.getPropertyValue("dataBits")); // Data Bits
			stopBits = Integer.parseInt((String)_jposEntry.getPropertyValue("stopBits")); // Stop Bits
			String strparity = (String)_jposEntry.getPropertyValue("parity");			// Parity
			// Parity maps None to 0, Even to 2, and any other text to 1.
			if(strparity.equals("None"))
				parity	= 0;
			else if(strparity.equals("Even"))
				parity	= 2;
			else
				parity	= 1;
			String strFlow = (String)_jposEntry.getPropertyValue("flowControl");		// Flow Control
			// Flow control maps None to 0, Xon/Xoff to 1, Hardware to 2, and any other text to 1.
			if(strFlow.equals("None"))
				flowControl	= 0;
			else if(strFlow.equals("Xon/Xoff"))
				flowControl	= 1;
			else if(strFlow.equals("Hardware"))
				flowControl	= 2;
			else
				flowControl	= 1;
			_prrp = new PrinterReplace(eventcb,_jposEntry);
			_fp510dw = new FP510CashDrawer(eventcb, offTimer, onTimer, drawerNum, capStatus, iD, kindOfDevice,	drawerOpenTimeout);
			
		} catch (Exception e)
		{
			// The helpers are still built with whatever was read, so open succeeds even when the
			// entry is incomplete.
			_prrp = new PrinterReplace(eventcb,_jposEntry);
			_fp510dw = new FP510CashDrawer(eventcb, offTimer, onTimer, drawerNum, capStatus,  iD, kindOfDevice,	drawerOpenTimeout);
			
		}
		
		_fp510dw.setState(JPOS_S_IDLE);
		
	}

	public void claim(int timeout) throws JposException
	{
		// This reduces to timeout < JPOS_FOREVER. -1 waits without limit, 0 and up are timed
		// waits, and for example -5 is rejected as illegal.
		if(timeout != JPOS_FOREVER && timeout < JPOS_FOREVER){
			throw new JposException(JPOS_E_ILLEGAL, 0, "claim:Illegal Parameter.");
		}
		// A repeated claim returns without acquiring again.
		if(claimed){
			return;
		}
		// drawerNum 1 uses the drawer-1 claim; any other value uses the drawer-2 claim, here and
		// in release and openDrawer.
		if(drawerNum == 1)
		{
			_drawer1Claim = CashDrawer1Claim.getInstance(iD);
			if(timeout == JPOS_FOREVER)
			{
				_drawer1Claim.acquire(iD);
			}
			else
			{
				try
				{
					_drawer1Claim.acquire(iD,timeout);
				}
				catch(Exception e)
				{
					// Any failure of the timed acquire is reported as a timeout.
					throw new JposException(JPOS_E_TIMEOUT, 0, "claim:Time Out.");
				}
			}
		}
		else
		{
			_drawer2Claim = CashDrawer2Claim.getInstance(iD);
			if(timeout == JPOS_FOREVER)
			{
				_drawer2Claim.acquire(iD);
			}
			else
			{
				try
				{
					_drawer2Claim.acquire(iD,timeout);
				}
				catch(Exception e)
				{
					throw new JposException(JPOS_E_TIMEOUT, 0, "claim:Time Out.");
				}
			}
		}
		claimed = true;
	}

	public void release() throws JposException
	{
		if(!claimed)
		{
			throw new JposException(JPOS_E_ILLEGAL, 0, "release:Does not have the exclusion right to access.");
		}
		if(_fp510dw.getState() == JPOS_S_BUSY)
		{
			throw new JposException(JPOS_E_BUSY, 0, "release:Busy.");
		}
		// Disabling first disconnects and stops the thread before the claim is given up.
		if(getDeviceEnabled()){
			setDeviceEnabled(false);
		}
		if(drawerNum == 1)
		{
			_drawer1Claim.release(iD);
		}
		else
		{
			_drawer2Claim.release(iD);
		}
		claimed = false;
	}

	public void close() throws JposException
	{
		if(_fp510dw.getState() == JPOS_S_BUSY)
		{
			throw new JposException(JPOS_E_BUSY, 0, "close:Busy.");
		}
		// Releasing also disables the device, so disabling directly is needed only when unclaimed.
		// A failed release is rethrown, and the service stays open.
		if(claimed){
			try
			{
				release();
			}
			catch(JposException e){
				throw e;
			}
		}
		else if(getDeviceEnabled()){
			setDeviceEnabled(false);
		}
		checkHealthText = "";
		claimed = false;
		deviceEnabled = false;
		deviceServiceDescription = "";
		deviceServiceVersion = 0;
		physicalDeviceDescription = "";
		physicalDeviceName = "";
		powerNotify = JPOS_PN_DISABLED;
		_fp510dw.setState(JPOS_S_CLOSED);
		// After close, methods that use _fp510dw need a new open first.
		_fp510dw = null;
		_eventCallbacks = null;
	}

	public void directIO(int command, int[] data, Object object) throws JposException
	{
		throw new JposException(JPOS_E_ILLEGAL, 0, "directIO:Not Supported.");
	}

	public void checkHealth(int level) throws JposException
	{
		if(!deviceEnabled)
		{
			throw new JposException(JPOS_E_DISABLED, 0, "checkHealth:Disabled.");
		}
		switch(level){
			case JPOS_CH_EXTERNAL:
				// On external check failure the text is set before the exception is rethrown, so
				// getCheckHealthText reports the failure.
				try
				{
					checkHealthText = _fp510dw.checkHealthExternal();
				}catch(JposException e)
				{
					checkHealthText = "External HCheck:Failure";	
					throw e;
				}
				break;
			case JPOS_CH_INTERACTIVE:
				checkHealthText = "Interactive HCheck:Not Supported";
				throw new JposException(JPOS_E_ILLEGAL, 0, "checkHealth:Not Supported.");
			case JPOS_CH_INTERNAL:
				checkHealthText = _fp510dw.checkHealthInternal();
				break;
			default:
				throw new JposException(JPOS_E_ILLEGAL, 0, "checkHealth:Illegal Prameter.");
		}
	}

	public void compareFirmwareVersion(String firmwareFileName, int[] result)
			throws JposException
	{
			throw new JposException(JPOS_E_ILLEGAL, 0, "compareFirmwareVersion:Not Supported.");
	}

	public void resetStatistics(String StatisticsBuffer) throws JposException
	{
		throw new JposException(JPOS_E_ILLEGAL, 0, "resetStatistics:Not Supported.");
	}

	public void retrieveStatistics(String[] StatisticsBuffer)
			throws JposException
	{
			throw new JposException(JPOS_E_ILLEGAL, 0, "retrieveStatistics:Not Supported.");
	}

	public void updateFirmware(String firmwareFileName) throws JposException
	{
			throw new JposException(JPOS_E_ILLEGAL, 0, "updateFirmware:Not Supported.");
	}

	public void updateStatistics(String statisticsBuffer) throws JposException
	{
			throw new JposException(JPOS_E_ILLEGAL, 0, "updateStatistics:Not Supported.");
	}

	public int getState()
	{
		return _fp510dw.getState();
	}

	public boolean getClaimed()
	{
		return claimed;
	}

	public boolean getDeviceEnabled()
	{
		return deviceEnabled;
	}

	public void setDeviceEnabled(boolean isDeviceEnabled) throws JposException
	{
		// Nothing is done when the state is unchanged. deviceEnabled changes only if no exception
		// escapes.
		if(deviceEnabled != isDeviceEnabled){
			try{
				if(isDeviceEnabled){
					
					if(kindOfDevice == G_DEVICE_USB)
					{
						int	sendTimeout;
						int	resetTimeout;
						// These USB properties have no fallback. If one is missing, unboxing fails
						// and the caller gets JPOS_E_FAILURE.
						sendTimeout = (Integer)_jposEntry.getPropertyValue("SendTimeout");
						resetTimeout = (Integer)_jposEntry.getPropertyValue("ResetTimeout");

						// The DET mutex is tried with three times the reset timeout, for example
						// 3000 ms for 1000. If it is not obtained, the else branch waits 200 ms
						// and only re-reads the serial number under the replace mutex.
						if( bGetMutexDET == false )
						{
							try
							{
								_prrp.acquireMutexDET(resetTimeout*3);
								bGetMutexDET = true;;
							}
							catch(Exception e)
							{
							}
						}
						if( bGetMutexDET == true )
						{
							try
							{
								// Mutexes are taken in DET-then-replace order and given back
								// replace first on every path.
								_prrp.acquireMutexReplace(resetTimeout*3);
							}
							catch(Exception e)
							{
								_prrp.releaseMutexDET();
								bGetMutexDET = false;;
								JposException	ex = new JposException(JPOS_E_TIMEOUT, 0, e.getMessage());
								throw ex;
							}
							try
							{
								JposServiceManager serviceManager = JposServiceLoader.getManager (); 
								JposEntryRegistry jpr = serviceManager.getEntryRegistry(); 
								// The registry is reloaded so the serial number reflects the entry
								// as currently stored, not the copy read at open.
								jpr.load();
								String slogicalname = _jposEntry.getLogicalName();
								JposEntry jpe = jpr.getJposEntry(slogicalname);
								serialNumber = (String)jpe.getPropertyValue("serialNumber");
							}
							catch(Exception e)
							{
								_prrp.releaseMutexReplace();
								_prrp.releaseMutexDET();
								bGetMutexDET = false;;
								throw e;
							}
							try
							{
								// Each failure after the mutexes are taken gives both back before
								// rethrowing. Otherwise, later enables would time out.
								_prrp.doReplace(portName,baudRate,dataBits,stopBits,parity,flowControl,1,vendorID,productID,serialNumber,kindOfDevice,sendTimeout,resetTimeout,iD);
							}
							catch(JposException e)
							{
								_prrp.releaseMutexReplace();
								_prrp.releaseMutexDET();
								bGetMutexDET = false;;
								throw e;
							}
							_prrp.releaseMutexReplace();
							_prrp.releaseMutexDET();
							bGetMutexDET = false;;
							JposServiceManager serviceManager = JposServiceLoader.getManager (); 
							JposEntryRegistry jpr = serviceManager.getEntryRegistry(); 
							jpr.load();
							String slogicalname = _jposEntry.getLogicalName();
							JposEntry jpe = jpr.getJposEntry(slogicalname);
							// The serial number is read again after the replace, so connectPort
							// uses the registry value as it stands now.
							serialNumber = (String)jpe.getPropertyValue("serialNumber");
						}
						else
						{
							try
							{
								Thread.sleep(200);
							}
							catch(Exception e)
							{
							}
							try
							{
								_prrp.acquireMutexReplace(resetTimeout*3);
							}
							catch(Exception e)
							{
								JposException	ex = new JposException(JPOS_E_TIMEOUT, 0, e.getMessage());
								throw ex;
							}
							try
							{
								JposServiceManager serviceManager = JposServiceLoader.getManager (); 
								JposEntryRegistry jpr = serviceManager.getEntryRegistry(); 
								jpr.load();
								String slogicalname = _jposEntry.getLogicalName();
								JposEntry jpe = jpr.getJposEntry(slogicalname);
								serialNumber = (String)jpe.getPropertyValue("serialNumber");
							}
							catch(Exception e)
							{
								_prrp.releaseMutexReplace();
								throw e;
							}
							_prrp.releaseMutexReplace();
						}
					}
					// The port is opened with the settings from open plus any reloaded serial
					// number, and the event thread is started only after the connection.
					_fp510dw.connectPort(portName,baudRate,dataBits,stopBits,parity,flowControl,1,vendorID,productID,serialNumber);
					_fp510dw.makeThread();
				}else{
					// mutexプロバイダーを取得する
					try
					{
						POSPrinterClaim pc = POSPrinterClaim.getInstance(iD);

						CashDrawer1Claim _drawer1Claim =
														CashDrawer1Claim.getInstance(iD);
						CashDrawer2Claim _drawer2Claim =
														CashDrawer2Claim.getInstance(iD);
						if(drawerNum == 1)
						{
							// The other drawer's claim and the printer claim are tried with a 1 ms
							// wait. If either is held elsewhere, the exception is swallowed below
							// and the port stays connected, but the event thread is still stopped.
							_drawer2Claim.acquire(iD,1);
							try
							{
								pc.acquire(iD,1);
							}
							catch(Exception e)
							{
								_drawer2Claim.release(iD);
								throw e;
							}
							try
							{
								// finally gives back both claims whether or not the disconnect
								// succeeds.
								_fp510dw.disconnectPort();
							}
							finally
							{
								_drawer2Claim.release(iD);
								pc.release(iD);
							}
						}
						else
						{
							_drawer1Claim.acquire(iD,1);
							try
							{
								pc.acquire(iD,1);
							}
							catch(Exception e)
							{
								_drawer1Claim.release(iD);
								throw e;
							}
							try
							{
								_fp510dw.disconnectPort();
							}
							finally
							{
								_drawer1Claim.release(iD);
								pc.release(iD);
							}
						}
					}
					catch(Exception e)
					{
					}
					_fp510dw.stopThread();
				}
			}
			catch(JposException e){
				throw e;
			}
			catch(Exception e){
				throw new JposException(JPOS_E_FAILURE, 0, "setDeviceEnabled:Can't Connect Port Or Thread Error.");
			}
		}
		deviceEnabled = isDeviceEnabled;
	}

	public String getDeviceServiceDescription()
	{
		return deviceServiceDescription;
	}

	public int getDeviceServiceVersion()
	{
		return deviceServiceVersion;
	}

	public boolean getFreezeEvents() throws JposException
	{
		return _fp510dw.getFreezeEvents();
	}

	public void setFreezeEvents(boolean freezeEvents)
	{
		_fp510dw.setFreezeEvents(freezeEvents);
	}

	public String getPhysicalDeviceDescription()
	{
		return physicalDeviceDescription;
	}

	public String getPhysicalDeviceName()
	{
		return physicalDeviceName;
	}

	public String getCheckHealthText()
	{
		return checkHealthText;
	}

	public void setPowerNotify(int value) throws JposException
	{
		throw new JposException(JPOS_E_ILLEGAL, 0, "PowerNotify:Not Supported.");
	}

	public int getPowerNotify()
	{
		return powerNotify;
	}

	public int getPowerState()
	{
		return JPOS_PS_UNKNOWN;
	}

	public boolean getCapCompareFirmwareVersion()
	{
		return false;
	}

	public int getCapPowerReporting()
	{
		return JPOS_PR_NONE;
		
	}

	public boolean getCapStatisticsReporting(){
		return false;
	}

	public boolean getCapUpdateFirmware(){
		return false;
	}

	public boolean getCapUpdateStatistics(){
		return false;
	}

	public void deleteInstance()
	{

	}

	public void openDrawer() throws JposException
	{
		// Without a claim, a 1 ms acquire and immediate release checks that no other holder has
		// the drawer. If that acquire fails, JPOS_E_CLAIMED is thrown.
		if(!claimed)
		{
			// Even when not claimed, make sure no other application holds the drawer
			if(drawerNum == 1)
			{
				_drawer1Claim = CashDrawer1Claim.getInstance(iD);
				try
				{
					_drawer1Claim.acquire(iD,1);
				}
				catch(Exception e)
				{
					throw new JposException(JPOS_E_CLAIMED, 0, "claim:Other Applicaition has claimed.");
				}
				_drawer1Claim.release(iD);
			}
			else
			{
				_drawer2Claim = CashDrawer2Claim.getInstance(iD);
				try
				{
					_drawer2Claim.acquire(iD,1);
				}
				catch(Exception e)
				{
					throw new JposException(JPOS_E_CLAIMED, 0, "claim:Other Applicaition has claimed.");
				}
				_drawer2Claim.release(iD);
			}
		}
		if(!deviceEnabled)
		{
			throw new JposException(JPOS_E_DISABLED, 0, "openDrawer:Disabled.");
		}
		if(_fp510dw.getState() == JPOS_S_BUSY)
		{
			throw new JposException(JPOS_E_BUSY, 0, "openDrawer:Busy.");
		}
		
		boolean	bPrDET = false;
		// Check whether the printer DET mutex is held elsewhere
		try
		{
			// If the printer DET mutex cannot be taken within 1000 ms, bPrDET is true, the reset
			// is skipped, and true is passed to openDrawer. If it is taken, it is given back at
			// once and a reset is sent before opening.
			_prrp.acquireMutexPrinterDET(1000);
		}
		catch(Exception e)
		{
			bPrDET = true;
		}
		if(bPrDET == false)
		{
			try
			{
				_prrp.releaseMutexPrinterDET();
			}
			catch(Exception e2)
			{
			}
			_fp510dw.sendReset();
		}
		try
		{
			_fp510dw.openDrawer(bPrDET);
		}
		catch(JposException je)
		{
			throw je;
		}
	}
	
	public void waitForDrawerClose(int beepTimeout, int beepFrequency, int beepDuration, int beepDelay) throws JposException
	{
		// The disabled check comes first, so a disabled device reports JPOS_E_DISABLED rather than
		// not supported.
		if(!deviceEnabled)
		{
			throw new JposException(JPOS_E_DISABLED, 0, "waitForDrawerClose:Disabled.");
		}
		throw new JposException(JPOS_E_ILLEGAL, 0, "waitForDrawerClose:Not Supported.");
	}
	
	public boolean getCapStatus()
	{
		return capStatus;	
	}
	
	public boolean getDrawerOpened() throws JposException
	{
		if(!deviceEnabled)
		{
			throw new JposException(JPOS_E_DISABLED, 0, "getDrawerOpened:Disabled.");
		}
		return _fp510dw.getDrawerOpened();
	}

	public boolean getCapStatusMultiDrawerDetect()
	{
		return false;
	}
	
	public void setJposEntry(JposEntry jposEntry)
	{
        // Call this before open, because open reads its settings from this entry and
        // setDeviceEnabled reads the USB timeouts and logical name from it.
        _jposEntry = jposEntry;
	}
}
