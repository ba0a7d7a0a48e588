/*
 * Implements a JavaPOS receipt printer service. Each UnifiedPOS call is checked against the
 * claimed, enabled, busy and error state and then handed to an FP510POSPrinter object. open reads
 * port, printer and logging settings from the registry entry for the logical name, copies them
 * into that device object and builds a PrinterReplace helper. claim then takes a per-ID
 * POSPrinterClaim. setDeviceEnabled(true) may run the replace step, then connects the port and
 * starts the device thread; disabling, release and close undo this. Calls must follow the order
 * open, claim, setDeviceEnabled, then output, and claimed, deviceEnabled and mapMode are the state
 * these methods share.
 */
package com.belnonex.fit.jpos.services.fp510;

import com.belnonex.fit.jpos.util.fp510.CashDrawer1Claim;
import com.belnonex.fit.jpos.util.fp510.CashDrawer2Claim;
import com.belnonex.fit.jpos.util.fp510.IPrinterConst;
import com.belnonex.fit.jpos.util.fp510.LogicalDevice;
import com.belnonex.fit.jpos.util.fp510.POSPrinterClaim;
import com.belnonex.fit.jpos.util.fp510.PrinterReplace;

import java.util.logging.FileHandler;
import java.util.logging.Level;
import java.util.logging.Logger;
import java.util.logging.SimpleFormatter;

import jpos.JposConst;
import jpos.JposException;
import jpos.POSPrinterConst;
import jpos.config.JposEntry;
import jpos.config.JposEntryRegistry;
import jpos.loader.JposServiceInstance;
import jpos.loader.JposServiceLoader;
import jpos.loader.JposServiceManager;
import jpos.services.BaseService;
import jpos.services.EventCallbacks;
import jpos.services.POSPrinterService113;

/**
 * JavaPOS POS Printer service class. <br>
 */
public class POSPrinterService implements BaseService, JposServiceInstance,
		POSPrinterService113, JposConst, POSPrinterConst, IPrinterConst {

	/**
	 * Created in open. Methods that log Enter before anything else throw NullPointerException if
	 * open has not run, because this is still null.
	 */
	private Logger _logger = null;
	/**
	 * Device object that holds the state, the port and the printing logic. Nearly every method
	 * forwards to it, and its getState value drives the busy and error checks here.
	 */
	private FP510POSPrinter _fp510ps;
	/**
	 * Claim object looked up by iD in claim; release gives the claim back through this same
	 * reference.
	 */
	private POSPrinterClaim _printerClaim;
	/**
	 * Callbacks passed to open; the same object is also handed straight to the FP510POSPrinter
	 * constructor.
	 */
	private EventCallbacks _eventCallbacks = null;
	/**
	 * Registry entry for the logical name. If the lookup in open fails it stays null, so every
	 * later property read throws and the field defaults below stay in force.
	 */
	private JposEntry _jposEntry = null;
	/**
	 * Helper built at the end of open. It runs the printer replacement and owns the DET, printer
	 * DET and replace mutexes that setDeviceEnabled, release and close acquire and release.
	 */
	private PrinterReplace _prrp;
	/**
	 * Starts as a LogicalDevice built from null, so the bPR1000 tests in open have an object to
	 * read even when the registry lookup fails.
	 */
	private LogicalDevice logicalDevice = null;

	/**
	 * Text of the last internal health check, or a not-supported text for levels 2 and 3; cleared
	 * again by open and close.
	 */
	private String checkHealthText = "";
	/**
	 * True from a successful claim until release or close. Most operations test it first and
	 * refuse with JPOS_E_NOTCLAIMED.
	 */
	private boolean claimed = false;
	/**
	 * Changed only at the end of a setDeviceEnabled call that throws nothing, so it stays false
	 * when enabling fails.
	 */
	private boolean deviceEnabled = false;
	private String deviceServiceDescription = "";
	/**
	 * In the JavaPOS major*1000000 + minor*1000 + build form this reads as 1.13.12; close sets it
	 * to 0 and open restores it.
	 */
	private int deviceServiceVersion = 1013012;
	private String physicalDeviceDescription = "";
	private String physicalDeviceName = "";
	/**
	 * Holds the last value accepted by setPowerNotify, either JPOS_PN_DISABLED or JPOS_PN_ENABLED.
	 */
	private int powerNotify = 0;

	/**
	 * Unit system handed to the device object on every size-related call. The bitmap width checks
	 * compare against the line width in this unit, so changing it changes which widths pass.
	 */
	private int mapMode = PTR_MM_DOTS;
	private int pageModeStation = PTR_S_RECEIPT;
	private String pageModeArea = "";
	private String pageModePrintArea = "";

	/**
	 * Connection and printer settings below are defaults only. open overwrites them from the
	 * registry entry, and any entry that is missing or fails to read leaves the value shown here.
	 */
	private String portName = "/dev/ttyS0";
	private int baudRate = 115200;
	private int dataBits = 8;
	private int stopBits = 1;
	/**
	 * Numeric parity code that open derives from the registry text: 0, 1 or 2.
	 */
	private int parity = 0;
	/**
	 * Numeric flow control code that open derives from the registry text: 0, 1 or 2.
	 */
	private int flowControl = 1;
	/**
	 * Handed to the device object through setTimeout, and also to doReplace.
	 */
	private int sendTimeout = 12000;
	private int invertDrawerStatus = 0;
	private int smoothing = 1;
	private int defaultRecLineChars = 48;
	/**
	 * Comma-separated list handed to the device object as the accepted receipt line character
	 * counts.
	 */
	private String defaultRecLineCharsList = "48,57,72";
	private int defaultRecLineHeight = 24;
	private int defaultRecLineSpacing = 30;
	private int defaultRecLineWidth = 576;
	private boolean isCapRec2Color = false;
	private int powerOnNotify = 0;
	private boolean isBlackMarkEnabled = false;
	/**
	 * Comma-separated code page numbers. setCharacterSet accepts only values in this list and
	 * parses the list entry by entry on each call.
	 */
	private String codePage = "101,102,103,437,850,851,852,857,858,860,863,864,865,866,869,932,998,1250,1251,1252,28592,28597";
	/**
	 * Applied through setCharacterSet in open and again on every enable, so each enable starts
	 * from this code page.
	 */
	private int defaultCodePage = 998;
	private boolean isDataCompress = false;
	private int errorRecoveryMode = 0x0001;
	private int printLevel = 100;
	private int blackLevel = 100;
	private int printSpeed = 9;
	private String powerSave = "S";
	private String cuterMode = "F";
	private String bMFeedCut = "E";
	private String batchPrint = "D";
	private String processID = "S";
	private String pNESense = "E";
	private String serialNo = "N";
	/**
	 * Key for the printer claim and both cash drawer claims; doReplace also receives it.
	 */
	private int iD = 1;
	/**
	 * Also sets the mutex waits in setDeviceEnabled, which use three times this value; with the
	 * default 12000 the wait is 36000.
	 */
	private int resetTimeout = 12000;

	private String vendorID = "";
	private String productID = "";
	private String serialNumber = "";
	/**
	 * One of G_DEVICE_SERIAL, G_DEVICE_USB or G_DEVICE_PARALLEL, since open turns any other
	 * registry value back into serial. Only USB takes the DET and replace mutexes.
	 */
	private int kindOfDevice = G_DEVICE_SERIAL;

	private boolean isErrorCommandRecovery = true;

	private FileHandler handler = null;

	/**
	 * Recomputed on each setDeviceEnabled from the calling class. When false, enabling skips the
	 * replace step, and disabling, release and close skip releasing the DET mutex.
	 */
	private boolean bExchangePrt = true;
	/**
	 * Set once the DET mutex is held, so repeated enables do not acquire it again; cleared before
	 * each release of that mutex.
	 */
	private boolean bGetMutexDET = false;

	/**
	 * Feature switches read from the registry in open and copied into the device object there;
	 * nothing else in this class reads them.
	 */
	private int Func2DBarcode = 1;
	private int FuncPrintSpeedMax = 9;
	private int FuncPNESense = 1;
	private int FuncConvertKanji = 1;
	private int FuncFontC = 1;
	private String DefaultFont = "A";
	private int FuncDisableQR = 0;

	/**
	 * Passed to every printBarCode call. rotatePrint sets it back to 1 when rotation 1 is
	 * requested, and nothing else here changes it.
	 */
	private int RotateSpecialforRotate = 1;

	/**
	 * Loads the configuration for logicalName and prepares the device object without touching the
	 * port. Settings flow from the registry entry into these fields and then into FP510POSPrinter
	 * setters. Each group of reads sits in its own try with an empty catch, so the first missing
	 * or mistyped property ends that group and leaves its later fields at their defaults, while
	 * the following groups still run. The method ends with the state set to JPOS_S_IDLE.
	 */
	public void open(java.lang.String logicalName, EventCallbacks cb)
			throws JposException {

		int logLevel = 0;
		String logFile = "";
		int logSize = 0;
		int logRotation = 1;

		_eventCallbacks = cb;

		// Restores the descriptive properties that close blanks, so a service can be reopened
		// after close.
		checkHealthText = "";
		claimed = false;
		deviceEnabled = false;
		deviceServiceDescription = "FP POS Printer Device Service, (C) 2017 Sample Devices Ltd.";
		deviceServiceVersion = 1013012;
		physicalDeviceDescription = "FP 1 Station Thermal POSPrinter (C) 2017 Sample Devices Ltd.";
		physicalDeviceName = "FP 1 Station Thermal POSPrinter";
		powerNotify = 0;

		logicalDevice = new LogicalDevice(null);

		try {
			JposServiceManager serviceManager = JposServiceLoader.getManager();
			JposEntryRegistry jpr = serviceManager.getEntryRegistry();
			// load rereads the registry before the lookup, so configuration changes take effect at
			// each open.
			jpr.load();
			_jposEntry = jpr.getJposEntry(logicalName);
			// Replaces the placeholder only when the lookup succeeds; otherwise logicalDevice
			// stays built from null.
			logicalDevice = new LogicalDevice(this._jposEntry);
		}
		catch (Exception e) {

		}

		try {
			// The log settings come first in this group. A missing one unboxes null and throws, so
			// the port settings after it keep their defaults too: with no LogLevel entry, portName
			// stays /dev/ttyS0 and baudRate stays 115200.
			logLevel = (Integer) _jposEntry.getPropertyValue("LogLevel");

			logFile = (String) _jposEntry.getPropertyValue("LogFile");

			logSize = (Integer) _jposEntry.getPropertyValue("LogSize");

			logRotation = (Integer) _jposEntry.getPropertyValue("LogRotation");

			this.portName = (String) _jposEntry.getPropertyValue("portName");
			// baudRate, dataBits and stopBits are stored as text and parsed. A non-numeric value
			// throws NumberFormatException and ends the group.
			this.baudRate = Integer.parseInt((String) _jposEntry
					.getPropertyValue("baudRate"));
			this.dataBits = Integer.parseInt((String) _jposEntry
					.getPropertyValue("dataBits"));
			this.stopBits = Integer.parseInt((String) _jposEntry
					.getPropertyValue("stopBits"));

			// None gives 0, Even gives 2, and any other text, Odd included, gives 1. A missing
			// entry makes equals throw on null, which ends the group before flowControl is read.
			String strparity = (String) _jposEntry.getPropertyValue("parity");
			if (strparity.equals("None")) {
				this.parity = 0;
			} else if (strparity.equals("Even")) {
				this.parity = 2;
			} else {
				this.parity = 1;
			}

			// None gives 0, Xon/Xoff gives 1 and Hardware gives 2; any other text falls back to 1,
			// the same as Xon/Xoff.
			String strFlow = (String) _jposEntry
					.getPropertyValue("flowControl");
			if (strFlow.equals("None")) {
				this.flowControl = 0;
			} else if (strFlow.equals("Xon/Xoff")) {
				this.flowControl = 1;
			} else if (strFlow.equals("Hardware")) {
				this.flowControl = 2;
			} else {
				this.flowControl = 1;
			}
		}
		catch (Exception e) {

		}

		try {
			// Device is read as an Integer. A value outside the three known kinds is replaced by
			// G_DEVICE_SERIAL rather than rejected.
			this.kindOfDevice = (Integer) _jposEntry
					.getPropertyValue("Device");
			if (kindOfDevice != G_DEVICE_SERIAL && kindOfDevice != G_DEVICE_USB
					&& kindOfDevice != G_DEVICE_PARALLEL) {
				kindOfDevice = G_DEVICE_SERIAL;
			}
			this.vendorID = (String) _jposEntry.getPropertyValue("vendorID");
			this.productID = (String) _jposEntry.getPropertyValue("productID");
			this.serialNumber = (String) _jposEntry
					.getPropertyValue("serialNumber");
			// An empty serialNumber entry is stored as the text "0".
			if (this.serialNumber.equals("")) {
				this.serialNumber = "0";
			}
			// ResetTimeout is the last read in this group, so a failure anywhere earlier in the
			// group leaves it at 12000.
			this.resetTimeout = (Integer) _jposEntry
					.getPropertyValue("ResetTimeout");
		}
		catch (Exception e) {

		}

		try {
			// Printer behaviour settings. As in the groups above, the first missing or mistyped
			// entry leaves every later setting in this group at its default.
			this.sendTimeout = (Integer) _jposEntry
					.getPropertyValue("SendTimeout");
			this.invertDrawerStatus = (Integer) _jposEntry
					.getPropertyValue("InvertDrawerStatus");
			this.smoothing = (Integer) _jposEntry.getPropertyValue("Smoothing");
			this.defaultRecLineChars = (Integer) _jposEntry
					.getPropertyValue("RecLineChars");
			this.defaultRecLineCharsList = (String) _jposEntry
					.getPropertyValue("RecLineCharsList");
			this.defaultRecLineHeight = (Integer) _jposEntry
					.getPropertyValue("RecLineHeight");
			this.defaultRecLineSpacing = (Integer) _jposEntry
					.getPropertyValue("RecLineSpacing");
			this.defaultRecLineWidth = (Integer) _jposEntry
					.getPropertyValue("RecLineWidth");
			this.isCapRec2Color = (Boolean) _jposEntry
					.getPropertyValue("CapRec2Color");
			this.powerOnNotify = (Integer) _jposEntry
					.getPropertyValue("PowerOnNotify");
			// Reads guarded by bPR1000 are skipped when that flag is set. The black mark, data
			// compression, black level, power save, cutter mode, BM feed cut, process ID and
			// maximum print speed fields then keep their defaults.
			if (!logicalDevice.bPR1000) {
				this.isBlackMarkEnabled = (Boolean) _jposEntry
						.getPropertyValue("BlackMarkEnabled");
			}
			this.codePage = (String) _jposEntry.getPropertyValue("CodePage");
			this.defaultCodePage = (Integer) _jposEntry
					.getPropertyValue("DefaultCodePage");
			if (!logicalDevice.bPR1000) {
				this.isDataCompress = (Boolean) _jposEntry
						.getPropertyValue("DataCompress");
			}
			this.errorRecoveryMode = (Integer) _jposEntry
					.getPropertyValue("ErrorRecoveryMode");
			this.printLevel = (Integer) _jposEntry
					.getPropertyValue("PrintLevel");
			if (!logicalDevice.bPR1000) {
				this.blackLevel = (Integer) _jposEntry
						.getPropertyValue("BlackLevel");
			}
			this.printSpeed = (Integer) _jposEntry
					.getPropertyValue("PrintSpeed");
			if (!logicalDevice.bPR1000) {
				this.powerSave = (String) _jposEntry
						.getPropertyValue("PowerSave");
				this.cuterMode = (String) _jposEntry
						.getPropertyValue("CuterMode");
				this.bMFeedCut = (String) _jposEntry
						.getPropertyValue("BMFeedCut");
			}
			this.batchPrint = (String) _jposEntry
					.getPropertyValue("BatchPrint");
			if (!logicalDevice.bPR1000) {
				this.processID = (String) _jposEntry
						.getPropertyValue("ProcessID");
			}
			this.pNESense = (String) _jposEntry.getPropertyValue("PNESense");
			this.serialNo = (String) _jposEntry.getPropertyValue("SerialNo");
			this.iD = (Integer) _jposEntry.getPropertyValue("ID");

			this.Func2DBarcode = (Integer) _jposEntry
					.getPropertyValue("Func2DBarcode");
			if (!logicalDevice.bPR1000) {
				this.FuncPrintSpeedMax = (Integer) _jposEntry
						.getPropertyValue("FuncPrintSpeedMax");
			}
			this.FuncPNESense = (Integer) _jposEntry
					.getPropertyValue("FuncPNESense");
			this.FuncConvertKanji = (Integer) _jposEntry
					.getPropertyValue("FuncConvertKanji");
			this.FuncFontC = (Integer) _jposEntry
					.getPropertyValue("FuncFontC");
			this.DefaultFont = (String) _jposEntry
					.getPropertyValue("DefaultFont");
			this.FuncDisableQR = (Integer) _jposEntry
					.getPropertyValue("FuncDisableQR");
		}
		catch (Exception e) {

		}

		// Built after all the reads so it receives the final logicalDevice. It is created even
		// when every registry read failed.
		_fp510ps = new FP510POSPrinter(cb, logicalDevice);

		try {
			// The logger name is fixed, so all instances of this service in one JVM share one
			// Logger. Each open adds its own FileHandler to it, and only close removes that
			// handler.
			_logger = Logger.getLogger("POSPrinterService");
			// Uses logSize bytes per file and logRotation files, with append false, so old log
			// content is overwritten at each open. If construction fails, handler stays null and
			// the logger runs without file output.
			handler = new FileHandler(logFile, logSize, logRotation, false);
			handler.setFormatter(new SimpleFormatter());
			_logger.addHandler(handler);
		}
		catch (Exception e) {

		}

		try {
			// LogLevel 0 to 3 maps to OFF, SEVERE, WARNING and INFO, and any other number also
			// turns logging off. The Enter, Exit and property traces are logged at INFO, so only
			// level 3 lets them through.
			switch (logLevel) {
			case 0:
				_logger.setLevel(Level.OFF);
				break;
			case 1:
				_logger.setLevel(Level.SEVERE);
				break;
			case 2:
				_logger.setLevel(Level.WARNING);
				break;
			case 3:
				_logger.setLevel(Level.INFO);
				break;
			default:
				_logger.setLevel(Level.OFF);
				break;
			}
			_logger.log(Level.INFO, "Enter");
			_logger.log(Level.INFO, "logicalName = " + logicalName);

			// Copies every setting into the device object. These calls share a try with the level
			// switch, so an exception from any setter silently skips all the setters after it.
			_fp510ps.setFunc2DBarcode(this.Func2DBarcode);
			_fp510ps.setFuncPrintSpeedMax(this.FuncPrintSpeedMax);
			_fp510ps.setFuncPNESense(this.FuncPNESense);
			_fp510ps.setFuncConvertKanji(this.FuncConvertKanji);
			_fp510ps.setFuncFontC(this.FuncFontC);
			_fp510ps.setDefaultFont(this.DefaultFont);
			_fp510ps.setFuncDisableQR(this.FuncDisableQR);
			_fp510ps.setTimeout(this.sendTimeout);
			_fp510ps.setInvertDrawerStatus(this.invertDrawerStatus);
			_fp510ps.setSmoothing(this.smoothing);

			_fp510ps.setRecLineCharsList(this.defaultRecLineCharsList);
			_fp510ps.setRecLineChars(this.defaultRecLineChars);
			_fp510ps.setInitRecLineHeight(this.defaultRecLineHeight);
			_fp510ps.setRecLineSpacing(this.defaultRecLineSpacing);
			_fp510ps.setRecLineWidth(this.defaultRecLineWidth);
			_fp510ps.setCapRec2Color(this.isCapRec2Color);
			_fp510ps.setPowerOnNotify(this.powerOnNotify);
			_fp510ps.setBlackMarkEnabled(this.isBlackMarkEnabled);

			_fp510ps.setCodePage(this.codePage);
			_fp510ps.setCharacterSet(this.defaultCodePage);

			_fp510ps.setDataCompress(this.isDataCompress);
			_fp510ps.setErrorCommandRecovery(this.errorRecoveryMode);
			_fp510ps.setPrintLevel(this.printLevel);
			_fp510ps.setBlackLevel(this.blackLevel);
			_fp510ps.setPrintSpeed(this.printSpeed);
			_fp510ps.setPowerSave(this.powerSave);
			_fp510ps.setCuterMode(this.cuterMode);
			_fp510ps.setBMFeedCut(this.bMFeedCut);
			_fp510ps.setBatchPrint(this.batchPrint);
			_fp510ps.setProcessID(this.processID);
			_fp510ps.setPNESense(this.pNESense);
			_fp510ps.setSerialNo(this.serialNo);
			_fp510ps.setID(this.iD);

			_fp510ps.setKindOfDevice(this.kindOfDevice);
			_fp510ps.setResetTimeout(this.resetTimeout);

		} catch (Exception e) {

		}

		// Built outside the try above with whatever _jposEntry and _logger exist at this point;
		// _jposEntry may still be null.
		_prrp = new PrinterReplace(_fp510ps, this._jposEntry, this._logger);

		// Page mode properties get their starting values here, although pageModePrint and most
		// page mode setters refuse calls.
		_fp510ps.setMapCharacterSet(true);
		_fp510ps.setPageModeArea();
		_fp510ps.setPageModeDescriptor(15);
		_fp510ps.setPageModePrintArea();
		_fp510ps.setPageModePrintDirection(1);
		_fp510ps.setPageModeHorizontalPosition(0);
		_fp510ps.setPageModeVerticalPosition(0);

		_fp510ps.setLogger(this._logger);
		// Marks the device idle; close later sets JPOS_S_CLOSED, and getState reports either
		// through the device object.
		_fp510ps.setState(JPOS_S_IDLE);

		_logger.log(Level.INFO, "Exit");
	}

	/**
	 * Takes exclusive access through the POSPrinterClaim for iD. A timeout of -1 uses the untimed
	 * acquire, 0 or more is passed on as the wait, and anything below -1 is rejected with
	 * JPOS_E_ILLEGAL. Calling it again while already claimed returns at once without acquiring a
	 * second time.
	 */
	public void claim(int timeout) throws JposException {

		_logger.log(Level.INFO, "Enter");
		_logger.log(Level.INFO, "timeout = " + timeout);

		if (timeout != -1) {
			if (timeout < -1) {
				JposException ex = new JposException(JPOS_E_ILLEGAL, 0,
						"claim:Illegal Parameter.");
				throw throwExceptionWithLogging(ex);
			}
		}

		if (claimed) {
			_logger.log(Level.INFO, "Exit");
			return;
		}

		// The claim object is looked up by iD, so services configured with the same ID compete for
		// one claim.
		_printerClaim = POSPrinterClaim.getInstance(iD);

		if (timeout == -1) {

			_printerClaim.acquire(iD);

		} else {
			try {
				_printerClaim.acquire(iD, timeout);
			} catch (Exception e) {
				// Any failure of the timed acquire is reported as JPOS_E_TIMEOUT, whatever its
				// cause.
				JposException ex = new JposException(JPOS_E_TIMEOUT, 0,
						"claim:Time Out.");
				throw throwExceptionWithLogging(ex);
			}
		}

		// Set only after acquire returns, so a failed claim leaves claimed false.
		claimed = true;

		_logger.log(Level.INFO, "Exit");
	}

	/**
	 * Gives up exclusive access. It refuses while not claimed, busy or in error. Otherwise it
	 * disables the device if enabled, releases the claim, and then releases the DET mutexes,
	 * ignoring any failure from those releases.
	 */
	public void release() throws JposException {
		_logger.log(Level.INFO, "Enter");

		if (!claimed) {
			JposException ex = new JposException(JPOS_E_ILLEGAL, 0,
					"release:Does not have the exclusion right to access.");
			throw throwExceptionWithLogging(ex);
		}

		// Check Device Busy
		if (_fp510ps.getState() == JPOS_S_BUSY) {
			JposException ex = new JposException(JPOS_E_BUSY, 0,
					"release:Busy.");
			throw throwExceptionWithLogging(ex);
		}

		// Check Error State
		if (_fp510ps.getState() == JPOS_S_ERROR) {
			JposException ex = new JposException(JPOS_E_BUSY, 0,
					"release:Error State.");
			throw throwExceptionWithLogging(ex);
		}

		// Disable if enabled
		if (getDeviceEnabled()) {
			// Disabling runs the full disconnect path of setDeviceEnabled before the claim is
			// dropped, so the port is closed while this service still owns the device.
			setDeviceEnabled(false);
		}

		_printerClaim.release(iD);
		claimed = false;

		// For USB with replacement on, releases the DET mutex taken when enabling. bGetMutexDET is
		// cleared first, so a later enable reacquires it even if this release throws.
		if (bExchangePrt == true) {
			if (kindOfDevice == G_DEVICE_USB) {
				try {
					bGetMutexDET = false;
					_prrp.releaseMutexDET();
				} catch (Exception e) {

				}
			}
		}

		try {
			// The printer DET mutex taken after connecting is released for every device kind; a
			// failure here is ignored.
			_prrp.releaseMutexPrinterDET();
		} catch (Exception e) {
		}

		_logger.log(Level.INFO, "Exit");
	}

	/**
	 * Ends the session. It refuses while busy or in error, releases the claim if held, and
	 * otherwise still releases the USB DET mutex. It then blanks the descriptive properties,
	 * detaches the log file and sets the device state to JPOS_S_CLOSED, after which open must run
	 * again.
	 */
	public void close() throws JposException {
		_logger.log(Level.INFO, "Enter");

		if (_fp510ps.getState() == JPOS_S_BUSY) {
			JposException ex = new JposException(JPOS_E_BUSY, 0,
					"close:Busy.");
			throw throwExceptionWithLogging(ex);
		}
		// Check Error State
		if (_fp510ps.getState() == JPOS_S_ERROR) {
			JposException ex = new JposException(JPOS_E_BUSY, 0,
					"close:Error.");
			throw throwExceptionWithLogging(ex);
		}

		// Release device if claimed
		if (claimed) {
			try {
				// release can throw for the busy or error state. The exception is logged again and
				// passed on, and close stops here without resetting anything.
				release();
			} catch (JposException e) {
				throw throwExceptionWithLogging(e);
			}
		} else {
			if (bExchangePrt == true) {
				if (kindOfDevice == G_DEVICE_USB) {
					try {
						bGetMutexDET = false;
						_prrp.releaseMutexDET();
					} catch (Exception e) {
					}
				}
			}
		}

		try {
			_prrp.releaseMutexPrinterDET();
		} catch (Exception e) {
		}

		// open fills these again, so reopening restores them.
		checkHealthText = "";
		claimed = false;
		deviceEnabled = false;
		deviceServiceDescription = "";
		deviceServiceVersion = 0;
		physicalDeviceDescription = "";
		physicalDeviceName = "";
		powerNotify = 0;

		// Exit is logged before the handler is removed so that it still reaches the log file.
		_logger.log(Level.INFO, "Exit");

		try {
			_logger.removeHandler(handler);
			handler.flush();
			handler.close();
		} catch (Exception e) {
		}

		_fp510ps.setState(JPOS_S_CLOSED);
	}

	/**
	 * After the claim, enable, busy and error checks, the device object compares the firmware file
	 * and writes the outcome into result[0].
	 */
	public void compareFirmwareVersion(java.lang.String firmwareFileName,
			int[] result) throws JposException {

		_logger.log(Level.INFO, "Enter");
		_logger.log(Level.INFO, "firmwareFileName = " + firmwareFileName);
		_logger.log(Level.INFO, "result = " + result);

		// result[0] receives 5 before any check runs, so the caller sees 5 even when one of the
		// checks below throws.
		result[0] = 5;

		// Throw exception if device is not claimed
		if (!claimed) {
			JposException ex = new JposException(JPOS_E_NOTCLAIMED, 0,
					"compareFirmwareVersion:Not Claimed.");
			throw throwExceptionWithLogging(ex);
		}

		// Throw exception if device is disabled
		if (!deviceEnabled) {
			JposException ex = new JposException(JPOS_E_DISABLED, 0,
					"compareFirmwareVersion:Disabled.");
			throw throwExceptionWithLogging(ex);
		}

		// Check Device Busy
		if (_fp510ps.getState() == JPOS_S_BUSY) {
			JposException ex = new JposException(JPOS_E_BUSY, 0,
					"compareFirmwareVersion:Busy.");
			throw throwExceptionWithLogging(ex);
		}

		// Check Error State
		if (_fp510ps.getState() == JPOS_S_ERROR) {
			JposException ex = new JposException(JPOS_E_BUSY, 0,
					"compareFirmwareVersion:Error State.");
			throw throwExceptionWithLogging(ex);
		}

		try {
			_fp510ps.compareFirmwareVersion(firmwareFileName, result, mapMode);
		} catch (JposException e) {
			throw throwExceptionWithLogging(e);
		}

		_logger.log(Level.INFO, "Exit");

		return;
	}

	/**
	 * Sends vendor commands to the device object after the usual checks. Command 900 is handled
	 * here instead.
	 */
	public void directIO(int command, int[] data, Object object)
			throws JposException {
		_logger.log(Level.INFO, "Enter");
		_logger.log(Level.INFO, "command = " + command);
		_logger.log(Level.INFO, "data = " + data);
		_logger.log(Level.INFO, "object = " + object);

		if (!claimed) {
			JposException ex = new JposException(JPOS_E_NOTCLAIMED, 0,
					"directIO:Not Claimed.");
			throw throwExceptionWithLogging(ex);
		}

		// Command 900 appends the USB serial number list to the buffer; only while disabled
		if (command == 900) {
			if (deviceEnabled) {
				JposException ex = new JposException(JPOS_E_ILLEGAL, 0,
						"directIO:Disabled.");
				throw throwExceptionWithLogging(ex);
			}

			((StringBuffer) object).append(_fp510ps.getUsbSerialNoList(
					vendorID, productID));
			_logger.log(Level.INFO,
					"USB Device List"
							+ ((StringBuffer) object).toString());
			return;
		}

		// Throw exception if device is disabled
		if (!deviceEnabled) {
			JposException ex = new JposException(JPOS_E_DISABLED, 0,
					"directIO:Disabled.");
			throw throwExceptionWithLogging(ex);
		}

		// Check Device Busy
		if (!_fp510ps.getAsyncMode()) {
			if (_fp510ps.getState() == JPOS_S_BUSY) {
				JposException ex = new JposException(JPOS_E_BUSY, 0,
						"directIO:Busy.");
				throw throwExceptionWithLogging(ex);
			}
		}

		// Check Error State
		if (!_fp510ps.getAsyncMode()) {
			if (_fp510ps.getState() == JPOS_S_ERROR) {
				JposException ex = new JposException(JPOS_E_BUSY, 0,
						"directIO:Error State.");
				throw throwExceptionWithLogging(ex);
			}
		}

		try {
			_fp510ps.directIO(command, data, object, mapMode);
		} catch (JposException e) {
			throw throwExceptionWithLogging(e);
		}

		_logger.log(Level.INFO, "Exit");
		return;
	}

	/**
	 * Runs only level 1, the internal check, through the device object, and stores its text in
	 * checkHealthText. Levels 2 and 3 store a not-supported text and then throw JPOS_E_ILLEGAL.
	 * Any other level throws without changing the text.
	 */
	public void checkHealth(int level) throws JposException {
		_logger.log(Level.INFO, "Enter");
		_logger.log(Level.INFO, "level = " + level);

		if (!claimed) {
			JposException ex = new JposException(JPOS_E_NOTCLAIMED, 0,
					"checkHealth:Not Claimed.");
			throw throwExceptionWithLogging(ex);
		}

		// Throw exception if device is disabled
		if (!deviceEnabled) {
			JposException ex = new JposException(JPOS_E_DISABLED, 0,
					"checkHealth:Disabled.");
			throw throwExceptionWithLogging(ex);
		}

		// Check Device Busy
		if (_fp510ps.getState() == JPOS_S_BUSY) {
			JposException ex = new JposException(JPOS_E_BUSY, 0,
					"checkHealth:Busy.");
			throw throwExceptionWithLogging(ex);
		}

		// Check Error State
		if (_fp510ps.getState() == JPOS_S_ERROR) {
			JposException ex = new JposException(JPOS_E_BUSY, 0,
					"checkHealth:Error State.");
			throw throwExceptionWithLogging(ex);
		}

		switch (level) {
		case 1:
			// The stored text is what getCheckHealthText returns until the next check or close.
			checkHealthText = _fp510ps.checkHealthInternal();
			break;
		case 2:
			checkHealthText = "External Hcheck:Not Supported";
			{
				JposException ex = new JposException(JPOS_E_ILLEGAL, 0,
						"checkHealth:Illegal Parameter.");
				throw throwExceptionWithLogging(ex);
			}
		case 3:
			checkHealthText = "Interactive HCheck:Not Supported";
			_logger.log(Level.WARNING, "Exception:JPOS_E_ILLEGAL");
			{
				JposException ex = new JposException(JPOS_E_ILLEGAL, 0,
						"checkHealth:Illegal Parameter.");
				throw throwExceptionWithLogging(ex);
			}
		default:
			JposException ex = new JposException(JPOS_E_ILLEGAL, 0,
					"checkHealth:Illegal Parameter.");
			throw throwExceptionWithLogging(ex);
		}
		_logger.log(Level.INFO, "Exit");

		return;
	}

	/**
	 * Refuses with JPOS_E_ILLEGAL, but only after the claim and enable checks, so a caller first
	 * hears about a missing claim or a disabled device.
	 */
	public void resetStatistics(java.lang.String statisticsBuffer)
			throws JposException {

		// Throw exception if device is not claimed
		if (!claimed) {
			JposException ex = new JposException(JPOS_E_NOTCLAIMED, 0,
					"resetStatistics:Not Claimed.");
			throw throwExceptionWithLogging(ex);
		}

		// Throw exception if device is disabled
		if (!deviceEnabled) {
			JposException ex = new JposException(JPOS_E_DISABLED, 0,
					"resetStatistics:Disabled.");
			throw throwExceptionWithLogging(ex);
		}

		JposException ex = new JposException(JPOS_E_ILLEGAL, 0,
				"resetStatistics:Not Supported");
		throw throwExceptionWithLogging(ex);
	}

	/**
	 * Same pattern as resetStatistics: the claim and enable checks come first, then the call is
	 * always refused.
	 */
	public void retrieveStatistics(java.lang.String[] statisticsBuffer)
			throws JposException {

		// Throw exception if device is not claimed
		if (!claimed) {
			JposException ex = new JposException(JPOS_E_NOTCLAIMED, 0,
					"retrieveStatistics:Not Claimed.");
			throw throwExceptionWithLogging(ex);
		}

		// Throw exception if device is disabled
		if (!deviceEnabled) {
			JposException ex = new JposException(JPOS_E_DISABLED, 0,
					"retrieveStatistics:Disabled.");
			throw throwExceptionWithLogging(ex);
		}

		JposException ex = new JposException(JPOS_E_ILLEGAL, 0,
				"retrieveStatistics:Not Supported");
		throw throwExceptionWithLogging(ex);
	}

	/**
	 * After the claim, enable, busy and error checks, the device object performs the update with
	 * the current mapMode. Its JposException is logged and rethrown.
	 */
	public void updateFirmware(java.lang.String firmwareFileName)
			throws JposException {

		_logger.log(Level.INFO, "Enter");
		_logger.log(Level.INFO, "firmwareFileNam = " + firmwareFileName);

		if (!claimed) {
			JposException ex = new JposException(JPOS_E_NOTCLAIMED, 0,
					"updateFirmware:Not Claimed.");
			throw throwExceptionWithLogging(ex);
		}

		// Throw exception if device is disabled
		if (!deviceEnabled) {
			JposException ex = new JposException(JPOS_E_DISABLED, 0,
					"updateFirmware:Disabled.");
			throw throwExceptionWithLogging(ex);
		}

		// Check Device Busy
		if (_fp510ps.getState() == JPOS_S_BUSY) {
			JposException ex = new JposException(JPOS_E_BUSY, 0,
					"updateFirmware:Busy.");
			throw throwExceptionWithLogging(ex);
		}

		// Check Error State
		if (_fp510ps.getState() == JPOS_S_ERROR) {
			JposException ex = new JposException(JPOS_E_BUSY, 0,
					"updateFirmware:Error State.");
			throw throwExceptionWithLogging(ex);
		}

		try {
			_fp510ps.updateFirmware(firmwareFileName, mapMode);
		} catch (JposException e) {
			throw throwExceptionWithLogging(e);
		}

		_logger.log(Level.INFO, "Exit");
		return;
	}

	/**
	 * Same pattern as resetStatistics: the claim and enable checks come first, then the call is
	 * always refused.
	 */
	public void updateStatistics(java.lang.String statisticsBuffer)
			throws JposException {

		// Throw exception if device is not claimed
		if (!claimed) {
			JposException ex = new JposException(JPOS_E_NOTCLAIMED, 0,
					"updateStatistics:Not Claimed.");
			throw throwExceptionWithLogging(ex);
		}

		// Throw exception if device is disabled
		if (!deviceEnabled) {
			JposException ex = new JposException(JPOS_E_DISABLED, 0,
					"updateStatistics:Disabled.");
			throw throwExceptionWithLogging(ex);
		}

		JposException ex = new JposException(JPOS_E_ILLEGAL, 0,
				"updateStatistics:Not Supported");
		throw throwExceptionWithLogging(ex);
	}

	/**
	 * The state is held by the device object rather than this class, so it includes the
	 * JPOS_S_IDLE and JPOS_S_CLOSED values set in open and close.
	 */
	public int getState() throws JposException {
		_logger.log(Level.INFO, "Enter");
		return returnWithLogging(_fp510ps.getState());
	}

	public boolean getClaimed() throws JposException {
		_logger.log(Level.INFO, "Enter");
		return returnWithLogging(claimed);
	}

	public boolean getDeviceEnabled() throws JposException {
		_logger.log(Level.INFO, "Enter");
		return returnWithLogging(deviceEnabled);
	}

	/**
	 * Enabling runs the optional replacement step, connects the port, starts the thread, sends
	 * init data, takes the printer DET mutex and queries status. Disabling stops the thread,
	 * clears the rotate transaction and disconnects. When the requested value equals the current
	 * one, only the caller check runs. Non-Jpos exceptions inside become JPOS_E_ILLEGAL, and
	 * deviceEnabled changes only if nothing escapes.
	 */
	public void setDeviceEnabled(boolean isDeviceEnabled) throws JposException {
		_logger.log(Level.INFO, "Enter");
		_logger.log(Level.INFO, "isDeviceEnabled = " + isDeviceEnabled);

		// The class name of the caller of the jpos control decides whether the printer-replace steps
		// run. A caller named exactly "Setup" turns them off for this and later calls until the
		// next setDeviceEnabled.
		String sclname = "";
		// skip(2) passes over this method and its direct caller. getName gives the fully qualified
		// name, so only a class named Setup in the default package matches. get() throws
		// NoSuchElementException if the stack is shallower than three frames.
		sclname = StackWalker.getInstance(StackWalker.Option.RETAIN_CLASS_REFERENCE)
				.walk(s -> s.skip(2).findFirst()).get().getDeclaringClass().getName();

		if (sclname.equals("Setup")) {
			bExchangePrt = false;
		} else {
			bExchangePrt = true;
		}

		// If state has been changed ...
		if (deviceEnabled != isDeviceEnabled) {
			// Check Device Busy
			if (_fp510ps.getState() == JPOS_S_BUSY) {
				JposException ex = new JposException(JPOS_E_BUSY, 0,
						"setDeviceEnabled:Busy.");
				throw throwExceptionWithLogging(ex);
			}

			// Check Error State
			if (_fp510ps.getState() == JPOS_S_ERROR) {
				// Unlike most methods here, the error state is reported as JPOS_E_FAILURE.
				JposException ex = new JposException(JPOS_E_FAILURE, 0,
						"setDeviceEnabled:Error State.");
				throw throwExceptionWithLogging(ex);
			}

			try {
				if (isDeviceEnabled) {
					if (!claimed) {
						JposException ex = new JposException(JPOS_E_NOTCLAIMED,
								0, "setDeviceEnabled:Not Claimed.");
						throw throwExceptionWithLogging(ex);
					}

					// Called before the replacement and connect steps, so the device object's
					// power state is set even when those later fail.
					_fp510ps.setPowerState(2000);

					if (bExchangePrt) {
						if (kindOfDevice == G_DEVICE_USB) {
							// The DET mutex is acquired at most once while held. Failing to get it
							// within three resetTimeouts becomes JPOS_E_TIMEOUT carrying the
							// helper's message.
							if (!bGetMutexDET) {
								try {
									_prrp.acquireMutexDET(resetTimeout * 3);
									bGetMutexDET = true;
								} catch (Exception e) {
									JposException ex = new JposException(
											JPOS_E_TIMEOUT, 0, e.getMessage());
									throw throwExceptionWithLogging(ex);
								}
							}
							try {
								// If the replace mutex cannot be had, the DET mutex is released as
								// well, so a failed enable does not keep holding it.
								_prrp.acquireMutexReplace(resetTimeout * 3);
							} catch (Exception e) {
								_prrp.releaseMutexDET();
								bGetMutexDET = false;
								JposException ex = new JposException(
										JPOS_E_TIMEOUT, 0, e.getMessage());
								throw throwExceptionWithLogging(ex);
							}
						}
						JposServiceManager serviceManager;
						JposEntryRegistry jpr;
						String slogicalname;
						try {
							serviceManager = JposServiceLoader.getManager();
							jpr = serviceManager.getEntryRegistry();
							// Reloads the registry and rereads serialNumber for the same logical
							// name, so doReplace uses the stored value as it is now rather than
							// the value read at open.
							jpr.load();
							slogicalname = _jposEntry.getLogicalName();
							JposEntry jpe = jpr.getJposEntry(slogicalname);
							this.serialNumber = (String) jpe
									.getPropertyValue("serialNumber");
						} catch (Exception e) {
							if (kindOfDevice == G_DEVICE_USB) {
								_prrp.releaseMutexReplace();
							}
							// The replace mutex is released first for USB. The exception is then
							// rethrown to the outer catch, which turns non-Jpos exceptions into
							// JPOS_E_ILLEGAL.
							throw e;
						}

						try {
							// Passes the connection settings read in open, the timeouts and iD. A
							// JposException releases the replace mutex for USB and then propagates
							// unchanged.
							_prrp.doReplace(this.portName, this.baudRate,
									this.dataBits, this.stopBits, this.parity,
									this.flowControl, 1, this.vendorID,
									this.productID, this.serialNumber,
									this.kindOfDevice, this.sendTimeout,
									this.resetTimeout, this.iD);
						} catch (JposException e) {
							if (kindOfDevice == G_DEVICE_USB) {
								_prrp.releaseMutexReplace();
							}
							throw e;
						}

						if (kindOfDevice == G_DEVICE_USB) {
							_prrp.releaseMutexReplace();
						}

						// After the replacement the registry is read again, so connectPort below
						// uses the serialNumber value present after doReplace.
						jpr.load();
						JposEntry jpe = jpr.getJposEntry(slogicalname);
						this.serialNumber = (String) jpe
								.getPropertyValue("serialNumber");
					}

					// Reapplies DefaultCodePage on every enable, so the character set starts from
					// the configured default each time the device is enabled.
					_fp510ps.setCharacterSet(this.defaultCodePage);
					// ConnectPort
					try {
						// On a JposException from connecting, starting the thread or sending init
						// data, the thread is stopped. The port is then disconnected only while
						// both cash drawer claims for iD are held.
						_fp510ps.connectPort(this.portName, this.baudRate,
								this.dataBits, this.stopBits, this.parity,
								this.flowControl, 1, this.vendorID,
								this.productID, this.serialNumber);

						// Thread Start
						_fp510ps.makeThread();
						_fp510ps.sendInitData_FP510();
					} catch (JposException e) {
						_fp510ps.stopThread();
						CashDrawer1Claim cc1 = CashDrawer1Claim
								.getInstance(iD);
						CashDrawer2Claim cc2 = CashDrawer2Claim
								.getInstance(iD);

						try {
							// Each drawer claim is tried with a wait of 1. If the second fails,
							// the first is released and the disconnect is skipped with only a
							// warning logged. The finally block releases both claims even when the
							// disconnect throws.
							cc1.acquire(iD, 1);
							try {
								cc2.acquire(iD, 1);
							} catch (Exception e3) {
								cc1.release(iD);
								throw e3;
							}
							try {
								_fp510ps.disconnectPort();
							} finally {
								cc1.release(iD);
								cc2.release(iD);
							}
						} catch (Exception e2) {
							_logger.log(Level.WARNING, e2.getMessage(), e2);
						}
						// The original connect failure is rethrown, not any failure from the
						// cleanup.
						throw e;
					}

					try {
						// Failing to get the printer DET mutex within 1000 is ignored, and
						// enabling goes on.
						_prrp.acquireMutexPrinterDET(1000);
					} catch (Exception e) {

					}
					// Asks the device object for a status update event once the connection and the
					// thread are up.
					_fp510ps.queryStatusUpdateEvent();
				} else {
					// The thread is stopped before disconnecting. Disconnect failures, including a
					// cash drawer claim that cannot be taken, are only logged, so disabling still
					// ends with deviceEnabled false.
					_fp510ps.stopThread();
					_fp510ps.clearTransactionRotate();

					CashDrawer1Claim cc1 = CashDrawer1Claim.getInstance(iD);
					CashDrawer2Claim cc2 = CashDrawer2Claim.getInstance(iD);

					try {
						cc1.acquire(iD, 1);
						try {
							cc2.acquire(iD, 1);
						} catch (Exception e2) {
							cc1.release(iD);
							throw e2;
						}
						try {
							_fp510ps.disconnectPort();
						} finally {
							cc1.release(iD);
							cc2.release(iD);
						}
					} catch (Exception e) {
						_logger.log(Level.WARNING, e.getMessage(), e);
					}

					if (bExchangePrt) {
						if (kindOfDevice == G_DEVICE_USB) {
							bGetMutexDET = false;
							// An exception from this release reaches the outer catch and becomes
							// JPOS_E_ILLEGAL, leaving deviceEnabled true even though the port was
							// already disconnected.
							_prrp.releaseMutexDET();
						}
					}
				}

			}
			catch (JposException e) {
				throw throwExceptionWithLogging(e);
			} catch (Exception e) {
				// Other exceptions, such as those from the registry reload or a mutex release, are
				// logged with their stack trace and reported as JPOS_E_ILLEGAL.
				_logger.log(Level.WARNING, e.getMessage(), e);

				JposException ex = new JposException(JPOS_E_ILLEGAL, 0,
						"setDeviceEnabled:Error.");
				throw throwExceptionWithLogging(ex);
			}
		}

		// Also reached when the value did not change, where it only reassigns the same value.
		this.deviceEnabled = isDeviceEnabled;
		_logger.log(Level.INFO, "Exit");
	}

	public String getDeviceServiceDescription() {
		_logger.log(Level.INFO, "Enter");
		return returnWithLogging(deviceServiceDescription);
	}

	public int getDeviceServiceVersion() {
		return returnWithLogging(deviceServiceVersion);
	}

	public boolean getFreezeEvents() {
		_logger.log(Level.INFO, "Enter");
		return returnWithLogging(_fp510ps.getFreezeEvents());
	}

	public void setFreezeEvents(boolean freezeEvents) {
		_logger.log(Level.INFO, "Enter");
		_logger.log(Level.INFO, "freezeEvents = " + freezeEvents);
		_fp510ps.setFreezeEvents(freezeEvents);
		_logger.log(Level.INFO, "Exit");
	}

	public String getPhysicalDeviceDescription() {
		_logger.log(Level.INFO, "Enter");
		return returnWithLogging(physicalDeviceDescription);
	}

	public String getPhysicalDeviceName() {
		_logger.log(Level.INFO, "Enter");
		return returnWithLogging(physicalDeviceName);
	}

	public String getCheckHealthText() {
		_logger.log(Level.INFO, "Enter");
		return returnWithLogging(checkHealthText);
	}

	/**
	 * Allowed only while disabled. getCapPowerReporting returns 1 here, so the JPOS_PR_NONE check
	 * passes; values other than JPOS_PN_DISABLED and JPOS_PN_ENABLED throw JPOS_E_ILLEGAL. The
	 * device object is told only on a real change, so setting ENABLED twice calls its setter once.
	 */
	public void setPowerNotify(int value) throws JposException {
		_logger.log(Level.INFO, "Enter");
		_logger.log(Level.INFO, "value = " + value);

		if (deviceEnabled) {
			JposException ex = new JposException(JPOS_E_ILLEGAL, 0,
					"setPowerNotify:enabled.");
			throw throwExceptionWithLogging(ex);
		}

		if (getCapPowerReporting() == JPOS_PR_NONE) {
			JposException ex = new JposException(JPOS_E_ILLEGAL, 0,
					"setPowerNotify:Not Supported.");
			throw throwExceptionWithLogging(ex);
		}

		switch (value) {
		case JPOS_PN_DISABLED:
		case JPOS_PN_ENABLED:

			// Is the powerNotify value changed?
			if (value != this.powerNotify) {
				// Set the powerNotify value
				if (value == JPOS_PN_ENABLED)
					_fp510ps.setPowerNotify(true);
				else
					_fp510ps.setPowerNotify(false);
				// Stored after the device object has been told, and kept when the new value
				// matches the old one.
				this.powerNotify = value;
			}
			_logger.log(Level.INFO, "Exit");
			return;
		default:
			JposException ex = new JposException(JPOS_E_ILLEGAL, 0,
					"setPowerNotify:Illegal Prameter.");
			throw throwExceptionWithLogging(ex);
		}
	}

	public int getPowerNotify() {
		_logger.log(Level.INFO, "Enter");
		return returnWithLogging(powerNotify);
	}

	/**
	 * Read from the device object, which open and enabling update.
	 */
	public int getPowerState() {
		_logger.log(Level.INFO, "Enter");
		return returnWithLogging(_fp510ps.getPowerState());
	}

	/**
	 * After the claim, enable and synchronous busy and error checks, the text goes to the device
	 * object with the current mapMode. station is passed on without the receipt-only check used by
	 * the barcode and bitmap methods.
	 */
	public void printNormal(int station, java.lang.String data)
			throws JposException {

		_logger.log(Level.INFO, "Enter");
		_logger.log(Level.INFO, "station = " + station);
		_logger.log(Level.INFO, "data = " + data);

		// Throw exception if device is not claimed
		if (!claimed) {
			JposException ex = new JposException(JPOS_E_NOTCLAIMED, 0,
					"printNormal:Not Claimed.");
			throw throwExceptionWithLogging(ex);
		}

		// Throw exception if device is disabled
		if (!deviceEnabled) {
			JposException ex = new JposException(JPOS_E_DISABLED, 0,
					"printNormal:Disabled.");
			throw throwExceptionWithLogging(ex);
		}

		// Check Device Busy
		if (!_fp510ps.getAsyncMode()) {
			if (_fp510ps.getState() == JPOS_S_BUSY) {
				JposException ex = new JposException(JPOS_E_BUSY, 0,
						"printNormal:Busy.");
				throw throwExceptionWithLogging(ex);
			}
		}

		// Check Error State
		if (!_fp510ps.getAsyncMode()) {
			if (_fp510ps.getState() == JPOS_S_ERROR) {
				JposException ex = new JposException(JPOS_E_BUSY, 0,
						"printNormal:Error State.");
				throw throwExceptionWithLogging(ex);
			}
		}

		try {
			_fp510ps.printNormal(station, data, mapMode);
		} catch (JposException e) {
			throw throwExceptionWithLogging(e);
		}

		_logger.log(Level.INFO, "Exit");
		return;
	}

	/**
	 * Same pattern as the statistics methods: it refuses after the claim and enable checks.
	 */
	public void clearPrintArea() throws JposException {
		_logger.log(Level.INFO, "Enter");

		// Throw exception if device is not claimed
		if (!claimed) {
			JposException ex = new JposException(JPOS_E_NOTCLAIMED, 0,
					"clearPrintArea:Not Claimed.");
			throw throwExceptionWithLogging(ex);
		}

		// Throw exception if device is disabled
		if (!deviceEnabled) {
			JposException ex = new JposException(JPOS_E_DISABLED, 0,
					"clearPrintArea:Disabled.");
			throw throwExceptionWithLogging(ex);
		}

		JposException ex = new JposException(JPOS_E_ILLEGAL, 0,
				"clearPrintArea:Not Supported.");
		throw throwExceptionWithLogging(ex);
	}

	/**
	 * Runs the claim, enable, synchronous busy and error, capability and range checks, then sends
	 * the UnifiedPOS paper-cut escape sequence to the receipt station.
	 */
	public void cutPaper(int percentage) throws JposException {
		_logger.log(Level.INFO, "Enter");
		_logger.log(Level.INFO, "parcentage = " + percentage);

		if (!claimed) {
			JposException ex = new JposException(JPOS_E_NOTCLAIMED, 0,
					"cutPaper:Not Claimed.");
			throw throwExceptionWithLogging(ex);
		}

		// Throw exception if device is disabled
		if (!deviceEnabled) {
			JposException ex = new JposException(JPOS_E_DISABLED, 0,
					"cutPaper:Disabled.");
			throw throwExceptionWithLogging(ex);
		}

		// Check Device Busy
		if (!_fp510ps.getAsyncMode()) {
			if (_fp510ps.getState() == JPOS_S_BUSY) {
				JposException ex = new JposException(JPOS_E_BUSY, 0,
						"cutPaper:Busy.");
				throw throwExceptionWithLogging(ex);
			}
		}

		// Check Error State
		if (!_fp510ps.getAsyncMode()) {
			if (_fp510ps.getState() == JPOS_S_ERROR) {
				// The error state here is reported as JPOS_E_FAILURE rather than JPOS_E_BUSY.
				JposException ex = new JposException(JPOS_E_FAILURE, 0,
						"cutPaper:Error State.");
				throw throwExceptionWithLogging(ex);
			}
		}

		// getCapRecPapercut returns true in this class, so this check passes while that method is
		// unchanged.
		if (!getCapRecPapercut()) {
			{
				JposException ex = new JposException(JPOS_E_ILLEGAL, 0,
						"cutPaper:Not Supported.");
				throw throwExceptionWithLogging(ex);
			}
		}

		// Accepts 1 to 100, so 0 and 101 are both rejected.
		if (percentage < 1 || percentage > 100) {
			{
				JposException ex = new JposException(JPOS_E_ILLEGAL, 0,
						"cutPaper:Illegal Parameter.");
				throw throwExceptionWithLogging(ex);
			}
		}

		// Builds ESC|nP; percentage 50 gives ESC|50P. The first argument 2 below is the value of
		// PTR_S_RECEIPT.
		String cutData = "\u001B|";
		cutData += String.valueOf(percentage) + "P";

		try {
			_fp510ps.cutPaper(2, cutData, mapMode);
		} catch (JposException e) {
			throw throwExceptionWithLogging(e);
		} catch (Exception e) {
			// Unchecked exceptions from the device object become JPOS_E_ILLEGAL, and their message
			// is lost.
			JposException ex = new JposException(JPOS_E_ILLEGAL, 0,
					"cutPaper:Error.");
			throw throwExceptionWithLogging(ex);
		}

		_logger.log(Level.INFO, "Exit");
		return;
	}

	/**
	 * Has no busy or error check, so output can be cleared while the device is busy or in error.
	 * The device object does the clearing.
	 */
	public void clearOutput() throws JposException {
		_logger.log(Level.INFO, "Enter");

		// Throw exception if device is not claimed
		if (!claimed) {
			JposException ex = new JposException(JPOS_E_NOTCLAIMED, 0,
					"clearOutput:Not Claimed.");
			throw throwExceptionWithLogging(ex);
		}

		// Throw exception if device is disabled
		if (!deviceEnabled) {
			JposException ex = new JposException(JPOS_E_DISABLED, 0,
					"clearOutput:Disabled.");
			throw throwExceptionWithLogging(ex);
		}

		try {
			_fp510ps.clearOutput();
		} catch (JposException e) {
			throw throwExceptionWithLogging(e);

		} catch (Exception e) {
			JposException ex = new JposException(JPOS_E_ILLEGAL, 0,
					"clearOutput:Error.");
			throw throwExceptionWithLogging(ex);
		}

		_logger.log(Level.INFO, "Exit");
		return;
	}

	/**
	 * Only the receipt station is accepted. symbology is not logged but is forwarded with the
	 * other arguments, the current mapMode and RotateSpecialforRotate. No Exit line is logged on
	 * success.
	 */
	public void printBarCode(int station, java.lang.String data, int symbology,
			int height, int width, int alignment, int textPosition)
			throws JposException {

		_logger.log(Level.INFO, "Enter");
		_logger.log(Level.INFO, "station = " + station);
		_logger.log(Level.INFO, "data = " + data);
		_logger.log(Level.INFO, "height = " + height);
		_logger.log(Level.INFO, "width = " + width);
		_logger.log(Level.INFO, "alignment = " + alignment);
		_logger.log(Level.INFO, "textPosition = " + textPosition);

		// Throw exception if device is not claimed
		if (!claimed) {
			JposException ex = new JposException(JPOS_E_NOTCLAIMED, 0,
					"printBarCode:Not Claimed.");
			throw throwExceptionWithLogging(ex);
		}

		// Throw exception if device is disabled
		if (!deviceEnabled) {
			JposException ex = new JposException(JPOS_E_DISABLED, 0,
					"printBarCode:Disabled.");
			throw throwExceptionWithLogging(ex);
		}

		// Check Device Busy
		if (!_fp510ps.getAsyncMode()) {
			if (_fp510ps.getState() == JPOS_S_BUSY) {
				JposException ex = new JposException(JPOS_E_BUSY, 0,
						"printBarCode:Busy.");
				throw throwExceptionWithLogging(ex);
			}
		}

		// Check Error State
		if (!_fp510ps.getAsyncMode()) {
			if (_fp510ps.getState() == JPOS_S_ERROR) {
				JposException ex = new JposException(JPOS_E_BUSY, 0,
						"printBarCode:Error State.");
				throw throwExceptionWithLogging(ex);
			}
		}

		switch (station) {
		case PTR_S_RECEIPT:
			break;
		default:
			JposException ex = new JposException(JPOS_E_ILLEGAL, 0,
					"printBarCode:Illegal Parameter.");
			throw throwExceptionWithLogging(ex);
		}

		try {
			_fp510ps.printBarCode(station, data, symbology, height, width,
					alignment, textPosition, mapMode, this.RotateSpecialforRotate);
		} catch (JposException e) {
			throw throwExceptionWithLogging(e);
		}

		return;
	}

	/**
	 * Validates station, alignment and width, then forwards the file name to the device object.
	 */
	public void printBitmap(int station, java.lang.String fileName, int width,
			int alignment) throws JposException {

		_logger.log(Level.INFO, "Enter");
		_logger.log(Level.INFO, "station = " + station);
		_logger.log(Level.INFO, "fileName = " + fileName);
		_logger.log(Level.INFO, "width = " + width);
		_logger.log(Level.INFO, "alignment = " + alignment);

		// Throw exception if device is not claimed
		if (!claimed) {
			JposException ex = new JposException(JPOS_E_NOTCLAIMED, 0,
					"printBitmap:Not Claimed.");
			throw throwExceptionWithLogging(ex);
		}

		// Throw exception if device is disabled
		if (!deviceEnabled) {
			JposException ex = new JposException(JPOS_E_DISABLED, 0,
					"printBitmap:Disabled.");
			throw throwExceptionWithLogging(ex);
		}

		// Check Device Busy
		if (!_fp510ps.getAsyncMode()) {
			if (_fp510ps.getState() == JPOS_S_BUSY) {
				JposException ex = new JposException(JPOS_E_BUSY, 0,
						"printBitmap:Busy.");
				throw throwExceptionWithLogging(ex);
			}
		}

		// Check Error State
		if (!_fp510ps.getAsyncMode()) {
			if (_fp510ps.getState() == JPOS_S_ERROR) {
				JposException ex = new JposException(JPOS_E_BUSY, 0,
						"printBitmap:Error State.");
				throw throwExceptionWithLogging(ex);
			}
		}

		switch (station) {
		case PTR_S_RECEIPT:
			break;
		default:
			JposException ex = new JposException(JPOS_E_ILLEGAL, 0,
					"printBitmap:Illegal Parameter.");
			throw throwExceptionWithLogging(ex);

		}

		// -1, -2 and -3 are PTR_BM_LEFT, PTR_BM_CENTER and PTR_BM_RIGHT. Any value of 0 or more is
		// accepted as given, so only values below -3 are rejected.
		switch (alignment) {
		case -3:
		case -2:
		case -1:
			break;
		default:
			if (alignment >= 0) {
				break;
			} else {
				JposException ex = new JposException(JPOS_E_ILLEGAL, 0,
						"printBitmap:Illegal Parameter.");
				throw throwExceptionWithLogging(ex);
			}
		}

		// -11 is PTR_BM_ASIS. Otherwise 1 up to the receipt line width in the current units is
		// allowed: with a 576-dot line in dot mode, 576 passes and 577 fails.
		switch (width) {
		case -11:
			break;
		default:
			if (width >= 1 && width <= _fp510ps.getRecLineWidth(mapMode)) {
				break;
			} else {
				JposException ex = new JposException(JPOS_E_ILLEGAL, 0,
						"printBitmap:Illegal Parameter.");
				throw throwExceptionWithLogging(ex);
			}
		}

		try {
			_fp510ps.printBitmap(station, fileName, width, alignment, mapMode);
		} catch (JposException e) {
			throw throwExceptionWithLogging(e);

		} catch (Exception e) {
			JposException ex = new JposException(JPOS_E_ILLEGAL, 0,
					"printBitmap:Error.");
			throw throwExceptionWithLogging(ex);
		}
		_logger.log(Level.INFO, "Exit");
		return;
	}

	/**
	 * The busy check applies in asynchronous mode too, while the error check is skipped in
	 * asynchronous mode.
	 */
	public void printImmediate(int station, java.lang.String data)
			throws JposException {

		_logger.log(Level.INFO, "Enter");
		_logger.log(Level.INFO, "station = " + station);
		_logger.log(Level.INFO, "data = " + data);

		// Throw exception if device is not claimed
		if (!claimed) {
			JposException ex = new JposException(JPOS_E_NOTCLAIMED, 0,
					"printImmediate:Not Claimed.");
			throw throwExceptionWithLogging(ex);
		}

		// Throw exception if device is disabled
		if (!deviceEnabled) {
			JposException ex = new JposException(JPOS_E_DISABLED, 0,
					"printImmediate:Disabled.");
			throw throwExceptionWithLogging(ex);
		}

		// Check Device Busy
		if (_fp510ps.getState() == JPOS_S_BUSY) {
			JposException ex = new JposException(JPOS_E_BUSY, 0,
					"printImmediate:Busy.");
			throw throwExceptionWithLogging(ex);
		}

		// Check Error State
		if (!_fp510ps.getAsyncMode()) {
			if (_fp510ps.getState() == JPOS_S_ERROR) {
				JposException ex = new JposException(JPOS_E_BUSY, 0,
						"printImmediate:Error State.");
				throw throwExceptionWithLogging(ex);
			}
		}

		try {
			_fp510ps.printImmediate(station, data, mapMode);

		} catch (JposException e) {
			throw throwExceptionWithLogging(e);

		} catch (Exception e) {
			JposException ex = new JposException(JPOS_E_ILLEGAL, 0,
					"printImmediate:Error.");
			throw throwExceptionWithLogging(ex);
		}

		_logger.log(Level.INFO, "Exit");
		return;
	}

	/**
	 * The station is checked before the rotation, and both before the busy and error state. 1 is
	 * PTR_RP_NORMAL, and 257, 258 and 259 are PTR_RP_RIGHT90, PTR_RP_LEFT90 and PTR_RP_ROTATE180
	 * in the jpos constants. Values combined with other bits fall into default and are rejected.
	 */
	public void rotatePrint(int station, int rotation) throws JposException {
		_logger.log(Level.INFO, "Enter");
		_logger.log(Level.INFO, "station = " + station);
		_logger.log(Level.INFO, "rotation = " + rotation);

		if (!claimed) {
			JposException ex = new JposException(JPOS_E_NOTCLAIMED, 0,
					"rotatePrint:Not Claimed.");
			throw throwExceptionWithLogging(ex);
		}

		if (!deviceEnabled) {
			JposException ex = new JposException(JPOS_E_DISABLED, 0,
					"rotatePrint:Disabled.");
			throw throwExceptionWithLogging(ex);
		}

		switch (station) {
		case PTR_S_RECEIPT:
			break;
		default:
			JposException ex = new JposException(JPOS_E_ILLEGAL, 0,
					"rotatePrint:Illegal Parameter.");
			throw throwExceptionWithLogging(ex);
		}

		switch (rotation) {
		case 1:
			// These resets run before the busy and error checks, so they take effect even when one
			// of those checks then throws.
			this.RotateSpecialforRotate = 1;
            this._fp510ps.setBitmap180TurnPrint(false);
            this._fp510ps.setBitmapTurnPrint(false);
            this._fp510ps.setRec180TurnPrint(false);
			break;
		case 257:
		case 258:
		case 259:
			break;
		default:
			JposException ex = new JposException(JPOS_E_ILLEGAL, 0,
					"rotatePrint:Illegal Parameter.");
			throw throwExceptionWithLogging(ex);
		}

		// Check Device Busy
		if (!_fp510ps.getAsyncMode()) {
			if (_fp510ps.getState() == JPOS_S_BUSY) {
				JposException ex = new JposException(JPOS_E_BUSY, 0,
						"rotatePrint:Busy.");
				throw throwExceptionWithLogging(ex);
			}
		}

		// Check Error State
		if (!_fp510ps.getAsyncMode()) {
			if (_fp510ps.getState() == JPOS_S_ERROR) {
				JposException ex = new JposException(JPOS_E_BUSY, 0,
						"rotatePrint:Error State.");
				throw throwExceptionWithLogging(ex);
			}
		}

		try {
			_fp510ps.rotatePrint(station, rotation, mapMode);
		} catch (JposException e) {
			throw throwExceptionWithLogging(e);

		} catch (Exception e) {
			JposException ex = new JposException(JPOS_E_ILLEGAL, 0,
					"rotatePrint:Error.");
			throw throwExceptionWithLogging(ex);
		}

		_logger.log(Level.INFO, "Exit");
	}

	/**
	 * Same station, alignment and width rules as printBitmap. Busy blocks the call in any mode,
	 * while the error state blocks it only in synchronous mode. bitmapNumber is passed through
	 * unchecked.
	 */
	public void setBitmap(int bitmapNumber, int station,
			java.lang.String fileName, int width, int alignment)
			throws JposException {

		_logger.log(Level.INFO, "Enter");
		_logger.log(Level.INFO, "bitmapNumber = " + bitmapNumber);
		_logger.log(Level.INFO, "station = " + station);
		_logger.log(Level.INFO, "fileName = " + fileName);
		_logger.log(Level.INFO, "width = " + width);
		_logger.log(Level.INFO, "alignment = " + alignment);

		// Throw exception if device is not claimed
		if (!claimed) {
			JposException ex = new JposException(JPOS_E_NOTCLAIMED, 0,
					"setBitmap:Not Claimed.");
			throw throwExceptionWithLogging(ex);
		}

		// Throw exception if device is disabled
		if (!deviceEnabled) {
			JposException ex = new JposException(JPOS_E_DISABLED, 0,
					"setBitmap:Disabled.");
			throw throwExceptionWithLogging(ex);
		}

		// Check Device Busy
		if (_fp510ps.getState() == JPOS_S_BUSY) {
			JposException ex = new JposException(JPOS_E_BUSY, 0,
					"setBitmap:Busy.");
			throw throwExceptionWithLogging(ex);
		}

		// Check Error State
		if (!_fp510ps.getAsyncMode()) {
			if (_fp510ps.getState() == JPOS_S_ERROR) {
				JposException ex = new JposException(JPOS_E_BUSY, 0,
						"setBitmap:Error State.");
				throw throwExceptionWithLogging(ex);
			}
		}

		switch (station) {
		case PTR_S_RECEIPT:
			break;
		default:
			JposException ex = new JposException(JPOS_E_ILLEGAL, 0,
					"setBitmap:Illegal Parameter.");
			throw throwExceptionWithLogging(ex);
		}

		switch (alignment) {
		case -3:
		case -2:
		case -1:
			break;
		default:
			if (alignment >= 0) {
				break;
			} else {
				JposException ex = new JposException(JPOS_E_ILLEGAL, 0,
						"setBitmap:Illegal Parameter.");
				throw throwExceptionWithLogging(ex);
			}
		}

		switch (width) {
		case -11:
			break;
		default:
			if (width >= 1 && width <= _fp510ps.getRecLineWidth(mapMode)) {
				break;
			} else {
				JposException ex = new JposException(JPOS_E_ILLEGAL, 0,
						"setBitmap:Illegal Parameter.");
				throw throwExceptionWithLogging(ex);
			}
		}

		try {
			_fp510ps.setBitmap(bitmapNumber, station, fileName, width,
					alignment, mapMode);
		} catch (JposException e) {
			throw throwExceptionWithLogging(e);

		} catch (Exception e) {
			JposException ex = new JposException(JPOS_E_ILLEGAL, 0,
					"setBitmap:Error.");
			throw throwExceptionWithLogging(ex);
		}
		_logger.log(Level.INFO, "Exit");
		return;
	}

	/**
	 * Location 1 and 2 are PTR_L_TOP and PTR_L_BOTTOM. Busy blocks the call in any mode; the error
	 * state blocks it only in synchronous mode.
	 */
	public void setLogo(int location, java.lang.String data)
			throws JposException {

		_logger.log(Level.INFO, "Enter");
		_logger.log(Level.INFO, "location = " + location + "data = " + data);

		// Throw exception if device is not claimed
		if (!claimed) {
			JposException ex = new JposException(JPOS_E_NOTCLAIMED, 0,
					"setLogo:Not Claimed.");
			throw throwExceptionWithLogging(ex);
		}

		// Throw exception if device is disabled
		if (!deviceEnabled) {
			JposException ex = new JposException(JPOS_E_DISABLED, 0,
					"setLogo:Disabled.");
			throw throwExceptionWithLogging(ex);
		}

		// Check Device Busy
		if (_fp510ps.getState() == JPOS_S_BUSY) {
			JposException ex = new JposException(JPOS_E_BUSY, 0,
					"setLogo:Busy.");
			throw throwExceptionWithLogging(ex);
		}

		// Check Error State
		if (!_fp510ps.getAsyncMode()) {
			if (_fp510ps.getState() == JPOS_S_ERROR) {
				JposException ex = new JposException(JPOS_E_BUSY, 0,
						"setLogo:Error State.");
				throw throwExceptionWithLogging(ex);
			}
		}

		switch (location) {
		case 1:
		case 2:
			break;
		default:
			JposException ex = new JposException(JPOS_E_ILLEGAL, 0,
					"setLogo:Illegal Parameter.");
			throw throwExceptionWithLogging(ex);
		}

		try {
			_fp510ps.setLogo(location, data, mapMode);
		} catch (JposException e) {
			throw throwExceptionWithLogging(e);

		} catch (Exception e) {
			JposException ex = new JposException(JPOS_E_ILLEGAL, 0,
					"setLogo:Error.");
			throw throwExceptionWithLogging(ex);
		}
		_logger.log(Level.INFO, "Exit");

		return;
	}

	/**
	 * control 11 is PTR_TP_TRANSACTION and 12 is PTR_TP_NORMAL. Both parameters are checked before
	 * the busy and error state.
	 */
	public void transactionPrint(int station, int control)
			throws JposException {

		_logger.log(Level.INFO, "Enter");
		_logger.log(Level.INFO, "station = " + station);
		_logger.log(Level.INFO, "control = " + control);

		// Throw exception if device is not claimed
		if (!claimed) {
			JposException ex = new JposException(JPOS_E_NOTCLAIMED, 0,
					"transactionPrint:Not Claimed.");
			throw throwExceptionWithLogging(ex);
		}

		// Throw exception if device is disabled
		if (!deviceEnabled) {
			JposException ex = new JposException(JPOS_E_DISABLED, 0,
					"transactionPrint:Disabled.");
			throw throwExceptionWithLogging(ex);
		}

		switch (station) {
		case PTR_S_RECEIPT:
			break;
		default:
			JposException ex = new JposException(JPOS_E_ILLEGAL, 0,
					"transactionPrint:Illegal Parameter.");
			throw throwExceptionWithLogging(ex);
		}

		switch (control) {
		case 11:
		case 12:
			break;
		default:
			{
				JposException ex = new JposException(JPOS_E_ILLEGAL, 0,
						"transactionPrint:Illegal Parameter.");
				throw throwExceptionWithLogging(ex);
			}
		}

		// Check Device Busy
		if (!_fp510ps.getAsyncMode()) {
			if (_fp510ps.getState() == JPOS_S_BUSY) {
				JposException ex = new JposException(JPOS_E_BUSY, 0,
						"transactionPrint:Busy.");
				throw throwExceptionWithLogging(ex);
			}
		}

		// Check Error State
		if (!_fp510ps.getAsyncMode()) {
			if (_fp510ps.getState() == JPOS_S_ERROR) {
				JposException ex = new JposException(JPOS_E_BUSY, 0,
						"transactionPrint:Error State.");
				throw throwExceptionWithLogging(ex);
			}
		}

		try {
			_fp510ps.transactionPrint(station, control, mapMode);
		} catch (JposException e) {
			throw throwExceptionWithLogging(e);

		} catch (Exception e) {
			JposException ex = new JposException(JPOS_E_ILLEGAL, 0,
					"transactionPrint:Error.");
			throw throwExceptionWithLogging(ex);
		}
		_logger.log(Level.INFO, "Exit");

		return;
	}

	/**
	 * Only claim and enable are checked here; station and data are handed unchecked to the device
	 * object with the current mapMode.
	 */
	public void validateData(int station, java.lang.String data)
			throws JposException {

		_logger.log(Level.INFO, "Enter");
		_logger.log(Level.INFO, "station = " + station);
		_logger.log(Level.INFO, "data = " + data);

		// Throw exception if device is not claimed
		if (!claimed) {
			JposException ex = new JposException(JPOS_E_NOTCLAIMED, 0,
					"validateData:Not Claimed.");
			throw throwExceptionWithLogging(ex);
		}

		// Throw exception if device is disabled
		if (!deviceEnabled) {
			JposException ex = new JposException(JPOS_E_DISABLED, 0,
					"validateData:Disabled.");
			throw throwExceptionWithLogging(ex);
		}

		try {
			_fp510ps.validateData(station, data, mapMode);
		} catch (JposException e) {
			throw throwExceptionWithLogging(e);
		}

		_logger.log(Level.INFO, "Exit");
		return;
	}

	/**
	 * Checks station, type, alignment and width like printBitmap, then passes the image bytes to
	 * the device object. The bytes themselves are not logged.
	 */
	public void printMemoryBitmap(int station, byte[] data, int type,
			int width, int alignment) throws JposException {
		_logger.log(Level.INFO, "Enter");
		_logger.log(Level.INFO, "station = " + station);
		_logger.log(Level.INFO, "type = " + type);
		_logger.log(Level.INFO, "width = " + width);
		_logger.log(Level.INFO, "alignment = " + alignment);

		// Throw exception if device is not claimed
		if (!claimed) {
			JposException ex = new JposException(JPOS_E_NOTCLAIMED, 0,
					"printMemoryBitmap:Not Claimed.");
			throw throwExceptionWithLogging(ex);
		}

		// Throw exception if device is disabled
		if (!deviceEnabled) {
			JposException ex = new JposException(JPOS_E_DISABLED, 0,
					"printMemoryBitmap:Disabled.");
			throw throwExceptionWithLogging(ex);
		}

		// Check Device Busy
		if (!_fp510ps.getAsyncMode()) {
			if (_fp510ps.getState() == JPOS_S_BUSY) {
				JposException ex = new JposException(JPOS_E_BUSY, 0,
						"printMemoryBitmap:Busy.");
				throw throwExceptionWithLogging(ex);
			}
		}

		// Check Error State
		if (!_fp510ps.getAsyncMode()) {
			if (_fp510ps.getState() == JPOS_S_ERROR) {
				JposException ex = new JposException(JPOS_E_BUSY, 0,
						"printMemoryBitmap:Error State.");
				throw throwExceptionWithLogging(ex);
			}
		}

		switch (station) {
		case PTR_S_RECEIPT:
			break;
		default:
			JposException ex = new JposException(JPOS_E_ILLEGAL, 0,
					"printMemoryBitmap:Illegal Parameter.");
			throw throwExceptionWithLogging(ex);
		}

		// Only type 1, PTR_BMT_BMP, gets through; 2 and 3 fall into the same rejection as unknown
		// types.
		switch (type) {
		case 1:
			break;
		case 2:
		case 3:
		default:
			{
				JposException ex = new JposException(JPOS_E_ILLEGAL, 0,
						"printMemoryBitmap:Illegal Parameter.");
				throw throwExceptionWithLogging(ex);
			}
		}

		switch (alignment) {
		case -3:
		case -2:
		case -1:
			break;
		default:
			if (alignment >= 0) {
				break;
			} else {
				JposException ex = new JposException(JPOS_E_ILLEGAL, 0,
						"printMemoryBitmap:Illegal Parameter.");
				throw throwExceptionWithLogging(ex);
			}
		}

		switch (width) {
		case -11:
			break;
		default:
			if (width >= 1 && width <= _fp510ps.getRecLineWidth(mapMode)) {
				break;
			} else {
				JposException ex = new JposException(JPOS_E_ILLEGAL, 0,
						"printMemoryBitmap:Illegal Parameter.");
				throw throwExceptionWithLogging(ex);
			}
		}

		try {
			_fp510ps.printMemoryBitmap(station, data, type, width, alignment,
					mapMode);
		} catch (JposException e) {
			throw throwExceptionWithLogging(e);

		} catch (Exception e) {
			JposException ex = new JposException(JPOS_E_ILLEGAL, 0,
					"printMemoryBitmap:Error.");
			throw throwExceptionWithLogging(ex);
		}
		_logger.log(Level.INFO, "Exit");

		return;
	}

	/**
	 * Refuses after the claim and enable checks, although page mode properties are set up in open.
	 */
	public void pageModePrint(int control) throws JposException {

		_logger.log(Level.INFO, "Enter");
		_logger.log(Level.INFO, "control = " + control);

		// Throw exception if device is not claimed
		if (!claimed) {
			JposException ex = new JposException(JPOS_E_NOTCLAIMED, 0,
					"pageModePrint:Not Claimed.");
			throw throwExceptionWithLogging(ex);
		}

		// Throw exception if device is disabled
		if (!deviceEnabled) {
			JposException ex = new JposException(JPOS_E_DISABLED, 0,
					"pageModePrint:Disabled.");
			throw throwExceptionWithLogging(ex);
		}

		JposException ex = new JposException(JPOS_E_ILLEGAL, 0,
				"pageModePrint:Not Supported");
		throw throwExceptionWithLogging(ex);
	}

	/**
	 * beginInsertion, beginRemoval, endInsertion, endRemoval, changePrintSide, markFeed,
	 * printTwoNormal and drawRuledLine all follow the same pattern: claim and enable checks, then
	 * JPOS_E_ILLEGAL.
	 */
	public void beginInsertion(int timeout) throws JposException {

		_logger.log(Level.INFO, "Enter");
		_logger.log(Level.INFO, "timeout = " + timeout);

		// Throw exception if device is not claimed
		if (!claimed) {
			JposException ex = new JposException(JPOS_E_NOTCLAIMED, 0,
					"beginInsertion:Not Claimed.");
			throw throwExceptionWithLogging(ex);
		}

		// Throw exception if device is disabled
		if (!deviceEnabled) {
			JposException ex = new JposException(JPOS_E_DISABLED, 0,
					"beginInsertion:Disabled.");
			throw throwExceptionWithLogging(ex);
		}

		JposException ex = new JposException(JPOS_E_ILLEGAL, 0,
				"beginInsertion:Not Supported");
		throw throwExceptionWithLogging(ex);
	}

	public void beginRemoval(int timeout) throws JposException {

		_logger.log(Level.INFO, "Enter");
		_logger.log(Level.INFO, "timeout = " + timeout);

		// Throw exception if device is not claimed
		if (!claimed) {
			JposException ex = new JposException(JPOS_E_NOTCLAIMED, 0,
					"beginRemoval:Not Claimed.");
			throw throwExceptionWithLogging(ex);
		}

		// Throw exception if device is disabled
		if (!deviceEnabled) {
			JposException ex = new JposException(JPOS_E_DISABLED, 0,
					"beginRemoval:Disabled.");
			throw throwExceptionWithLogging(ex);
		}

		JposException ex = new JposException(JPOS_E_ILLEGAL, 0,
				"beginRemoval:Not Supported");
		throw throwExceptionWithLogging(ex);
	}

	public void changePrintSide(int side) throws JposException {

		_logger.log(Level.INFO, "Enter");
		_logger.log(Level.INFO, "side = " + side);

		// Throw exception if device is not claimed
		if (!claimed) {
			JposException ex = new JposException(JPOS_E_NOTCLAIMED, 0,
					"changePrintSide:Not Claimed.");
			throw throwExceptionWithLogging(ex);
		}

		// Throw exception if device is disabled
		if (!deviceEnabled) {
			JposException ex = new JposException(JPOS_E_DISABLED, 0,
					"changePrintSide:Disabled.");
			throw throwExceptionWithLogging(ex);
		}

		JposException ex = new JposException(JPOS_E_ILLEGAL, 0,
				"changePrintSide:Not Supported");
		throw throwExceptionWithLogging(ex);
	}

	public void endInsertion() throws JposException {

		_logger.log(Level.INFO, "Enter");

		// Throw exception if device is not claimed
		if (!claimed) {
			JposException ex = new JposException(JPOS_E_NOTCLAIMED, 0,
					"endInsertion:Not Claimed.");
			throw throwExceptionWithLogging(ex);
		}

		// Throw exception if device is disabled
		if (!deviceEnabled) {
			JposException ex = new JposException(JPOS_E_DISABLED, 0,
					"endInsertion:Disabled.");
			throw throwExceptionWithLogging(ex);
		}

		JposException ex = new JposException(JPOS_E_ILLEGAL, 0,
				"endInsertion:Not Supported");
		throw throwExceptionWithLogging(ex);
	}

	public void endRemoval() throws JposException {

		_logger.log(Level.INFO, "Enter");

		// Throw exception if device is not claimed
		if (!claimed) {
			JposException ex = new JposException(JPOS_E_NOTCLAIMED, 0,
					"endRemoval:Not Claimed.");
			throw throwExceptionWithLogging(ex);
		}

		// Throw exception if device is disabled
		if (!deviceEnabled) {
			JposException ex = new JposException(JPOS_E_DISABLED, 0,
					"endRemoval:Disabled.");
			throw throwExceptionWithLogging(ex);
		}

		JposException ex = new JposException(JPOS_E_ILLEGAL, 0,
				"endRemoval:Not Supported");
		throw throwExceptionWithLogging(ex);
	}

	public void markFeed(int type) throws JposException {

		_logger.log(Level.INFO, "Enter");
		_logger.log(Level.INFO, "type = " + type);

		// Throw exception if device is not claimed
		if (!claimed) {
			JposException ex = new JposException(JPOS_E_NOTCLAIMED, 0,
					"markFeed:Not Claimed.");
			throw throwExceptionWithLogging(ex);
		}

		// Throw exception if device is disabled
		if (!deviceEnabled) {
			JposException ex = new JposException(JPOS_E_DISABLED, 0,
					"markFeed:Disabled.");
			throw throwExceptionWithLogging(ex);
		}

		JposException ex = new JposException(JPOS_E_ILLEGAL, 0,
				"markFeed:Not Supported");
		throw throwExceptionWithLogging(ex);
	}

	public void printTwoNormal(int station, java.lang.String data1,
			java.lang.String data2) throws JposException {

		_logger.log(Level.INFO, "Enter");
		_logger.log(Level.INFO, "station = " + station);
		_logger.log(Level.INFO, "data1 = " + data1);
		_logger.log(Level.INFO, "data2 = " + data2);

		// Throw exception if device is not claimed
		if (!claimed) {
			JposException ex = new JposException(JPOS_E_NOTCLAIMED, 0,
					"printTwoNormal:Not Claimed.");
			throw throwExceptionWithLogging(ex);
		}

		// Throw exception if device is disabled
		if (!deviceEnabled) {
			JposException ex = new JposException(JPOS_E_DISABLED, 0,
					"printTwoNormal:Disabled.");
			throw throwExceptionWithLogging(ex);
		}

		JposException ex = new JposException(JPOS_E_ILLEGAL, 0,
				"printTwoNormal:Not Supported");
		throw throwExceptionWithLogging(ex);
	}

	public void drawRuledLine(int station, java.lang.String positionList,
			int lineDirection, int lineWidth, int lineStyle, int lineColor)
			throws JposException {

		_logger.log(Level.INFO, "Enter");

		// Throw exception if device is not claimed
		if (!claimed) {
			JposException ex = new JposException(JPOS_E_NOTCLAIMED, 0,
					"drawRuledLine:Not Claimed.");
			throw throwExceptionWithLogging(ex);
		}

		// Throw exception if device is disabled
		if (!deviceEnabled) {
			JposException ex = new JposException(JPOS_E_DISABLED, 0,
					"drawRuledLine:Disabled.");
			throw throwExceptionWithLogging(ex);
		}

		JposException ex = new JposException(JPOS_E_ILLEGAL, 0,
				"drawRuledLine:Not Supported");
		throw throwExceptionWithLogging(ex);
	}

	/**
	 * Fixed capability answer; it does not depend on the configured code page list.
	 */
	public int getCapCharacterSet() {
		_logger.log(Level.INFO, "Enter");
		return returnWithLogging(11);
	}

	public boolean getCapConcurrentJrnRec() {
		_logger.log(Level.INFO, "Enter");
		return returnWithLogging(false);
	}

	public boolean getCapConcurrentJrnSlp() {
		_logger.log(Level.INFO, "Enter");
		return returnWithLogging(false);
	}

	public boolean getCapConcurrentRecSlp() {
		_logger.log(Level.INFO, "Enter");
		return returnWithLogging(false);
	}

	public boolean getCapCoverSensor() {
		_logger.log(Level.INFO, "Enter");
		return returnWithLogging(true);
	}

	public boolean getCapMapCharacterSet() {
		_logger.log(Level.INFO, "Enter");
		return returnWithLogging(true);
	}

	public boolean getCapTransaction() {
		_logger.log(Level.INFO, "Enter");
		return returnWithLogging(true);
	}

	/**
	 * Journal and slip capabilities below report nothing present, matching the receipt-only
	 * station checks in the output methods.
	 */
	public boolean getCapJrnPresent() {
		_logger.log(Level.INFO, "Enter");
		return returnWithLogging(false);
	}

	public boolean getCapJrn2Color() {
		_logger.log(Level.INFO, "Enter");
		return returnWithLogging(false);
	}

	public boolean getCapJrnBold() {
		_logger.log(Level.INFO, "Enter");
		return returnWithLogging(false);
	}

	public boolean getCapJrnDhigh() {
		_logger.log(Level.INFO, "Enter");
		return returnWithLogging(false);
	}

	public boolean getCapJrnDwide() {
		_logger.log(Level.INFO, "Enter");
		return returnWithLogging(false);
	}

	public boolean getCapJrnDwideDhigh() {
		_logger.log(Level.INFO, "Enter");
		return returnWithLogging(false);
	}

	public boolean getCapJrnEmptySensor() {
		_logger.log(Level.INFO, "Enter");
		return returnWithLogging(false);
	}

	public boolean getCapJrnItalic() {
		_logger.log(Level.INFO, "Enter");
		return returnWithLogging(false);
	}

	public boolean getCapJrnNearEndSensor() {
		_logger.log(Level.INFO, "Enter");
		return returnWithLogging(false);
	}

	public int getCapJrnCartridgeSensor() {
		_logger.log(Level.INFO, "Enter");
		return returnWithLogging(0);
	}

	public boolean getCapJrnUnderline() {
		_logger.log(Level.INFO, "Enter");
		return returnWithLogging(false);
	}

	public int getCapJrnColor() {
		_logger.log(Level.INFO, "Enter");
		return returnWithLogging(0);
	}

	/**
	 * Receipt capabilities are fixed answers, except CapRec2Color and CapRecNearEndSensor, which
	 * come from the device object.
	 */
	public boolean getCapRecPresent() {
		_logger.log(Level.INFO, "Enter");
		return returnWithLogging(true);
	}

	/**
	 * Reflects CapRec2Color from the registry, as copied into the device object in open.
	 */
	public boolean getCapRec2Color() {
		_logger.log(Level.INFO, "Enter");
		return returnWithLogging(_fp510ps.getCapRec2Color());
	}

	public boolean getCapRecBarCode() {
		_logger.log(Level.INFO, "Enter");
		return returnWithLogging(true);
	}

	public boolean getCapRecBitmap() {
		_logger.log(Level.INFO, "Enter");
		return returnWithLogging(true);
	}

	public boolean getCapRecBold() {
		_logger.log(Level.INFO, "Enter");
		return returnWithLogging(true);
	}

	public boolean getCapRecDhigh() {
		_logger.log(Level.INFO, "Enter");
		return returnWithLogging(true);
	}

	public boolean getCapRecDwide() {
		_logger.log(Level.INFO, "Enter");
		return returnWithLogging(true);
	}

	public boolean getCapRecDwideDhigh() {
		_logger.log(Level.INFO, "Enter");
		return returnWithLogging(true);
	}

	public boolean getCapRecEmptySensor() {
		_logger.log(Level.INFO, "Enter");
		return returnWithLogging(true);
	}

	public boolean getCapRecItalic() {
		_logger.log(Level.INFO, "Enter");
		return returnWithLogging(false);
	}

	public boolean getCapRecLeft90() {
		_logger.log(Level.INFO, "Enter");
		return returnWithLogging(true);
	}

	public boolean getCapRecNearEndSensor() {
		_logger.log(Level.INFO, "Enter");
		return returnWithLogging(_fp510ps.getCapRecNearEndSensor());
	}

	public boolean getCapRecPageMode() {
		_logger.log(Level.INFO, "Enter");
		return returnWithLogging(false);
	}

	/**
	 * cutPaper relies on this returning true.
	 */
	public boolean getCapRecPapercut() {
		_logger.log(Level.INFO, "Enter");
		return returnWithLogging(true);
	}

	public boolean getCapRecRight90() {
		_logger.log(Level.INFO, "Enter");
		return returnWithLogging(true);
	}

	public boolean getCapRecRotate180() {
		_logger.log(Level.INFO, "Enter");
		return returnWithLogging(true);
	}

	public boolean getCapRecStamp() {
		_logger.log(Level.INFO, "Enter");
		return returnWithLogging(false);
	}

	public boolean getCapRecUnderline() {
		_logger.log(Level.INFO, "Enter");
		return returnWithLogging(true);
	}

	public int getCapRecCartridgeSensor() {
		_logger.log(Level.INFO, "Enter");
		return returnWithLogging(0);
	}

	public int getCapRecColor() {
		_logger.log(Level.INFO, "Enter");
		return returnWithLogging(0);
	}

	public int getCapRecMarkFeed() {
		_logger.log(Level.INFO, "Enter");
		return returnWithLogging(0);
	}

	public boolean getCapSlpPresent() {
		_logger.log(Level.INFO, "Enter");
		return returnWithLogging(false);
	}

	public boolean getCapSlpFullslip() {
		_logger.log(Level.INFO, "Enter");
		return returnWithLogging(false);
	}

	public boolean getCapSlp2Color() {
		_logger.log(Level.INFO, "Enter");
		return returnWithLogging(false);
	}

	public boolean getCapSlpBarCode() {
		_logger.log(Level.INFO, "Enter");
		return returnWithLogging(false);
	}

	public boolean getCapSlpBitmap() {
		_logger.log(Level.INFO, "Enter");
		return returnWithLogging(false);
	}

	public boolean getCapSlpBold() {
		_logger.log(Level.INFO, "Enter");
		return returnWithLogging(false);
	}

	public boolean getCapSlpDhigh() {
		_logger.log(Level.INFO, "Enter");
		return returnWithLogging(false);
	}

	public boolean getCapSlpDwide() {
		_logger.log(Level.INFO, "Enter");
		return returnWithLogging(false);
	}

	public boolean getCapSlpDwideDhigh() {
		_logger.log(Level.INFO, "Enter");
		return returnWithLogging(false);
	}

	public boolean getCapSlpEmptySensor() {
		_logger.log(Level.INFO, "Enter");
		return returnWithLogging(false);
	}

	public boolean getCapSlpItalic() {
		_logger.log(Level.INFO, "Enter");
		return returnWithLogging(false);
	}

	public boolean getCapSlpLeft90() {
		_logger.log(Level.INFO, "Enter");
		return returnWithLogging(false);
	}

	public boolean getCapSlpNearEndSensor() {
		_logger.log(Level.INFO, "Enter");
		return returnWithLogging(false);
	}

	public boolean getCapSlpRight90() {
		_logger.log(Level.INFO, "Enter");
		return returnWithLogging(false);
	}

	public boolean getCapSlpRotate180() {
		_logger.log(Level.INFO, "Enter");
		return returnWithLogging(false);
	}

	public boolean getCapSlpUnderline() {
		_logger.log(Level.INFO, "Enter");
		return returnWithLogging(false);
	}

	public boolean getCapSlpBothSidesPrint() {
		_logger.log(Level.INFO, "Enter");
		return returnWithLogging(false);
	}

	public int getCapSlpCartridgeSensor() {
		_logger.log(Level.INFO, "Enter");
		return returnWithLogging(0);
	}

	public int getCapSlpColor() {
		_logger.log(Level.INFO, "Enter");
		return returnWithLogging(0);
	}

	/**
	 * The output methods read the device object's async mode directly, not through this getter.
	 */
	public boolean getAsyncMode() {
		_logger.log(Level.INFO, "Enter");
		return returnWithLogging(_fp510ps.getAsyncMode());
	}

	public int getCartridgeNotify() {
		_logger.log(Level.INFO, "Enter");
		return returnWithLogging(0);
	}

	public int getCharacterSet() throws JposException {
		_logger.log(Level.INFO, "Enter");
		return returnWithLogging(_fp510ps.getCharacterSet());
	}

	/**
	 * Returns the configured CodePage list held by the device object, the same list
	 * setCharacterSet validates against.
	 */
	public String getCharacterSetList() {
		_logger.log(Level.INFO, "Enter");
		return returnWithLogging(_fp510ps.getCodePage());
	}

	public boolean getCoverOpen() throws JposException {
		_logger.log(Level.INFO, "Enter");
		return returnWithLogging(_fp510ps.getCoverOpen());
	}

	public int getErrorLevel() {
		_logger.log(Level.INFO, "Enter");
		return returnWithLogging(_fp510ps.getErrorLevel());
	}

	public int getErrorStation() throws JposException {
		_logger.log(Level.INFO, "Enter");
		return returnWithLogging(_fp510ps.getErrorStation());
	}

	public String getErrorString() throws JposException {
		_logger.log(Level.INFO, "Enter");
		return returnWithLogging(_fp510ps.getErrorString());
	}

	public String getFontTypefaceList() {
		_logger.log(Level.INFO, "Enter");
		return returnWithLogging("");
	}

	public boolean getFlagWhenIdle() {
		_logger.log(Level.INFO, "Enter");
		return returnWithLogging(_fp510ps.getFlagWhenIdle());
	}

	public boolean getMapCharacterSet() {
		_logger.log(Level.INFO, "Enter");
		return returnWithLogging(_fp510ps.getMapCharacterSet());
	}

	public int getMapMode() {
		_logger.log(Level.INFO, "Enter");
		return returnWithLogging(this.mapMode);
	}

	/**
	 * The device object converts the area into the current map mode units.
	 */
	public String getPageModeArea() {
		_logger.log(Level.INFO, "Enter");
		return returnWithLogging(_fp510ps.getPageModeArea(this.mapMode));
	}

	public int getPageModeDescriptor() {
		_logger.log(Level.INFO, "Enter");
		return returnWithLogging(_fp510ps.getPageModeDescriptor());
	}

	public int getPageModeHorizontalPosition() {
		_logger.log(Level.INFO, "Enter");
		return returnWithLogging(_fp510ps.getPageModeHorizontalPosition());
	}

	public String getPageModePrintArea() {
		_logger.log(Level.INFO, "Enter");
		return returnWithLogging(_fp510ps.getPageModePrintArea(this.mapMode));
	}

	/**
	 * Unlike the other page mode setters, this one is forwarded, with no claim or enable check.
	 */
	public void setPageModePrintArea(String area) throws JposException {
		_logger.log(Level.INFO, "Enter");
		_logger.log(Level.INFO, "area = " + area);
		try {
			_fp510ps.setPageModePrintArea(area, mapMode);
		} catch (JposException e) {
			throw throwExceptionWithLogging(e);
		}
		_logger.log(Level.INFO, "Exit");
	}

	public int getPageModePrintDirection() {
		_logger.log(Level.INFO, "Enter");
		return returnWithLogging(_fp510ps.getPageModePrintDirection());
	}

	public int getPageModeStation() {
		_logger.log(Level.INFO, "Enter");
		return returnWithLogging(_fp510ps.getPageModeStation());
	}

	public int getPageModeVerticalPosition() {
		_logger.log(Level.INFO, "Enter");
		return returnWithLogging(_fp510ps.getPageModeVerticalPosition());
	}

	public int getRotateSpecial() {
		_logger.log(Level.INFO, "Enter");
		return returnWithLogging(_fp510ps.getRotateSpecial());
	}

	/**
	 * Journal properties all report zero, false or empty, as no journal station exists.
	 */
	public int getJrnLineChars() throws JposException {
		_logger.log(Level.INFO, "Enter");
		return returnWithLogging(0);
	}

	public String getJrnLineCharsList() {
		_logger.log(Level.INFO, "Enter");
		return returnWithLogging("");
	}

	public int getJrnLineHeight() {
		_logger.log(Level.INFO, "Enter");
		return returnWithLogging(0);
	}

	public int getJrnLineSpacing() {
		_logger.log(Level.INFO, "Enter");
		return returnWithLogging(0);
	}

	public int getJrnLineWidth() {
		_logger.log(Level.INFO, "Enter");
		return returnWithLogging(0);
	}

	public boolean getJrnLetterQuality() {
		_logger.log(Level.INFO, "Enter");
		return returnWithLogging(false);
	}

	public boolean getJrnEmpty() {
		_logger.log(Level.INFO, "Enter");
		return returnWithLogging(false);
	}

	public boolean getJrnNearEnd() {
		_logger.log(Level.INFO, "Enter");
		return returnWithLogging(false);
	}

	public int getJrnCartridgeState() {
		_logger.log(Level.INFO, "Enter");
		return returnWithLogging(0);
	}

	public int getJrnCurrentCartridge() {
		_logger.log(Level.INFO, "Enter");
		return returnWithLogging(0);
	}

	public int getRecLineChars() {
		_logger.log(Level.INFO, "Enter");
		return returnWithLogging(_fp510ps.getRecLineChars());
	}

	public String getRecLineCharsList() {
		_logger.log(Level.INFO, "Enter");
		return returnWithLogging(_fp510ps.getRecLineCharsList());
	}

	/**
	 * Height, spacing and width are reported in the current map mode units.
	 */
	public int getRecLineHeight() {
		_logger.log(Level.INFO, "Enter");
		return returnWithLogging(_fp510ps.getRecLineHeight(mapMode));
	}

	public int getRecLineSpacing() {
		_logger.log(Level.INFO, "Enter");
		return returnWithLogging(_fp510ps.getRecLineSpacing(mapMode));
	}

	public int getRecLineWidth() {
		_logger.log(Level.INFO, "Enter");
		return returnWithLogging(_fp510ps.getRecLineWidth(mapMode));
	}

	public boolean getRecLetterQuality() {
		_logger.log(Level.INFO, "Enter");
		return returnWithLogging(_fp510ps.getRecLetterQuality());
	}

	public boolean getRecEmpty() {
		_logger.log(Level.INFO, "Enter");
		return returnWithLogging(_fp510ps.getRecEmpty());
	}

	public boolean getRecNearEnd() {
		_logger.log(Level.INFO, "Enter");
		return returnWithLogging(_fp510ps.getRecNearEnd());
	}

	public int getRecSidewaysMaxLines() {
		_logger.log(Level.INFO, "Enter");
		return returnWithLogging(_fp510ps.getRecSidewaysMaxLines());
	}

	public int getRecSidewaysMaxChars() {
		_logger.log(Level.INFO, "Enter");
		return returnWithLogging(_fp510ps.getRecSidewaysMaxChars());
	}

	public int getRecLinesToPaperCut() {
		_logger.log(Level.INFO, "Enter");
		return returnWithLogging(_fp510ps.getRecLinesToPaperCut());
	}

	/**
	 * Lists barcode rotations, while bitmaps list only 0.
	 */
	public String getRecBarCodeRotationList() {
		_logger.log(Level.INFO, "Enter");
		return returnWithLogging("0,R90,L90,180");
	}

	public String getRecBitmapRotationList() {
		_logger.log(Level.INFO, "Enter");
		return returnWithLogging("0");
	}

	public int getRecCartridgeState() {
		_logger.log(Level.INFO, "Enter");
		return returnWithLogging(268435456);
	}

	public int getRecCurrentCartridge() {
		_logger.log(Level.INFO, "Enter");
		return returnWithLogging(0);
	}

	/**
	 * Slip properties all report zero, false or empty, as no slip station exists.
	 */
	public int getSlpLineChars() {
		_logger.log(Level.INFO, "Enter");
		return returnWithLogging(0);
	}

	public String getSlpLineCharsList() {
		_logger.log(Level.INFO, "Enter");
		return returnWithLogging("");
	}

	public int getSlpLineHeight() {
		_logger.log(Level.INFO, "Enter");
		return returnWithLogging(0);
	}

	public int getSlpLineSpacing() {
		_logger.log(Level.INFO, "Enter");
		return returnWithLogging(0);
	}

	public int getSlpLineWidth() {
		_logger.log(Level.INFO, "Enter");
		return returnWithLogging(0);
	}

	public boolean getSlpLetterQuality() {
		_logger.log(Level.INFO, "Enter");
		return returnWithLogging(false);
	}

	public boolean getSlpEmpty() {
		_logger.log(Level.INFO, "Enter");
		return returnWithLogging(false);
	}

	public boolean getSlpNearEnd() {
		_logger.log(Level.INFO, "Enter");
		return returnWithLogging(false);
	}

	public int getSlpSidewaysMaxLines() {
		_logger.log(Level.INFO, "Enter");
		return returnWithLogging(0);
	}

	public int getSlpSidewaysMaxChars() {
		_logger.log(Level.INFO, "Enter");
		return returnWithLogging(0);
	}

	public int getSlpMaxLines() {
		_logger.log(Level.INFO, "Enter");
		return returnWithLogging(0);
	}

	public int getSlpLinesNearEndToEnd() {
		_logger.log(Level.INFO, "Enter");
		return returnWithLogging(0);
	}

	public String getSlpBarCodeRotationList() {
		_logger.log(Level.INFO, "Enter");
		return returnWithLogging("");
	}

	public String getSlpBitmapRotationList() {
		_logger.log(Level.INFO, "Enter");
		return returnWithLogging("");
	}

	public int getSlpPrintSide() {
		_logger.log(Level.INFO, "Enter");
		return returnWithLogging(0);
	}

	public int getSlpCartridgeState() {
		_logger.log(Level.INFO, "Enter");
		return returnWithLogging(0);
	}

	public int getSlpCurrentCartridge() {
		_logger.log(Level.INFO, "Enter");
		return returnWithLogging(0);
	}

	public int getOutputID() {
		_logger.log(Level.INFO, "Enter");
		return returnWithLogging(_fp510ps.getOutputID());
	}

	public boolean getCapCompareFirmwareVersion() {
		_logger.log(Level.INFO, "Enter");
		return returnWithLogging(true);
	}

	/**
	 * Non-zero, so setPowerNotify's JPOS_PR_NONE check passes.
	 */
	public int getCapPowerReporting() {
		_logger.log(Level.INFO, "Enter");
		return returnWithLogging(1);
	}

	public boolean getCapStatisticsReporting() {
		_logger.log(Level.INFO, "Enter");
		return returnWithLogging(false);
	}

	public boolean getCapUpdateFirmware() {
		_logger.log(Level.INFO, "Enter");
		return returnWithLogging(true);
	}

	public boolean getCapUpdateStatistics() {
		_logger.log(Level.INFO, "Enter");
		return returnWithLogging(false);
	}

	// Set Function=============================================================

	public void setAsyncMode(boolean value) throws JposException {
		_logger.log(Level.INFO, "Enter");
		_logger.log(Level.INFO, "value = " + value);

		// Throw exception if device is not claimed
		if (!claimed) {
			JposException ex = new JposException(JPOS_E_NOTCLAIMED, 0,
					"setAsyncMode:Not Claimed.");
			throw throwExceptionWithLogging(ex);
		}

		// Throw exception if device is disabled
		if (!deviceEnabled) {
			JposException ex = new JposException(JPOS_E_DISABLED, 0,
					"setAsyncMode:Disabled.");
			throw throwExceptionWithLogging(ex);
		}

		_fp510ps.setAsyncMode(value);
		_logger.log(Level.INFO, "Exit");
	}

	/**
	 * Refused without any claim or enable check.
	 */
	public void setCartridgeNotify(int value) throws JposException {
		_logger.log(Level.INFO, "Enter");
		_logger.log(Level.INFO, "value = " + value);
		JposException ex = new JposException(JPOS_E_ILLEGAL, 0,
				"setCartridgeNotify:Not Supported.");
		throw throwExceptionWithLogging(ex);
	}

	/**
	 * Accepts only numbers in the configured codePage list; with the default list, 437 and 1252
	 * pass and 1253 fails. Entries are parsed until a match. An entry that is not a plain integer,
	 * such as one with a space after the comma, throws NumberFormatException, which escapes
	 * unwrapped.
	 */
	public void setCharacterSet(int value) throws JposException {

		_logger.log(Level.INFO, "Enter");
		_logger.log(Level.INFO, "value = " + value);

		// Throw exception if device is not claimed
		if (!claimed) {
			JposException ex = new JposException(JPOS_E_NOTCLAIMED, 0,
					"setCharacterSet:Not Claimed.");
			throw throwExceptionWithLogging(ex);
		}

		// Throw exception if device is disabled
		if (!deviceEnabled) {
			JposException ex = new JposException(JPOS_E_DISABLED, 0,
					"setCharacterSet:Disabled.");
			throw throwExceptionWithLogging(ex);
		}

		String[] sCodeList = codePage.split(",");
		boolean fMatch = false;

		for (int idx = 0; idx < sCodeList.length; idx++) {
			int iCodePage = Integer.parseInt(sCodeList[idx]);

			if (value == iCodePage) {
				fMatch = true;
				_fp510ps.setCharacterSet(value);
				break;
			}
		}
		if (!fMatch) {
			JposException ex = new JposException(JPOS_E_ILLEGAL, 0,
					"setCharacterSet:Illegal Parameter.");
			throw throwExceptionWithLogging(ex);
		}
		_logger.log(Level.INFO, "Exit");
	}

	public void setFlagWhenIdle(boolean value) {
		_logger.log(Level.INFO, "Enter");
		_logger.log(Level.INFO, "value = " + value);
		_fp510ps.setFlagWhenIdle(value);
		_logger.log(Level.INFO, "Exit");
	}

	/**
	 * Has no claim check, and the new unit applies to every later size-related call. The success
	 * path returns without logging Exit.
	 */
	public void setMapMode(int value) throws JposException {

		_logger.log(Level.INFO, "Enter");
		_logger.log(Level.INFO, "value = " + value);

		switch (value) {
		case PTR_MM_DOTS:
		case PTR_MM_TWIPS:
		case PTR_MM_ENGLISH:
		case PTR_MM_METRIC:
			this.mapMode = value;
			return;
		default:
			JposException ex = new JposException(JPOS_E_ILLEGAL, 0,
					"setMapMode:Illegal Parameter.");
			throw throwExceptionWithLogging(ex);
		}
	}

	/**
	 * Only the receipt station is accepted and stored in the device object.
	 */
	public void setPageModeStation(int value) throws JposException {

		_logger.log(Level.INFO, "Enter");
		_logger.log(Level.INFO, "value = " + value);

		switch (value) {
		case PTR_S_RECEIPT:
			_fp510ps.setPageModeStation(value);
			return;
		default:
			JposException ex = new JposException(JPOS_E_ILLEGAL, 0,
					"setPageModeStation:Illegal Parameter.");
			throw throwExceptionWithLogging(ex);
		}
	}

	/**
	 * Validation is left to the device object; its JposException is logged and rethrown.
	 */
	public void setRotateSpecial(int value) throws JposException {
		_logger.log(Level.INFO, "Enter");
		_logger.log(Level.INFO, "value = " + value);
		try{
            this._fp510ps.setRotateSpecial(value);
		}catch (JposException ex){
            throw throwExceptionWithLogging(ex);
        }
		_logger.log(Level.INFO, "Exit");
	}

	/**
	 * Journal setters refuse with JPOS_E_ILLEGAL.
	 */
	public void setJrnLineChars(int value) throws JposException {
		_logger.log(Level.INFO, "Enter");
		_logger.log(Level.INFO, "value = " + value);
		JposException ex = new JposException(JPOS_E_ILLEGAL, 0,
				"setJrnLineChars:Not Supported");
		throw throwExceptionWithLogging(ex);
	}

	public void setJrnLineHeight(int value) throws JposException {
		_logger.log(Level.INFO, "Enter");
		_logger.log(Level.INFO, "value = " + value);

		JposException ex = new JposException(JPOS_E_ILLEGAL, 0,
				"setJrnLineHeight:Not Supported");
		throw throwExceptionWithLogging(ex);
	}

	public void setJrnLineSpacing(int value) throws JposException {
		_logger.log(Level.INFO, "Enter");
		_logger.log(Level.INFO, "value = " + value);

		JposException ex = new JposException(JPOS_E_ILLEGAL, 0,
				"setJrnLineSpacing:Not Supported");
		throw throwExceptionWithLogging(ex);
	}

	/**
	 * Unlike the other journal setters, this one checks claim and enable before refusing.
	 */
	public void setJrnLetterQuality(boolean value) throws JposException {

		_logger.log(Level.INFO, "Enter");
		_logger.log(Level.INFO, "value = " + value);

		// Throw exception if device is not claimed
		if (!claimed) {
			JposException ex = new JposException(JPOS_E_NOTCLAIMED, 0,
					"setJrnLetterQuality:Not Claimed.");
			throw throwExceptionWithLogging(ex);
		}

		// Throw exception if device is disabled
		if (!deviceEnabled) {
			JposException ex = new JposException(JPOS_E_DISABLED, 0,
					"setJrnLetterQuality:Disabled.");
			throw throwExceptionWithLogging(ex);
		}

		JposException ex = new JposException(JPOS_E_ILLEGAL, 0,
				"setJrnLetterQuality:Not Supported");
		throw throwExceptionWithLogging(ex);
	}

	public void setJrnCurrentCartridge(int value) throws JposException {
		_logger.log(Level.INFO, "Enter");
		_logger.log(Level.INFO, "value = " + value);

		// Throw exception if device is not claimed
		if (!claimed) {
			JposException ex = new JposException(JPOS_E_NOTCLAIMED, 0,
					"setJrnCurrentCartridge:Not Claimed.");
			throw throwExceptionWithLogging(ex);
		}

		// Throw exception if device is disabled
		if (!deviceEnabled) {
			JposException ex = new JposException(JPOS_E_DISABLED, 0,
					"setJrnCurrentCartridge:Disabled.");
			throw throwExceptionWithLogging(ex);
		}

		JposException ex = new JposException(JPOS_E_ILLEGAL, 0,
				"setJrnCurrentCartridge:Not Supported");
		throw throwExceptionWithLogging(ex);
	}

	/**
	 * No claim or enable check here; the device object validates the value.
	 */
	public void setRecLineChars(int value) throws JposException {
		_logger.log(Level.INFO, "Enter");
		_logger.log(Level.INFO, "value = " + value);
		try {
			_fp510ps.setRecLineChars(value);
		} catch (JposException e) {
			throw throwExceptionWithLogging(e);
		}
		_logger.log(Level.INFO, "Exit");
	}

	/**
	 * Forwards a line chars list to the device object with Enter and Exit logging.
	 */
	private void setRecLineCharsList(String value) {
		_logger.log(Level.INFO, "Enter");
		_logger.log(Level.INFO, "value = " + value);
		_fp510ps.setRecLineCharsList(value);
		_logger.log(Level.INFO, "Exit");
	}

	/**
	 * Forwards the value to the device object without the current mapMode.
	 */
	public void setRecLineHeight(int value) throws JposException {
		_logger.log(Level.INFO, "Enter");
		_logger.log(Level.INFO, "value = " + value);
		try {
			_fp510ps.setRecLineHeight(value);
		} catch (JposException e) {
			throw throwExceptionWithLogging(e);
		}
		_logger.log(Level.INFO, "Exit");

	}

	/**
	 * Forwards the value to the device object together with the current mapMode.
	 */
	public void setRecLineSpacing(int value) throws JposException {
		_logger.log(Level.INFO, "Enter");
		_logger.log(Level.INFO, "value = " + value);
		try {
			_fp510ps.setRecLineSpacing(value, mapMode);
		} catch (JposException e) {
			throw throwExceptionWithLogging(e);
		}
		_logger.log(Level.INFO, "Exit");

	}

	/**
	 * No claim or enable check here; the flag goes straight to the device object.
	 */
	public void setRecLetterQuality(boolean value) throws JposException {
		_logger.log(Level.INFO, "Enter");
		_logger.log(Level.INFO, "value = " + value);
		_fp510ps.setRecLetterQuality(value);
		_logger.log(Level.INFO, "Exit");
	}

	public void setRecCurrentCartridge(int value) throws JposException {
		_logger.log(Level.INFO, "Enter");
		_logger.log(Level.INFO, "value = " + value);
		JposException ex = new JposException(JPOS_E_ILLEGAL, 0,
				"setRecCurrentCartridge:Not Supported");
		throw throwExceptionWithLogging(ex);
	}

	/**
	 * Slip setters refuse with JPOS_E_ILLEGAL without any claim or enable check.
	 */
	public void setSlpLineChars(int value) throws JposException {

		_logger.log(Level.INFO, "Enter");
		_logger.log(Level.INFO, "value = " + value);

		JposException ex = new JposException(JPOS_E_ILLEGAL, 0,
				"setSlpLineChars:Not Supported");
		throw throwExceptionWithLogging(ex);
	}

	public void setSlpLineHeight(int value) throws JposException {

		_logger.log(Level.INFO, "Enter");
		_logger.log(Level.INFO, "value = " + value);

		JposException ex = new JposException(JPOS_E_ILLEGAL, 0,
				"setSlpLineHeight:Not Supported");
		throw throwExceptionWithLogging(ex);
	}

	public void setSlpLineSpacing(int value) throws JposException {

		_logger.log(Level.INFO, "Enter");
		_logger.log(Level.INFO, "value = " + value);

		JposException ex = new JposException(JPOS_E_ILLEGAL, 0,
				"setSlpLineSpacing:Not Supported");
		throw throwExceptionWithLogging(ex);
	}

	public void setSlpLetterQuality(boolean value) throws JposException {

		_logger.log(Level.INFO, "Enter");
		_logger.log(Level.INFO, "value = " + value);

		JposException ex = new JposException(JPOS_E_ILLEGAL, 0,
				"setSlpLetterQuality:Not Supported");
		throw throwExceptionWithLogging(ex);
	}

	public void setSlpCurrentCartridge(int value) throws JposException {

		_logger.log(Level.INFO, "Enter");
		_logger.log(Level.INFO, "value = " + value);

		JposException ex = new JposException(JPOS_E_ILLEGAL, 0,
				"setSlpCurrentCartridge:Not Supported");
		throw throwExceptionWithLogging(ex);

	}

	/**
	 * Page mode position and direction setters refuse without any checks; open sets their starting
	 * values directly on the device object.
	 */
	public void setPageModeHorizontalPosition(int position)
			throws JposException {

		_logger.log(Level.INFO, "Enter");
		_logger.log(Level.INFO, "position = " + position);

		JposException ex = new JposException(JPOS_E_ILLEGAL, 0,
				"setPageModeHorizontalPosition:Not Supported");
		throw throwExceptionWithLogging(ex);
	}

	public void setPageModeVerticalPosition(int position) throws JposException {

		_logger.log(Level.INFO, "Enter");
		_logger.log(Level.INFO, "position = " + position);

		JposException ex = new JposException(JPOS_E_ILLEGAL, 0,
				"setPageModeVerticalPosition:Not Supported");
		throw throwExceptionWithLogging(ex);
	}

	public void setPageModePrintDirection(int direction) throws JposException {

		_logger.log(Level.INFO, "Enter");
		_logger.log(Level.INFO, "direction = " + direction);

		JposException ex = new JposException(JPOS_E_ILLEGAL, 0,
				"setPageModePrintDirection:Not Supported");
		throw throwExceptionWithLogging(ex);
	}

	/**
	 * No claim check; open has already set mapping on, and this changes it directly in the device
	 * object.
	 */
	public void setMapCharacterSet(boolean mapCharacterSet) {

		_logger.log(Level.INFO, "Enter");
		_logger.log(Level.INFO, "mapCharacterSet = " + mapCharacterSet);

		_fp510ps.setMapCharacterSet(mapCharacterSet);
		_logger.log(Level.INFO, "Exit");
		return;
	}

	/**
	 * These four capability getters return fixed answers without logging.
	 */
	public boolean getCapConcurrentPageMode() throws JposException {
		return false;
	}

	public boolean getCapSlpPageMode() throws JposException {
		return false;
	}

	public int getCapRecRuledLine() throws JposException {
		return 0;
	}

	public int getCapSlpRuledLine() throws JposException {
		return 0;
	}

	/**
	 * Replaces the entry. open overwrites it with its own registry lookup, and setDeviceEnabled
	 * reads its logical name when enabling.
	 */
	public void setJposEntry(JposEntry entry) {
		_jposEntry = entry;
	}

	/**
	 * Empty body, so nothing is released here.
	 */
	public void deleteInstance() {
	}

	/**
	 * Logs the value at INFO and returns it. The catch still returns the value when logging fails,
	 * for example on a null logger.
	 */
	private boolean returnWithLogging(boolean value) {
		try {
			_logger.log(Level.INFO, "Property Value = " + value);
			return value;
		} catch (Exception e) {
			return value;
		}
	}

	/**
	 * String form of the same helper: it logs at INFO and returns the value even if logging fails.
	 */
	private String returnWithLogging(String value) {
		try {
			_logger.log(Level.INFO, "Property Value = " + value);
			return value;
		} catch (Exception e) {
			return value;
		}
	}

	/**
	 * int form of the same helper: it logs at INFO and returns the value even if logging fails.
	 */
	private int returnWithLogging(int value) {
		try {
			_logger.log(Level.INFO, "Property Value = " + value);
			return value;
		} catch (Exception e) {
			return value;
		}
	}

	/**
	 * Logs the code, extended code and message at WARNING, then returns the exception instead of
	 * throwing it. Call sites therefore write throw throwExceptionWithLogging(ex), so the compiler
	 * sees that path end. Logging failures are swallowed so the original exception is passed back
	 * unchanged.
	 */
	private JposException throwExceptionWithLogging(JposException ex) {
		StringBuffer strBuf = new StringBuffer("");
		try {
			strBuf.append("\n");
			strBuf.append(" ErrorCode = ");
			strBuf.append(ex.getErrorCode());
			strBuf.append("\n");
			strBuf.append(" ErrorCodeExtended = ");
			strBuf.append(ex.getErrorCodeExtended());
			strBuf.append("\n");
			strBuf.append(" Message = ");
			strBuf.append(ex.getMessage());

			_logger.log(Level.WARNING, strBuf.toString());

		} catch (Exception e) {

		}

		return ex;
	}

	/**
	 * Same as the JposException form, but logs only the message of a general exception.
	 */
	private Exception throwExceptionWithLogging(Exception ex) {
		StringBuffer strBuf = new StringBuffer("");
		try {
			strBuf.append("Message = ");
			strBuf.append(ex.getMessage());

			_logger.log(Level.WARNING, strBuf.toString());

		} catch (Exception e) {

		}

		return ex;
	}
}
