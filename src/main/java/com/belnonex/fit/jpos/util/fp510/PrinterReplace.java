/*
 * Checks whether the printer attached over a serial port or USB still has the serial number stored
 * in its jpos.xml entry, and when it does not, resets the printer, sends a block of setting
 * commands and writes the new serial number back into jpos.xml. doReplace drives the device
 * exchange through CommDevice. makePrinterSettingData turns the properties loaded by read_xmlData
 * into a hex command string and then into bytes. The jpos.xml rewrite must run as fileread,
 * MakeXmlWriteData, filewrite, because those methods pass the file through the shared Idata, Odata
 * and length fields. Three acquire/release pairs keep busy flags in static arrays indexed by the
 * entry's ID, so every instance with the same ID sees the same flags.
 */
package com.belnonex.fit.jpos.util.fp510;

import com.belnonex.fit.jpos.services.fp510.FP510POSPrinter;

import java.io.BufferedInputStream;
import java.io.BufferedOutputStream;
import java.io.File;
import java.io.FileInputStream;
import java.io.FileOutputStream;
import java.util.logging.Level;
import java.util.logging.Logger;

import jpos.JposConst;
import jpos.JposException;
import jpos.POSPrinterConst;
import jpos.config.JposEntry;
import jpos.config.JposEntryRegistry;
import jpos.loader.JposServiceLoader;
import jpos.loader.JposServiceManager;
import jpos.services.EventCallbacks;

/**
 * Implementing the constant interfaces lets names such as JPOS_E_FAILURE, G_DEVICE_SERIAL,
 * G_DEVICE_USB, G_RESET_WAITTIME and G_RECEIVE_MAX be used unqualified.
 */
public class PrinterReplace implements JposConst, POSPrinterConst, IPrinterConst, IFP510Const{
	private FP510POSPrinter _fp510ps = null;
	/**
	 * All six static arrays have 255 slots indexed by the entry's ID, so an ID must lie in 0..254.
	 * Every instance in the JVM shares them.
	 */
	private static Object [] mutexDET = new Object[255];			// per-ID mutex for detection
	private static Object [] mutexReplace = new Object[255];		// per-ID mutex for replacement
	private static boolean [] fMutexDET = new boolean[255];			// detection mutex held flags
	private static boolean [] fMutexReplace = new boolean[255];		// replacement mutex held flags
	private static Object [] mutexPrinterDET = new Object[255];		// per-ID mutex for printer detection
	private static boolean [] fMutexPrinterDET = new boolean[255];	// printer detection mutex held flags
    /**
     * Both constructors overwrite this from the entry's "ID" property, so the default 1 is
     * replaced before any mutex method runs.
     */
    private int iD = 1;
    private Logger _logger = null;
    private JposEntry _jposEntry = null;
	/**
	 * doReplace fetches this anew on each call by ID and device kind. Once fetched, it is closed
	 * on each normal exit from doReplace.
	 */
	private CommDevice _commdevice;
	/**
	 * Built from the entry. Its bPR1000, bPR510II and bPR2x00 flags decide which properties
	 * read_xmlData loads, which command branch makePrinterSettingData builds, and the extra waits
	 * in doReplace.
	 */
	private LogicalDevice logicalDevice = null;

    // Printer settings
    private int defaultRecLineChars = 48;
    /**
     * These defaults stay in force for any property read_xmlData fails to load. The strings are
     * short codes compared literally in makePrinterSettingData, for example batchPrint "E" or "D",
     * so any other value adds no command for that setting.
     */
    private String defaultRecLineCharsList = "48,57,72";
    private boolean isCapRec2Color = false;
    private int powerOnNotify = 0;
    private int printLevel = 100;
    private boolean isBlackMarkEnabled = false;
    private int blackLevel = 100;
    private int printSpeed = 9;
    private String powerSave = "S";
    private String cuterMode = "F";
    private String bMFeedCut = "E";
    private String batchPrint = "D";
    private String processID = "S";
    private String pNESense = "E";
    private String serialNo = "N";
    private int errorRecoveryMode = 1;
    /**
     * doReplace sets this from its argument before building the settings, so
     * makePrinterSettingData can pick the serial or the USB form of the batch-print command.
     */
    private int _kindOfDevice = G_DEVICE_SERIAL;
    
    // Printer settings (FP1000)
    private String cutAtCoverClose = "E";
    private String pNELength = "S";
    private String errAlert = "N";
    private String buzzerInterval = "2";
    private String buzzerRepetition = "3";
    private String funcLanguageSpec = "D";
    private String languageSpec = "0";

    // Printer settings (FP510II)
    private String autoLogoPrint = "D";
    /**
     * makePrinterSettingData compares this text with "11.5", "4.5" and "1.5"; any other text sends
     * no offset command.
     */
    private String tofatAutoLogo = "11.5";

    // Printer settings (FP-2x00)
    private String v180DpiMode = "Disable";
    private String koreanFont = "Mincho";
    /**
     * makePrinterSettingData tests only for "D" and "E", so the default "Disable" sends no
     * buzzer-after-cut command unless the entry supplies one of those.
     */
    private String buzzerAfterCut = "Disable";

    // jpos.xml input, output and work buffers
    int [] Idata;
    int [] Odata;
    int [] Wdata;
    int Idlen;
    int Odlen;
    int Wdlen;

 	/**
 	 * Keeps the caller's service object and logger. The ID property must be an Integer in 0..254
 	 * because it indexes the static mutex arrays.
 	 */
 	public PrinterReplace(FP510POSPrinter fp510ps, JposEntry jposEntry, Logger logger){
 		this.logicalDevice = new LogicalDevice(jposEntry);
 		// A missing or non-Integer ID property throws here, before the mutex objects are created.
 		iD =(Integer)jposEntry.getPropertyValue("ID");
		// create the mutex objects for this ID once
		if (mutexDET[iD] == null){
			mutexDET[iD] = new Object();
		}
		if (mutexReplace[iD] == null){
			mutexReplace[iD] = new Object();
		}
		if (mutexPrinterDET[iD] == null){
			mutexPrinterDET[iD] = new Object();
		}

		_fp510ps = fp510ps;
		_jposEntry = jposEntry;
		_logger = logger;
	}

 	/**
 	 * Variant without a logger: it builds its own FP510POSPrinter from the callbacks and the
 	 * LogicalDevice. Because _logger stays null, every logging branch in doReplace is skipped.
 	 */
 	public PrinterReplace(EventCallbacks cb, JposEntry jposEntry){
		logicalDevice =  new LogicalDevice(jposEntry);
		iD =(Integer)jposEntry.getPropertyValue("ID");
		// create the mutex objects for this ID once
		if (mutexDET[iD] == null){
			mutexDET[iD] = new Object();
		}
		if (mutexReplace[iD] == null){
			mutexReplace[iD] = new Object();
		}
		if (mutexPrinterDET[iD] == null){
			mutexPrinterDET[iD] = new Object();
		}

		_fp510ps = new FP510POSPrinter(cb, logicalDevice);
		_jposEntry = jposEntry;
	}

	/**
	 * Detects a replaced printer by its serial number, sends the printer setting data
	 * and updates the serial number in jpos.xml.
	 */
	public void doReplace(String portName, int baudRate, int dataBit, int stopBit, int parity, int flow ,int timeout, String vendorID, String productID, String serialNumber, int kindOfDevice, int sendTimeout, int resetTimeout, int iD) throws JposException{
		// Each readData call in the reply loops puts one byte into statusData. The full 1024 bytes
		// are requested only when draining input on Windows.
		byte [] statusData = new byte[1024];			// received data
		// Both arrays are reset commands. The plain one is followed by a DSR or USB-port off/on
		// wait. ResetSendData3 is used only on USB and expects a three-byte reply before the code
		// moves on.
		byte [] ResetSendData = {0x1b, 0x3d, 0x02, 0x52, 0x45, 0x53, 0x45, 0x54, 0x1b, 0x3d ,0x03};
		byte [] ResetSendData3 = {0x1b, 0x3d, 0x02, 0x52, 0x45, 0x53, 0x45, 0x54, 0x33, 0x1b, 0x3d , 0x03};
		// The reply to this command carries the unit's serial number, which the loop below parses
		// one byte at a time.
		byte [] ReadvariSendData = {0x1d, 0x65, 0x52, 0x45, 0x41, 0x44, 0x56, 0x41, 0x52, 0x49};
		byte [] StatusReqSendData = {0x10, 0x04, 0x01};

		int readvariState = 0;							// READVARI response parse state
		// Holds the two prefix bytes, the serial characters and the CR, in indices 0..15. A serial
		// of up to 13 characters fits. A longer one pushes the index past the array, and the outer
		// catch turns that into JPOS_E_FAILURE.
		byte [] readvariLog = new byte[16];				// READVARI response log
		String slogicalnm;
		byte [] bbuf = new byte[1];
		int dataCnt = 0;
		String strReadvariNo = "";						// serial number read by READVARI
 		int resetState = 0;								// USB reset response parse state
  		// Collects the three reply bytes of the USB reset only for the log line; the success test
  		// uses resetState.
  		byte [] bufLog = new byte[3];					// USB reset response log

		// At 512 bytes, the generated hex string may be at most 1024 characters. settingDataSize
		// tells writeData how many bytes are real.
		byte [] bySettingData = new byte[512];			// printer setting data
		int settingDataSize = 0;						// printer setting data size

		slogicalnm = _jposEntry.getLogicalName();
		// A logical name containing "FP32L" ends the call at once: no port is opened and jpos.xml
		// is not touched.
		if(slogicalnm.indexOf("FP32L") != -1) {
			if (_logger != null){
				_logger.log(Level.INFO,"Don't replace setting. because this printer is FP-32L.");
			}
			return;
		}

		// Must be stored before makePrinterSettingData runs, because that method picks the
		// batch-print command by this field.
		_kindOfDevice = kindOfDevice;
		
		if (kindOfDevice == G_DEVICE_SERIAL){
			// An already open port is reused, and in that case only the power check below is
			// repeated.
			_commdevice = CommDevice.getInstance( iD, kindOfDevice);
			_commdevice.setLogger(_logger);
			
			if(_commdevice.isPortOpen() == false){
				try{
					// A JposException from openPort passes through unchanged; any other failure,
					// such as a bad parameter, is reported as JPOS_E_FAILURE.
					_commdevice.openPort(portName, baudRate, dataBit, stopBit, parity, flow, timeout);
				}catch(JposException e){
					throw e;
				}catch(Exception e){
					if(_logger != null){
						_logger.log(Level.WARNING, "Exception:JPOS_E_FAILURE");
					}
					throw new JposException(JPOS_E_FAILURE, "PrinterReplace:Timeout or Illegal Parameter setting.");
				}
				
				// DSR OFF: printer not powered
				if (_commdevice.getPower_ON() == false){
					if (_commdevice.isPortOpen()){_commdevice.closePort();}
					throw new JposException(JPOS_E_NOHARDWARE, "PrinterReplace:Can't open port (DSR OFF).");
				}
				
			}else{
				if (_commdevice.getPower_ON() == false){
					throw new JposException(JPOS_E_NOHARDWARE, "PrinterReplace:Can't open port (DSR OFF).");
				}
			}
			// Outside Windows the printer is first reset, and the code waits for the power line to
			// drop and then return. On Windows no reset is sent here; any waiting input is read
			// away instead.
			if(OSType.isWindows == false){
				try {
					if (_logger != null){
						_logger.log(Level.INFO,"Data sent.");
						_logger.log(Level.INFO,Converter.convertBinaryToString(ResetSendData));
					}
					_commdevice.writeData(ResetSendData, ResetSendData.length);
					// wait for DSR OFF
					java.util.Date _currentTime = new java.util.Date();
					long start = _currentTime.getTime();
					while (_commdevice.getPower_ON()){
						_currentTime = new java.util.Date();
						long end = _currentTime.getTime();
						if (end - start > G_RESET_WAITTIME){
							if (_logger != null){
								_logger.log(Level.WARNING, "Exception:JPOS_E_TIMEOUT");
							}
							throw new JposException(JPOS_E_TIMEOUT, "PrinterReplace:Initial Data couldn't send.");
						}
						Thread.sleep(1);
					}
					if (_logger != null){
						_logger.log(Level.INFO,"DSR OFF:Detect");
					}
					// wait for DSR ON
					_currentTime = new java.util.Date();
					start = _currentTime.getTime();
					while (!_commdevice.getPower_ON()){
						_currentTime = new java.util.Date();
						long end = _currentTime.getTime();
						if (end - start > G_RESET_WAITTIME){
							if (_logger != null){
								_logger.log(Level.WARNING, "Exception:JPOS_E_TIMEOUT");
							}
							throw new  JposException(JPOS_E_TIMEOUT, "PrinterReplace:Initial Data couldn't send.");
						}
						Thread.sleep(1);
					}
					if (_logger != null){
						_logger.log(Level.INFO,"DSR ON:Detect");
					}
					
				} catch (JposException e){
					_commdevice.closePort();
					throw e;
				} catch (Exception e) {
					_commdevice.closePort();
					if (_logger != null){
						_logger.log(Level.WARNING, "Exception:JPOS_E_FAILURE");
					}
					throw new JposException(JPOS_E_FAILURE, "PrinterReplace:Initial Data couldn't send.");
				}
			}else{
				// discard pending input
				try{_commdevice.readData(statusData, 0, 1024);} catch (Exception e){}
			}

			// Read the serial number with READVARI; after 10 timeouts the printer is reset
			boolean bRetry = true;
			int nRetryCnt = 0;
			try{
				do{
					if (_logger != null){
						_logger.log(Level.INFO,"READVARI command Send.");
						_logger.log(Level.INFO,Converter.convertBinaryToString(ReadvariSendData));
					}

					// The parse state and the collected serial restart on every send, so bytes
					// from an earlier partial reply are not kept.
					readvariState = 0;
					strReadvariNo = "";
					_commdevice.writeData(ReadvariSendData, ReadvariSendData.length);

					java.util.Date _currentTime = new java.util.Date();
					long start = _currentTime.getTime();

					// Each pass reads at most one byte. If the receive or the read throws, the
					// result is JPOS_E_FAILURE with no retry.
					while(true){
						try{
		    				_commdevice.receiveData(G_RECEIVE_MAX);
		    				dataCnt = _commdevice.readData(statusData, 1);
						} catch(Exception e){
							if (_logger != null){
								_logger.log(Level.WARNING, "Exception:JPOS_E_FAILURE");
							}
							throw new JposException(JPOS_E_FAILURE, "PrinterReplace:READVARI command couldn't send.");
						}

						// A dataCnt other than 1 means no byte arrived on this pass; the time
						// check below still runs.
						if(dataCnt == 1){
							// The reply must begin with '7' then 'a'. In states 0 and 1 any other
							// byte is skipped without resetting the state. From the third byte up
							// to the CR, every byte becomes part of the serial: for 7 a 1 2 3 CR,
							// strReadvariNo ends as "123".
							if(statusData[0] == 0x37 && readvariState == 0){ // "7"
								readvariLog[readvariState] = statusData[0];
								readvariState++;
							}else if(statusData[0] == 0x61 && readvariState == 1){ // "a"
								readvariLog[readvariState] = statusData[0];
								readvariState++;
							}else if(readvariState >= 2){
								if(statusData[0] == 0x0d){ // CR ends the serial number
									readvariLog[readvariState] = statusData[0];
									if(_logger != null){
										_logger.log(Level.INFO,"Data Received(READVARI Success).");
										_logger.log(Level.INFO,Converter.convertBinaryToString(readvariLog));
									}
									bRetry = false;
									break;
								}
								readvariLog[readvariState] = statusData[0];
								readvariState++;
								// Each byte becomes a one-character String through the platform's
								// default charset before it is appended.
								bbuf[0] = statusData[0];
								String s =new String(bbuf);
								strReadvariNo=strReadvariNo + s;
							}
						}
						// The 5000 ms window is measured from the send, not from the last byte. A
						// reply still arriving when the window ends is dropped, and READVARI is
						// sent again.
						_currentTime = new java.util.Date();
						long end = _currentTime.getTime();
						if (end - start <= 5000){
							Thread.sleep(1);
							continue;
						}
						// Timed-out attempts 1 to 9 resend the command. On the 10th the printer is
						// reset instead and, after the DSR cycle and a 2 s pause, the loop ends as
						// though READVARI had succeeded. strReadvariNo then holds whatever that
						// last attempt gathered, and the comparison below decides from it.
						if (++nRetryCnt < 10){
							bRetry = true;
							break;
						}
						if (nRetryCnt == 10){
							if (_logger != null){
								_logger.log(Level.INFO,"Reset Data Send.");
								_logger.log(Level.INFO,Converter.convertBinaryToString(ResetSendData));
							}
							// Same reset command and DSR waits as at start-up, but here they are
							// followed by a 2000 ms pause before leaving the loop.
							_commdevice.writeData(ResetSendData, ResetSendData.length);
							// wait for DSR OFF
							_currentTime = new java.util.Date();
							start = _currentTime.getTime();
							while (_commdevice.getPower_ON()){
								_currentTime = new java.util.Date();
								end = _currentTime.getTime();
								if (end - start > G_RESET_WAITTIME){
									if (_logger != null){
										_logger.log(Level.WARNING, "Exception:JPOS_E_TIMEOUT");
									}
									throw new JposException(JPOS_E_TIMEOUT, "PrinterReplace:Initial Data couldn't send.");
								}
								Thread.sleep(1);
							}
							if (_logger != null){
								_logger.log(Level.INFO,"DSR OFF:Detect");
							}
							// wait for DSR ON
							_currentTime = new java.util.Date();
							start = _currentTime.getTime();
							while (!_commdevice.getPower_ON()){
								_currentTime = new java.util.Date();
								end = _currentTime.getTime();
								if (end - start > G_RESET_WAITTIME){
									if (_logger != null){
										_logger.log(Level.WARNING, "Exception:JPOS_E_TIMEOUT");
									}
									throw new  JposException(JPOS_E_TIMEOUT, "PrinterReplace:Initial Data couldn't send.");
								}
								Thread.sleep(1);
							}
							if (_logger != null){
								_logger.log(Level.INFO,"DSR ON:Detect");
							}
							Thread.sleep(2000);
							if (_logger != null){
								_logger.log(Level.INFO,"Reset Success.");
							}
							bRetry = false;
							break;
						}
						if (_logger != null){
							_logger.log(Level.WARNING, "Exception:JPOS_E_FAILURE");
						}
						throw new JposException(JPOS_E_FAILURE, "PrinterReplace:READVARI command couldn't send.");
					}
					// Reached after a CR ends the reply or after the reset on the 10th timeout;
					// both leave bRetry false.
					if(!bRetry){
						if (_logger != null){
							_logger.log(Level.INFO,"READVARI Success.");
						}
						break;
					}
				}while(bRetry);

			} catch (JposException e){
				_commdevice.closePort();
				throw e;
			} catch(Exception e){
				_commdevice.closePort();
				if (_logger != null){
					_logger.log(Level.WARNING, "Exception:JPOS_E_FAILURE");
				}
				throw new JposException(JPOS_E_FAILURE, "PrinterReplace:READVARI command couldn't send.");
			}
			// The comparison is exact and case-sensitive. On a match nothing is sent and jpos.xml
			// is left unchanged.
			if(serialNumber.equals(strReadvariNo)){
				_commdevice.closePort();
			}else{
				// Serial number differs: wait for ready status, reset, send settings and update jpos.xml
				bRetry = true;
				nRetryCnt = 0;
				java.util.Date _currentTime;
				long start;
				try{
					// statusLoop sends the status request up to three times, allowing 5 s for
					// each, until one byte passes the ready test. The third timeout throws
					// JPOS_E_FAILURE.
					statusLoop:
					while(true){
						if (_logger != null){
							_logger.log(Level.INFO,"Realtime Status Request command Send.");
							_logger.log(Level.INFO,Converter.convertBinaryToString(StatusReqSendData));
						}
						_commdevice.writeData(StatusReqSendData, StatusReqSendData.length);
						_currentTime = new java.util.Date();
						start = _currentTime.getTime();
						while(true){
							try{
								_commdevice.receiveData(G_RECEIVE_MAX);
								dataCnt = _commdevice.readData(statusData, 1);
							} catch(Exception e){
								if (_logger != null){
									_logger.log(Level.WARNING, "Exception:JPOS_E_FAILURE");
								}
								throw new JposException(JPOS_E_FAILURE, "PrinterReplace:Realtime Status Request command couldn't send.");
							}
							// The mask 0x8b keeps bits 7, 3, 1 and 0. A byte is accepted only when
							// bit 1 is set and the other three are clear. So 0x12 or 0x16 gives
							// 0x02 and passes, while 0x1A gives 0x0A and keeps the loop waiting.
							if(dataCnt == 1 && (statusData[0] & 0x8b) == 0x02){
								bRetry = false;
							}else{
								_currentTime = new java.util.Date();
								long end = _currentTime.getTime();
								if (end - start <= 5000){
									Thread.sleep(1);
									continue;
								}
								// A failing byte does not restart the 5 s window; the count rises
								// only when the window is spent. The plain break below then
								// returns to statusLoop to resend.
								if (++nRetryCnt >= 3){
									if (_logger != null){
										_logger.log(Level.WARNING, "Exception:JPOS_E_FAILURE");
									}
									throw new JposException(JPOS_E_FAILURE, "PrinterReplace:Realtime Status Request time out.");
								}
								bRetry = true;
							}
							// break statusLoop leaves both loops at once. The plain break after it
							// only ends this attempt.
							if(!bRetry){
								if (_logger != null){
									_logger.log(Level.INFO,"Realtime Status Request Success.");
								}
								break statusLoop;
							}
							break;
						}
					}
				} catch (JposException e){
					_commdevice.closePort();
					throw e;
				} catch(Exception e){
					_commdevice.closePort();
					if (_logger != null){
						_logger.log(Level.WARNING, "Exception:JPOS_E_FAILURE");
					}
					throw new JposException(JPOS_E_FAILURE, "PrinterReplace:Realtime Status Request command couldn't send.");
				}

				// Once the printer reports ready it is reset, and the DSR off/on cycle is awaited
				// before the settings go out.
				try {
					if (_logger != null){
						_logger.log(Level.INFO,"Data sent.");
						_logger.log(Level.INFO,Converter.convertBinaryToString(ResetSendData));
					}
					_commdevice.writeData(ResetSendData, ResetSendData.length);
					// wait for DSR OFF
					_currentTime = new java.util.Date();
					start = _currentTime.getTime();
					while (_commdevice.getPower_ON()){
						_currentTime = new java.util.Date();
						long end = _currentTime.getTime();
						if (end - start > G_RESET_WAITTIME){
							if (_logger != null){
								_logger.log(Level.WARNING, "Exception:JPOS_E_TIMEOUT");
							}
							throw new JposException(JPOS_E_TIMEOUT, "PrinterReplace:Initial Data couldn't send.");
						}
						Thread.sleep(1);
					}
					if (_logger != null){
						_logger.log(Level.INFO,"DSR OFF:Detect");
					}
					// wait for DSR ON
					_currentTime = new java.util.Date();
					start = _currentTime.getTime();
					while (!_commdevice.getPower_ON()){
						_currentTime = new java.util.Date();
						long end = _currentTime.getTime();
						if (end - start > G_RESET_WAITTIME){
							if (_logger != null){
								_logger.log(Level.WARNING, "Exception:JPOS_E_TIMEOUT");
							}
							throw new JposException(JPOS_E_TIMEOUT, "PrinterReplace:Initial Data couldn't send.");
						}
						Thread.sleep(1);
					}
					if (_logger != null){
						_logger.log(Level.INFO,"DSR ON:Detect");
					}
				} catch (JposException e){
					_commdevice.closePort();
					throw e;
				} catch (Exception e) {
					_commdevice.closePort();
					if (_logger != null){
						_logger.log(Level.WARNING, "Exception:JPOS_E_FAILURE");
					}
					throw new JposException(JPOS_E_FAILURE, "PrinterReplace:Initial Data couldn't send.");
				}

    				try{
						// makePrinterSettingData reloads the printer's properties from the JPOS
						// registry on each call, so the bytes follow the entry as it is now.
						settingDataSize = makePrinterSettingData(bySettingData);
						if (_logger != null){
							_logger.log(Level.INFO,"Printer Setting Data sent.");
							_logger.log(Level.INFO,Converter.convertBinaryToString(bySettingData));
						}
						// Only the first settingDataSize bytes are written. The code then waits
						// for DSR to drop and rise again, and the timeout message says which
						// change was missed.
						_commdevice.writeData(bySettingData, settingDataSize);
						// wait for DSR OFF
						_currentTime = new java.util.Date();
						start = _currentTime.getTime();
						while (_commdevice.getPower_ON()){
							_currentTime = new java.util.Date();
							long end = _currentTime.getTime();
							if (end - start > G_RESET_WAITTIME){
								if (_logger != null){
									_logger.log(Level.WARNING, "Exception:JPOS_E_TIMEOUT");
								}
								throw new JposException(JPOS_E_TIMEOUT, "PrinterReplace:Printer Setting couldn't send. DSR OFF not detected.");
							}
							Thread.sleep(1);
						}
						if (_logger != null){
							_logger.log(Level.INFO,"DSR OFF:Detect");
						}
						// bPR510II units get an extra 1000 ms pause after DSR drops, before the
						// code watches for it to return.
						if(logicalDevice.bPR510II){
							Thread.sleep(1000);
						}
						// wait for DSR ON
						_currentTime = new java.util.Date();
						start = _currentTime.getTime();
						while (!_commdevice.getPower_ON()){
							_currentTime = new java.util.Date();
							long end = _currentTime.getTime();
							if (end - start > G_RESET_WAITTIME){
								if (_logger != null){
									_logger.log(Level.WARNING, "Exception:JPOS_E_TIMEOUT");
								}
								throw new JposException(JPOS_E_TIMEOUT, "PrinterReplace:Printer Setting couldn't send. DSR ON not detected.");
							}
							Thread.sleep(1);
						}
						if (_logger != null){
							_logger.log(Level.INFO,"DSR ON:Detect");
						}
					} catch (JposException e){
						_commdevice.closePort();
						throw e;
					} catch(Exception e){
						_commdevice.closePort();
						if (_logger != null){
							_logger.log(Level.WARNING, "Exception:JPOS_E_FAILURE");
						}
						throw new JposException(JPOS_E_FAILURE, "PrinterReplace:Printer Setting couldn't send.");
					}

				// update the serial number in jpos.xml
				try{
					// The triple "<logical name>,SERIALNUMBER,<serial>" makes MakeXmlWriteData
					// rewrite the value of the prop whose upper-cased name is SERIALNUMBER inside
					// that entry, such as name="serialNumber". The in-memory entry changes only
					// after the file has been written.
					slogicalnm = _jposEntry.getLogicalName();
					fileread();
					MakeXmlWriteData(slogicalnm + ",SERIALNUMBER," + strReadvariNo);
					filewrite();
					_jposEntry.modifyPropertyValue("serialNumber", strReadvariNo);
					
				}  catch (Exception e) {
					_commdevice.closePort();
					throw new JposException(JPOS_E_FAILURE, "PrinterReplace:Device profile(jpos.xml) can't update", e);
				}
			}

			// Closes the port on the normal exits of the serial path, whether or not settings were
			// sent.
			_commdevice.closePort();

		}else if(kindOfDevice == G_DEVICE_USB){
			// sTgtSer and sTgtIser hold the two items of the chosen pair from the USB list.
			// sOpenSerialNumber is what openPort receives; it changes when the pair is chosen by
			// elimination or when a second pass starts.
			String sTgtSer = "";
			String sTgtIser = "";
			String sOpenSerialNumber = serialNumber;
			
			_commdevice = CommDevice.getInstance( iD, kindOfDevice);

			_commdevice.setLogger(_logger);
			// The device and the service object get the same ID, kind, serial and logger before
			// getUsbSerialNoList is used to list devices.
			_commdevice.setTimeout(sendTimeout);
			_fp510ps.setCommDevice(_commdevice);
			_fp510ps.setID(iD);
			_fp510ps.setKindOfDevice(kindOfDevice);
			_fp510ps.setSerialNo(serialNumber);
			_fp510ps.setLogger(_logger);

			boolean bloop;

			do{
				bloop = false;

				String sList;
				try{
					sList = _fp510ps.getUsbSerialNoList(vendorID, productID);
				}catch(Exception e){
					throw new JposException(JPOS_E_FAILURE, e.getMessage());
				}
				// An empty list is reported as JPOS_E_NOHARDWARE before anything is opened.
				if(sList.equals("")){
					throw new JposException(JPOS_E_NOHARDWARE, "No USB device detect.");
				}

				// the list holds pairs of serial numbers
				String [] sarList = sList.split(",");
				int cnt;
				// Items are read in pairs, with the first at an even index and the second at an
				// odd index, and serialNumber is matched against second items only. For
				// "A1,X1,B2,Y2" and serialNumber "Y2", the pair B2/Y2 is chosen.
				for(cnt = 1; cnt < sarList.length; cnt +=2){
					if(sarList[cnt].equals(serialNumber)){
						sTgtSer = sarList[cnt - 1];
						sTgtIser = sarList[cnt];
						break;
					}
				}

				// not found: take the one device not used by the paired logical name
				if(cnt >= sarList.length){
					String slogicalname;
					slogicalname = _jposEntry.getLogicalName();
					if (slogicalname.indexOf("DR1") != -1){
						if (slogicalname.indexOf("USBDR1") != -1){
							slogicalname = slogicalname.replaceAll("USBDR1", "USB2DR1");
						}else{
							slogicalname = slogicalname.replaceAll("USB2DR1", "USBDR1");
						}
					}else if(slogicalname.indexOf("DR2") != -1){
						if (slogicalname.indexOf("USBDR2") != -1){
							slogicalname = slogicalname.replaceAll("USBDR2", "USB2DR2");
						}else{
							slogicalname = slogicalname.replaceAll("USB2DR2", "USBDR2");
						}
					}else{
						if (slogicalname.indexOf("USBPRT") != -1){
							slogicalname = slogicalname.replaceAll("USBPRT", "USB2PRT");
						}else{
							slogicalname = slogicalname.replaceAll("USB2PRT", "USBPRT");
						}
					}
					// If the JPOS registry cannot be reached, or the switched name has no entry,
					// the result is JPOS_E_FAILURE "Device profile not found".
					JposServiceManager serviceManager = null;
					JposEntryRegistry jpr;
					
					try {
						serviceManager = JposServiceLoader.getManager();
						jpr = serviceManager.getEntryRegistry();
					} catch (Exception e) {
						throw new JposException(JPOS_E_FAILURE, "Device profile not found", e);
					}
					// serialNumber2 of the swapped name's entry is compared against each device
					// in the list.
					JposEntry jpe = jpr.getJposEntry(slogicalname);
					if (jpe == null){
						throw new JposException(JPOS_E_FAILURE, "Device profile not found");
					}
					// Every pair whose second item differs from the other entry's serialNumber is
					// a candidate. With list "A1,X1,B2,Y2" and serialNumber2 "X1", only B2/Y2
					// remains. No candidate, or more than one, is an error. A null serialNumber2
					// matches nothing, so every pair then counts as a candidate.
					String serialNumber2 = (String)jpe.getPropertyValue("serialNumber");
				    String sChkList = "";
					for(int cnt2 = 1; cnt2 < sarList.length; cnt2 +=2){
						if(!sarList[cnt2].equals(serialNumber2)){
							if(!sChkList.equals("")){
								sChkList += ",";
							}
							sChkList += sarList[cnt2 - 1] + "," + sarList[cnt2];
						}
					}
					if(sChkList.equals("")){
						throw new JposException(JPOS_E_FAILURE, "USB device detect. But use it " + slogicalname + ".");
					}
					String [] sarChkList = sChkList.split(",");
					if (sarChkList.length > 2){
						throw new JposException(JPOS_E_FAILURE, "Multiple USB device detect.");
					}
					sTgtSer = sarChkList[0];
					sTgtIser = sarChkList[1];
					// The device is then opened by the second item of that pair instead of by the
					// stored serial.
					sOpenSerialNumber = sTgtIser;
				}

				// An already open port is reused. openPort failures other than JposException are
				// logged and reported as JPOS_E_FAILURE.
				if(_commdevice.isPortOpen() == false){
					try{
						_commdevice.openPort(vendorID, productID, sOpenSerialNumber);
					}catch(JposException e){
						throw e;
					}catch(Exception e){
						if(_logger != null){
							_logger.log(Level.WARNING, "Exception:JPOS_E_NOHARDWARE");
							_logger.log(Level.WARNING, "openPort failed : " + e.getMessage());
						}
						throw new JposException(JPOS_E_FAILURE, "PrinterReplace:Timeout or Illegal Parameter setting.");
					}
				}

				// A receive and a queue clear run before any command, so the replies read below
				// start from an empty queue. A failure of either is only logged or ignored.
				try{
    				_commdevice.receiveData(G_RECEIVE_MAX);
				}catch(Exception e){
					if (_logger != null){
						_logger.log(Level.INFO,"read error: " + e.getMessage());
					}
				}
				try{
					_commdevice.clearReadQueue();
				}catch(Exception e){}

				// A reset and settings are sent only when the pair was chosen by elimination. When
				// the stored serial was found in the list, sTgtIser equals serialNumber and the
				// code goes straight to closing the port.
				if (!serialNumber.equals(sTgtIser)){
					try {
						if (_logger != null){
							_logger.log(Level.INFO,"Data Send.");
							_logger.log(Level.INFO,Converter.convertBinaryToString(ResetSendData3));
						}
						// A ';' at any point restarts the match at its first step. Other bytes are
						// skipped without resetting, so ; x 3 NUL also completes the reply.
						_commdevice.setResetSuccess(false);
						_commdevice.writeData(ResetSendData3, ResetSendData3.length);

						java.util.Date _currentTime = new java.util.Date();
						long start = _currentTime.getTime();
						while(true){
							try{
								_commdevice.receiveData(G_RECEIVE_MAX);
								dataCnt = _commdevice.readData(statusData, 1);
							} catch(Exception e){
								// A read failure calls removeListener before JPOS_E_FAILURE is
								// reported.
								_commdevice.removeListener();
								if (_logger != null){
									_logger.log(Level.WARNING, "Exception:JPOS_E_FAILURE");
								}
								throw new JposException(JPOS_E_FAILURE, "PrinterReplace:Initial Data couldn't send.");
							}

							// expected response: ';' '3' '\0'
							if(dataCnt == 1) {
								if (statusData[0] == 0x3b){
									bufLog[0] = statusData[0];
									resetState = 1;
								}else if(statusData[0] == 0x33 && resetState == 1){
									bufLog[1] = statusData[0];
									resetState = 2;
								}else if (statusData[0] == 0x00 && resetState == 2){
									bufLog[2] = statusData[0];
									if (_logger != null){
										_logger.log(Level.INFO,"Data Received(UsbResetSuccess).");
										_logger.log(Level.INFO,Converter.convertBinaryToString(bufLog));
									}
									break;
								}
							}
							_currentTime = new java.util.Date();
							long end = _currentTime.getTime();
							// If the three-byte reply does not come within G_RESET_WAITTIME ms,
							// the plain reset is sent. The port must then go off within
							// resetTimeout ms and come back within G_RESET_WAITTIME ms, followed
							// by a 500 ms pause.
							if (end - start > G_RESET_WAITTIME){
								// no response: send the plain reset and wait for the USB port to go off and on
								if (_logger != null){
									_logger.log(Level.INFO,"Reset Data Send.");
									_logger.log(Level.INFO,Converter.convertBinaryToString(ResetSendData));
								}
								_commdevice.writeData(ResetSendData, ResetSendData.length);
								_currentTime = new java.util.Date();
								start = _currentTime.getTime();
								while (_commdevice.getPower_ON()){
									_currentTime = new java.util.Date();
									end = _currentTime.getTime();
									if (end - start > resetTimeout){
										if (_logger != null){
											_logger.log(Level.WARNING, "Exception:JPOS_E_TIMEOUT");
										}
										throw new JposException(JPOS_E_TIMEOUT, "PrinterReplace:Initial Data couldn't send.");
									}
									Thread.sleep(1);
								}
								if (_logger != null){
									_logger.log(Level.INFO,"USB Port OFF:Detect");
								}
								_currentTime = new java.util.Date();
								start = _currentTime.getTime();
								while (!_commdevice.getPower_ON()){
									_currentTime = new java.util.Date();
									end = _currentTime.getTime();
									if (end - start > G_RESET_WAITTIME){
										if (_logger != null){
											_logger.log(Level.WARNING, "Exception:JPOS_E_TIMEOUT");
										}
										throw new JposException(JPOS_E_TIMEOUT, "PrinterReplace:Initial Data couldn't send.");
									}
									Thread.sleep(1);
								}
								if (_logger != null){
									_logger.log(Level.INFO,"USB Port ON:Detect");
								}
								Thread.sleep(500);
								// Leaves the reply loop, and the code goes on to send settings
								// just as after a successful reply.
								break;
							}
							Thread.sleep(1);
						}
						if (_logger != null){
							_logger.log(Level.INFO,"USB Reset Success.");
						}
					} catch (Exception e) {
						_commdevice.closePort();
						if (_logger != null){
							_logger.log(Level.WARNING, "Exception:JPOS_E_FAILURE");
						}
						throw new JposException(JPOS_E_FAILURE, "PrinterReplace:Reset Data couldn't send.");
					}

					try {
						settingDataSize = makePrinterSettingData(bySettingData);
						if (_logger != null){
							_logger.log(Level.INFO,"Printer Setting Data sent.");
							_logger.log(Level.INFO,Converter.convertBinaryToString(bySettingData));
						}
						_commdevice.writeData(bySettingData, settingDataSize);
						java.util.Date _currentTime;
						long start;
						// Except on bPR1000 units, the code first waits up to resetTimeout ms for
						// getPower_ON to go false. bPR1000 units go straight to polling the device
						// list.
						if(!logicalDevice.bPR1000){
							// wait for the USB device to unload
							_currentTime = new java.util.Date();
							start = _currentTime.getTime();
							while (_commdevice.getPower_ON()){
								_currentTime = new java.util.Date();
								long end = _currentTime.getTime();
								if (end - start > resetTimeout){
									if (_logger != null){
										_logger.log(Level.WARNING, "Exception:JPOS_E_TIMEOUT");
									}
									throw new JposException(JPOS_E_TIMEOUT, "PrinterReplace:Printer Setting couldn't send. Unloading USB device not detected.");
								}
								Thread.sleep(1);
							}
							if (_logger != null){
								_logger.log(Level.INFO,"USB device OFF:Detect");
							}
						}

						// wait until the device shows up again under its serial number
						_currentTime = new java.util.Date();
						start = _currentTime.getTime();
						// The list is polled about every millisecond until some pair's second item
						// equals sTgtSer, the first item of the chosen pair. With B2/Y2 chosen,
						// the loop ends once a pair ending in "B2" is listed. An empty or
						// non-matching list keeps polling until resetTimeout ms pass.
						while (true){
							try{
								sList = _fp510ps.getUsbSerialNoList(vendorID, productID);
							}catch(Exception e){
								throw new JposException(JPOS_E_FAILURE, e.getMessage());
							}
							if(!sList.equals("")){
								String [] sarchklist = sList.split(",");
								int iCnt3 = 1;
								while(iCnt3 < sarchklist.length && !sarchklist[iCnt3].equals(sTgtSer)){
									iCnt3 += 2;
								}
								if(iCnt3 < sarchklist.length){
									if (_logger != null){
										_logger.log(Level.INFO,"USB device ON:Detect");
									}
									break;
								}
							}
							_currentTime = new java.util.Date();
							long end = _currentTime.getTime();
							if((end - start) > resetTimeout){
								if (_logger != null){
									_logger.log(Level.WARNING, "Exception:JPOS_E_TIMEOUT");
								}
								throw new JposException(JPOS_E_TIMEOUT, "PrinterReplace:Printer Setting couldn't send. Loding USB device not detected.");
							}
							Thread.sleep(1);
						}
					}catch(JposException e2){
						_commdevice.closePort();
						throw e2;
					}catch(Exception e2){
 						_commdevice.closePort();
						if (_logger != null){
							_logger.log(Level.WARNING, "Exception:JPOS_E_FAILURE");
						}
						throw new JposException(JPOS_E_FAILURE, "PrinterReplace:Printer Setting couldn't send.");
					}

					// update the serial number of the printer and both drawers in jpos.xml
					try{
						// The logical name is turned into its PRT, DR1 and DR2 forms, and all
						// three get SERIALNUMBER set to sTgtSer. For "USBDR1" the triples name
						// USBDR1, USBPRT and USBDR2. replaceAll changes every occurrence of the
						// part.
						slogicalnm = _jposEntry.getLogicalName();
						String sSetting = "";
						if(slogicalnm.indexOf("DR1") != -1){
							sSetting = slogicalnm + ",SERIALNUMBER," + sTgtSer +",";
							sSetting = sSetting + slogicalnm.replaceAll("DR1", "PRT") + ",SERIALNUMBER," + sTgtSer + ",";
							sSetting = sSetting + slogicalnm.replaceAll("DR1", "DR2") + ",SERIALNUMBER," + sTgtSer;
						}else if(slogicalnm.indexOf("DR2") != -1){
							sSetting = slogicalnm + ",SERIALNUMBER," + sTgtSer +",";
							sSetting = sSetting + slogicalnm.replaceAll("DR2", "PRT") + ",SERIALNUMBER," + sTgtSer + ",";
							sSetting = sSetting + slogicalnm.replaceAll("DR2", "DR1") + ",SERIALNUMBER," + sTgtSer;
						}else{
							sSetting = slogicalnm + ",SERIALNUMBER," + sTgtSer +",";
							sSetting = sSetting + slogicalnm.replaceAll("PRT", "DR1") + ",SERIALNUMBER," + sTgtSer + ",";
							sSetting = sSetting + slogicalnm.replaceAll("PRT", "DR2") + ",SERIALNUMBER," + sTgtSer;
						}

						fileread();
						MakeXmlWriteData(sSetting);
						// Here the in-memory entry changes before the file is written, so a write
						// failure leaves it already holding sTgtSer.
						_jposEntry.modifyPropertyValue("serialNumber", sTgtSer);
						filewrite();
					}catch (Exception e) {
						_commdevice.closePort();
						throw new JposException(JPOS_E_FAILURE, "PrinterReplace:Device profile(jpos.xml) can't update", e);
					}
					// A second item other than "0" finishes the work. With "0", serialNumber
					// becomes sTgtSer and the loop repeats. If that serial is now listed, sTgtIser
					// equals serialNumber and no further reset is sent.
					if (!sTgtIser.equals("0")){
						_commdevice.closePort();
						break;
					}
					bloop = true;
					serialNumber = sTgtSer;
					sOpenSerialNumber = serialNumber;
				}
				// Reached when no reset was needed or when another pass follows. The port is
				// closed in both cases, so the next pass reopens it with sOpenSerialNumber.
				_commdevice.closePort();
			}while(bloop);
		}
		// A kindOfDevice that is neither serial nor USB skips both branches, so the call does no
		// device work.
		if (_logger != null){
			_logger.log(Level.INFO,"Exit");
		}
	}

	public void init() {
		// do nothing
	}

	/**
	 * If this ID's detection flag is already set, the call waits on the per-ID object for the
	 * given milliseconds (0 means no limit, as in Object.wait). An interruption is rethrown as an
	 * Exception, and a flag still set afterwards raises a time-out Exception. Otherwise the flag
	 * is set and stays set until releaseMutexDET.
	 */
	public synchronized void acquireMutexDET(int timeout) throws Exception{
		if (fMutexDET[iD]){
			try {
                mutexDET[iD].wait(timeout);
			} catch (InterruptedException e) {
				throw new Exception("mutex DET acquire:Error happen.");
			}
			if (fMutexDET[iD]){
				throw new Exception("mutex DET acquire:Time out.");
			}
		}
		fMutexDET[iD] = true;
	}

	/**
	 * Clears the flag, then calls notify on the per-ID object to wake one waiter. Any exception
	 * from notify is swallowed, and the flag stays cleared.
	 */
	public synchronized void releaseMutexDET() throws Exception{
		fMutexDET[iD] = false;
		try{
			mutexDET[iD].notify();
		} catch (Exception e) {
		}
	}

	/**
	 * Same pattern as acquireMutexDET, with its own flag and lock object per ID.
	 */
	public synchronized void acquireMutexReplace(int timeout) throws Exception{
		if (fMutexReplace[iD]){
			try {
                mutexReplace[iD].wait(timeout);
			} catch (InterruptedException e) {
				throw new Exception("mutex Replace acquire:Error happen.");
			}
			if (fMutexReplace[iD]){
				throw new Exception("mutex Replace acquire:Time out.");
			}
		}
		fMutexReplace[iD] = true;
	}

	/**
	 * Clears the flag and notifies one waiter; exceptions from notify are ignored.
	 */
	public synchronized void releaseMutexReplace() throws Exception{
		fMutexReplace[iD] = false;
		try{
			mutexReplace[iD].notify();
		} catch (Exception e) {
		}
	}
	
	/**
	 * Same pattern as acquireMutexDET, with a third flag and lock object per ID.
	 */
	public synchronized void acquireMutexPrinterDET(int timeout) throws Exception{
		if (fMutexPrinterDET[iD]){
			try {
                mutexPrinterDET[iD].wait(timeout);
			} catch (InterruptedException e) {
				throw new Exception("mutex PrinterSO DET acquire:Error happen.");
			}
			if (fMutexPrinterDET[iD]){
				throw new Exception("mutex PrinterSO DET acquire:Time out.");
			}
		}
		fMutexPrinterDET[iD] = true;
	}

	/**
	 * Clears the flag and notifies one waiter; exceptions from notify are ignored.
	 */
	public synchronized void releaseMutexPrinterDET() throws Exception{
		fMutexPrinterDET[iD] = false;
		try{
			mutexPrinterDET[iD].notify();
		} catch (Exception e) {
		}
	}

	/**
	 * Builds the printer setting command data from the jpos.xml settings.
	 * @return number of bytes written to bSetupDt
	 */
	 private int makePrinterSettingData(byte [] bSetupDt){
		// Commands are collected as hex text, two characters per byte, and converted only at the
		// end; sz becomes the returned byte count.
		int sz = 0;

		String setup_data;
		int i;

		// read_xmlData refreshes the fields first. If it fails partway, the earlier values remain,
		// and the commands below use whatever the fields hold.
		read_xmlData();

        // Both branches start with the same two commands and end with the same closing command;
        // only the middle depends on the model flags and the fields.
        if(logicalDevice.bPR1000) {
        	setup_data = "1D2845030001494E";
        	setup_data += "1D284503000B0331";
			// The batch-print command differs by device kind in one byte, 7F for serial and 7D
			// otherwise. A batchPrint other than "E" or "D" adds neither.
			if(_kindOfDevice == G_DEVICE_SERIAL){
				if (batchPrint.equals("E")){
		        	setup_data += "1D28450A00037F3232323232323231";				//Link batch printing enabled
				}else if (batchPrint.equals("D")){
		        	setup_data += "1D28450A00037F3232323232323230";				//Link batch printing disabled
				}
			}else{
				if (batchPrint.equals("E")){
		        	setup_data += "1D28450A00037D3232323232323231";				//Link batch printing enabled
				}else if (batchPrint.equals("D")){
		        	setup_data += "1D28450A00037D3232323232323230";				//Link batch printing disabled
				}
			}
        	// characters per line
        	if(v180DpiMode.equals("E")){
				if(defaultRecLineCharsList.equals("42,51,64") || defaultRecLineCharsList.equals("42,51")){
					setup_data += "1D2845040005038E00";
				}else if(defaultRecLineCharsList.equals("30,36,45") || defaultRecLineCharsList.equals("30,36")){
					setup_data += "1D2845040005038200";
				}
        	}else{
				if(defaultRecLineCharsList.equals("48,57,72") || defaultRecLineCharsList.equals("48,57")){
		        	setup_data += "1D2845040005033000";
				}else if(defaultRecLineCharsList.equals("42,51,64") || defaultRecLineCharsList.equals("42,51")){
					setup_data += "1D2845040005032A00";
				}else if(defaultRecLineCharsList.equals("35,42,52") || defaultRecLineCharsList.equals("35,42")){
		        	setup_data += "1D2845040005032300";
				}else if(defaultRecLineCharsList.equals("32,38,48") || defaultRecLineCharsList.equals("32,38")){
		        	setup_data += "1D2845040005032000";
				}else if(defaultRecLineCharsList.equals("30,36,45") || defaultRecLineCharsList.equals("30,36")){
					setup_data += "1D2845040005031E00";
				}
        	}
			// A powerOnNotify outside 0 and 1 adds nothing.
			if(powerOnNotify == 0) {
				setup_data += "1D28450A0003013232323232313230";
			}else if(powerOnNotify == 1) {
				setup_data += "1D28450A0003013232323232313231";
			}
			if(pNESense.equals("E")) {
				setup_data += "1D28450A00037E3232323232323132";
			}else if(pNESense.equals("D")) {
				setup_data += "1D28450A00037E3232323232323032";
			}
			// print density
			if(printLevel == 70){
				setup_data += "1D284504000505FAFF";
			}else if(printLevel == 80){
				setup_data += "1D284504000505FCFF";
			}else if(printLevel == 90){
				setup_data += "1D284504000505FEFF";
			}else if(printLevel == 100){
				setup_data += "1D2845040005050000";
			}else if(printLevel == 110){
				setup_data += "1D2845040005050200";
			}else if(printLevel == 120){
				setup_data += "1D2845040005050400";
			}else if(printLevel == 130){
				setup_data += "1D2845040005050600";
			}
			// print speed 100-400 in steps of 10, sent as 0x01-0x1F
			if(printSpeed >= 0x64 && printSpeed <= 0x190 && (printSpeed % 10) == 0){
				// For 250: (250 - 100) / 10 + 1 = 16, written as the digits "1" and "0".
				// toHexString gives lower case, which parseInt with radix 16 still accepts. A
				// speed such as the default 9 adds nothing on this branch.
				int n_value = ((printSpeed - 0x64 ) / 10 + 1);
				setup_data += "1D284504000506" + Integer.toHexString((n_value >> 4) & 0x0f) + Integer.toHexString (n_value & 0x0f) + "00";
			}
			if(errorRecoveryMode == 0) {
				setup_data += "1D28450A00037E3232323232323231";
			}else if(errorRecoveryMode == 1) {
				setup_data += "1D28450A00037E3232323232323230";
			}
			// These three commands are sent on this branch whatever the fields hold.
			setup_data += "1D28450A0003083032323232323232";
			setup_data += "1D28450A00037E3232323232303232";
			setup_data += "1D28450A00037F3232323232323132";
			if(cutAtCoverClose.equals("E")){
				setup_data += "1D28450A00037F3232323232313232";
			}else if(cutAtCoverClose.equals("D")) {
				setup_data += "1D28450A00037F3232323232303232";
			}
			// bPR2x00 units get one fixed command plus cutter, font and buzzer commands. Cutter
			// mode "C" is recognised only here.
			if(logicalDevice.bPR2x00){
				setup_data += "1D28450A00037C3232323232303032";
				if(cuterMode.equals("F")) {
					setup_data += "1D28450400057F0200";
				}else if(cuterMode.equals("P")) {
					setup_data += "1D28450400057F0100";
				}else if(cuterMode.equals("C")) {
					setup_data += "1D28450400057F0000";
				}
				if(koreanFont.equals("Gothic")) {
					setup_data += "1D28450A00037F3232323231323232";
				}else if(koreanFont.equals("Mincho")) {
					setup_data += "1D28450A00037F3232323230323232";
				}
				if(buzzerAfterCut.equals("D")) {
					setup_data += "1D28450A00037D3230323232323232";
				}else if(buzzerAfterCut.equals("E")) {
					setup_data += "1D28450A00037D3231323232323232";
				}
			}
			// Any value other than "O" or "C" sends the same command as "N", so an alert command
			// is sent every time.
			if(errAlert.equals("N")) {
				setup_data += "1D28450400057C0100";
			}else if(errAlert.equals("O")) {
				setup_data += "1D28450400057C0200";
			}else if(errAlert.equals("C")) {
				setup_data += "1D28450400057C0300";
			}else{
				setup_data += "1D28450400057C0100";
			}
			// Both buzzer commands are skipped when buzzerRepetition is "D". Otherwise an unknown
			// interval falls back to the "2" command, and an unknown repetition to the "3"
			// command.
			if(!buzzerRepetition.equals("D")) {
				if(buzzerInterval.equals("1")) {
					setup_data += "1D28450400057D0100";
				}else if(buzzerInterval.equals("2")) {
					setup_data += "1D28450400057D0200";
				}else if(buzzerInterval.equals("3")) {
					setup_data += "1D28450400057D0300";
				}else if(buzzerInterval.equals("4")) {
					setup_data += "1D28450400057D0400";
				}else if(buzzerInterval.equals("5")) {
					setup_data += "1D28450400057D0500";
				}else{
					setup_data += "1D28450400057D0200";
				}
				if(buzzerRepetition.equals("0")) {
					setup_data += "1D28450400057E0000";
				}else if(buzzerRepetition.equals("1")) {
					setup_data += "1D28450400057E0100";
				}else if(buzzerRepetition.equals("2")) {
					setup_data += "1D28450400057E0200";
				}else if(buzzerRepetition.equals("3")) {
					setup_data += "1D28450400057E0300";
				}else if(buzzerRepetition.equals("4")) {
					setup_data += "1D28450400057E0400";
				}else if(buzzerRepetition.equals("5")) {
					setup_data += "1D28450400057E0500";
				}else{
					setup_data += "1D28450400057E0300";
				}
			}
			// Language commands go out only when funcLanguageSpec is set and not "D". A
			// languageSpec outside "0" to "5" then adds nothing.
			if(funcLanguageSpec != null && !funcLanguageSpec.equals("D")) {
				if(languageSpec.equals("0")) {
					setup_data += "1D28450400057B0000";
				}else if(languageSpec.equals("1")) {
					setup_data += "1D28450400057B0100";
				}else if(languageSpec.equals("2")) {
					setup_data += "1D28450400057B0200";
				}else if(languageSpec.equals("3")) {
					setup_data += "1D28450400057B0300";
				}else if(languageSpec.equals("4")) {
					setup_data += "1D28450400057B0400";
				}else if(languageSpec.equals("5")) {
					setup_data += "1D28450400057B0500";
				}
			}
			setup_data += "1D28450400024F5554";

        }else {
        	setup_data = "1D2845030001494E";
        	setup_data += "1D284503000B0331";

			if(_kindOfDevice == G_DEVICE_SERIAL){
				if (batchPrint.equals("E")){
		        	setup_data += "1D28450A00037F3232323232323231";				//Link batch printing enabled
				}else if (batchPrint.equals("D")){
		        	setup_data += "1D28450A00037F3232323232323230";				//Link batch printing disabled
				}
			}else{
				if (batchPrint.equals("E")){
		        	setup_data += "1D28450A00037D3232323232323231";				//Link batch printing enabled
				}else if (batchPrint.equals("D")){
		        	setup_data += "1D28450A00037D3232323232323230";				//Link batch printing disabled
				}
			}
			// characters per line
			if(!defaultRecLineCharsList.equals("53,64,80") && !defaultRecLineCharsList.equals("53,64")){
				if(!defaultRecLineCharsList.equals("48,57,72") && !defaultRecLineCharsList.equals("48,57")){
					if(!defaultRecLineCharsList.equals("42,51,64") && !defaultRecLineCharsList.equals("42,51")){
						if(!defaultRecLineCharsList.equals("36,43,54") && !defaultRecLineCharsList.equals("36,43")){
							if(!defaultRecLineCharsList.equals("35,42,52") && !defaultRecLineCharsList.equals("35,42")){
								if(!defaultRecLineCharsList.equals("32,38,48") && !defaultRecLineCharsList.equals("32,38")){
									if(defaultRecLineCharsList.equals("30,36,45") || defaultRecLineCharsList.equals("30,36")){
										setup_data += "1D2845040005031E00";
									}
								}else{
									setup_data += "1D2845040005032000";
								}
							}else{
								setup_data += "1D2845040005032300";
							}
						}else{
							setup_data += "1D2845040005032400";
						}
					}else{
						setup_data += "1D2845040005032A00";
					}
				}else{
					setup_data += "1D2845040005033000";
				}
			}else{
				setup_data += "1D2845040005033500";
			}
			// two color printing
			if(!isCapRec2Color){
				setup_data += "1D2845040005740100";
			}else if(isCapRec2Color){
				setup_data += "1D2845040005740101";
			}
			if(powerOnNotify == 0) {
				setup_data += "1D28450A0003013232323232313230";
			}else if(powerOnNotify == 1) {
				setup_data += "1D28450A0003013232323232313231";
			}
			// black mark sense
			if(!isBlackMarkEnabled) {
	        	setup_data += "1D28450A00037F3032323232323232";
			}else if(isBlackMarkEnabled) {
	        	setup_data += "1D28450A00037F3132323232323232";
			}

			if(pNESense.equals("E")) {
				setup_data += "1D28450A00037E3232323232323132";
			}else if(pNESense.equals("D")) {
				setup_data += "1D28450A00037E3232323232323032";
			}
			// print density
			if(printLevel == 70){
				setup_data += "1D284504000505FAFF";
			}else if(printLevel == 75){
				setup_data += "1D284504000505FBFF";
			}else if(printLevel == 80){
				setup_data += "1D284504000505FCFF";
			}else if(printLevel == 85){
				setup_data += "1D284504000505FDFF";
			}else if(printLevel == 90){
				setup_data += "1D284504000505FEFF";
			}else if(printLevel == 95){
				setup_data += "1D284504000505FFFF";
			}else if(printLevel == 100){
				setup_data += "1D2845040005050000";
			}else if(printLevel == 105){
			setup_data += "1D2845040005050100";
			}else if(printLevel == 110){
				setup_data += "1D2845040005050200";
			}else if(printLevel == 115){
				setup_data += "1D2845040005050300";
			}else if(printLevel == 120){
				setup_data += "1D2845040005050400";
			}else if(printLevel == 125){
				setup_data += "1D2845040005050500";
			}else if(printLevel == 130){
				setup_data += "1D2845040005050600";
			}
			// black print density
			if(blackLevel == 70){
				setup_data += "1D284504000576FAFF";
			}else if(blackLevel == 75){
				setup_data += "1D284504000576FBFF";
			}else if(blackLevel == 80){
				setup_data += "1D284504000576FCFF";
			}else if(blackLevel == 85){
				setup_data += "1D284504000576FDFF";
			}else if(blackLevel == 90){
				setup_data += "1D284504000576FEFF";
			}else if(blackLevel == 95){
				setup_data += "1D284504000576FFFF";
			}else if(blackLevel == 100){
				setup_data += "1D2845040005760000";
			}else if(blackLevel == 105){
				setup_data += "1D2845040005760100";
			}else if(blackLevel == 110){
				setup_data += "1D2845040005760200";
			}else if(blackLevel == 115){
				setup_data += "1D2845040005760300";
			}else if(blackLevel == 120){
				setup_data += "1D2845040005760400";
			}else if(blackLevel == 125){
				setup_data += "1D2845040005760500";
			}else if(blackLevel == 130){
				setup_data += "1D2845040005760600";
			}
			// print speed
			if(printSpeed == 1) {
				setup_data += "1D2845040005060100";
			}else if(printSpeed == 2) {
				setup_data += "1D2845040005060200";
			}else if(printSpeed == 3) {
				setup_data += "1D2845040005060300";
			}else if(printSpeed == 4) {
				setup_data += "1D2845040005060400";
			}else if(printSpeed == 5) {
				setup_data += "1D2845040005060500";
			}else if(printSpeed == 6) {
				setup_data += "1D2845040005060600";
			}else if(printSpeed == 7) {
				setup_data += "1D2845040005060700";
			}else if(printSpeed == 8) {
				setup_data += "1D2845040005060800";
			}else if(printSpeed == 9) {
				setup_data += "1D2845040005060900";
			}else if(printSpeed == 10) {
				setup_data += "1D2845040005060A00";
			}else if(printSpeed == 11) {
				setup_data += "1D2845040005060B00";
			}
			// power save
			if(powerSave.equals("S")) {
				setup_data += "1D2845040005610000";
			}else if(powerSave.equals("1")) {
				setup_data += "1D2845040005610100";
			}else if(powerSave.equals("2")) {
				setup_data += "1D2845040005610200";
			}

			// Only "F" and "P" are recognised on this branch.
			if(cuterMode.equals("F")) {
				setup_data += "1D28450A00037E3232323132323232";
			}else if(cuterMode.equals("P")) {
				setup_data += "1D28450A00037E3232323032323232";
			}

				// feed and cut after black mark
				if(bMFeedCut.equals("E")) {
					setup_data += "1D28450A00037F3232323132323232";
				}else if(bMFeedCut.equals("D")) {
					setup_data += "1D28450A00037F3232323032323232";
				}

			if(errorRecoveryMode == 0) {
				setup_data += "1D28450A00037E3232323232323231";
			}else if(errorRecoveryMode == 1) {
				setup_data += "1D28450A00037E3232323232323230";
			}
			if(processID.equals("S")) {
				setup_data += "1D28450A00037E3230323232323232";
			}else if(processID.equals("H")) {
				setup_data += "1D28450A00037E3231323232323232";
			}
				// bPR510II units also get the auto-logo command and a logo offset; tofatAutoLogo
				// must be one of the three exact strings.
				if(logicalDevice.bPR510II) {
					if (autoLogoPrint.equals("E")) {
						setup_data += "1D28450A00037D3232323230323232";
					} else if (autoLogoPrint.equals("D")) {
						setup_data += "1D28450A00037D3232323132323232";
					}

					if(tofatAutoLogo.equals("11.5")) {
						setup_data += "1D28450400057A7300";
					}else if(tofatAutoLogo.equals("4.5")) {
						setup_data += "1D28450400057A2D00";
					}else if(tofatAutoLogo.equals("1.5")) {
						setup_data += "1D28450400057A0F00";
					}
			}
					// These two commands are sent for every model on this branch.
					setup_data += "1D28450A0003083032323232323232";
					setup_data += "1D28450A00037E3232323232303232";

			setup_data += "1D28450400024F5554";
        }

		// convert the hex string to bytes
		for(i = 0; i < setup_data.length();i+=2){
			String sub = setup_data.substring(i, i+2);
			bSetupDt[sz] = (byte)Integer.parseInt(sub,16);
			sz++;
		}
		return(sz);
	}

	// Reads the printer settings from the printer's jpos.xml entry
	private void read_xmlData(){
		// Drawer names are mapped to their PRT entry, so drawers use the printer's settings:
		// "USBDR2" becomes "USBPRT".
		String slogicalname = _jposEntry.getLogicalName();
		
		if(slogicalname.indexOf("DR1") != -1){
			slogicalname = slogicalname.replaceAll("DR1", "PRT");
		}else if (slogicalname.indexOf("DR2") != -1) {
			slogicalname = slogicalname.replaceAll("DR2", "PRT");
		}
		
		JposServiceManager serviceManager = null;
		JposEntryRegistry jpr;
		// Properties are read in a fixed order. The first missing or mistyped one, such as a null
		// unboxed to int, throws, and the catch ends the read there: earlier fields hold new
		// values and later ones keep their old values. A null entry leaves every field unchanged.
		try {
			serviceManager = JposServiceLoader.getManager();
			jpr = serviceManager.getEntryRegistry();
			
			JposEntry jpe = jpr.getJposEntry(slogicalname);
			defaultRecLineChars = (Integer)jpe.getPropertyValue("RecLineChars");
			defaultRecLineCharsList = (String)jpe.getPropertyValue("RecLineCharsList");
			isCapRec2Color = (Boolean)jpe.getPropertyValue("CapRec2Color");
			powerOnNotify = (Integer)jpe.getPropertyValue("PowerOnNotify");
	        // Black-mark, black level, power-save, cutter, feed-cut and process-ID properties are
	        // read only for non-bPR1000 entries. bPR1000 entries supply cover-cut, alert, buzzer
	        // and language properties instead.
	        if(!logicalDevice.bPR1000){
	        	isBlackMarkEnabled = (Boolean)jpe.getPropertyValue("BlackMarkEnabled");
	        }
			errorRecoveryMode = (Integer)jpe.getPropertyValue("ErrorRecoveryMode");
			printLevel = (Integer)jpe.getPropertyValue("PrintLevel");
	        if(!logicalDevice.bPR1000){
	        	blackLevel = (Integer)jpe.getPropertyValue("BlackLevel");
	        }
			printSpeed = (Integer)jpe.getPropertyValue("PrintSpeed");
	        if(!logicalDevice.bPR1000){
	        	powerSave=		(String) jpe.getPropertyValue("PowerSave");
	        	cuterMode =			(String) jpe.getPropertyValue("CuterMode");
	        	bMFeedCut =			(String) jpe.getPropertyValue("BMFeedCut");
	        }
			batchPrint =		(String) jpe.getPropertyValue("BatchPrint");
	        if(!logicalDevice.bPR1000){
	    		processID =			(String) jpe.getPropertyValue("ProcessID");
	        }
			pNESense = (String) jpe.getPropertyValue("PNESense");
			serialNo = (String) jpe.getPropertyValue("SerialNo");
	        if(logicalDevice.bPR1000){
	        	cutAtCoverClose = (String) jpe.getPropertyValue("CutAtCoverClose");
	        	errAlert = (String) jpe.getPropertyValue("ErrorAlert");
	        	buzzerInterval = (String) jpe.getPropertyValue("BuzzerInterval");
	        	buzzerRepetition = (String) jpe.getPropertyValue("BuzzerRepetition");
	        	
				// The language properties have their own catch and become "D" and "0" when null,
				// so an entry without them still loads the properties that follow.
				try {
					funcLanguageSpec = (String) jpe.getPropertyValue("FuncLanguageSpec");
					languageSpec = (String) jpe.getPropertyValue("LanguageSpec");
			    }catch(Exception e) {
			    }
	        	if(funcLanguageSpec == null){
	        		funcLanguageSpec = "D";
	        	}
	        	if(languageSpec == null){
	        		languageSpec = "0";
	        	}
	        }

			if(logicalDevice.bPR510II){
				autoLogoPrint = (String) jpe.getPropertyValue("AutoLogoPrint");
				tofatAutoLogo = (String) jpe.getPropertyValue("TofatAutoLogo");
			}
			if(logicalDevice.bPR2x00){
				v180DpiMode = (String) jpe.getPropertyValue("180DpiMode");
				koreanFont = (String) jpe.getPropertyValue("KoreanFont");
				buzzerAfterCut = (String) jpe.getPropertyValue("BuzzerAfterCut");
				// CuterMode is read again for bPR2x00 entries, so it is set even when the entry is
				// also bPR1000 and skipped the earlier read.
				cuterMode = (String) jpe.getPropertyValue("CuterMode");
			}
		}catch (Exception e) {
			// keep the defaults
		}
	}
	
    /**
     * Directory prefix put in front of "jpos.xml" and "jpos.bak" in fileread and filewrite.
     */
    String AbsolutePath = "";
    
    // Reads jpos.xml into Idata
    void fileread() throws Exception {
    	boolean file_read = false;

    	do{
    		try{
    			File fl = new File(AbsolutePath + "jpos.xml"); 
    			// Idlen comes from File.length. Exactly that many read() calls follow, each giving
    			// 0..255, or -1 if the file turns out shorter.
    			Idlen = (int)fl.length();
    			Wdlen = Idlen;
    			// The doubled size lets MakeXmlWriteData write replacement values longer than the
    			// originals, up to twice the file length in total.
    			Idata =new int [Idlen*2];
    			Odata =new int [Idlen*2];
    			Wdata =new int [Idlen*2];

    			try (BufferedInputStream bis = new BufferedInputStream(new FileInputStream(fl))) {
     				int i;
    				for(i = 0; i < Idlen; i++){
    					Idata[i] = bis.read();
    				}
    			}
    			file_read = true;
    		}catch(Exception ex){
    			throw ex;
    		}
    	}while(!file_read);
    }

    // Backs up jpos.xml to jpos.bak and writes Odata to jpos.xml
    void filewrite() throws Exception {
    	// jpos.bak is deleted, jpos.xml is renamed to it, and a new jpos.xml is written from
    	// Odata[0..Odlen). This must follow MakeXmlWriteData, which fills Odata and sets Odlen.
    	try{
    		File fl1 = new File(AbsolutePath + "jpos.xml");
    		File fl2 = new File(AbsolutePath + "jpos.bak");
    	
			boolean r = fl2.delete();
            r=  fl1.renameTo(fl2);  
    		try (BufferedOutputStream bos = new BufferedOutputStream (new FileOutputStream(fl1))) {
            	int i;
            	for (i = 0; i < Odlen; i++)
 	       	bos.write(Odata[i]);
    		}
    	}catch(Exception ex){
    		throw ex;
    	}
    }

    /**
     * Copies Idata to Odata, replacing the value of each property named in sSetting.
     * sSetting is a comma separated list of logical name, property name, value triples.
     */
	void MakeXmlWriteData(String sSetting){
    	// Scans Idata with a state machine in decode. State 0 waits for '<'. States 100-122 match
    	// JposEntry and capture its logicalName. States 200-218 match prop and capture its name
    	// and value. State 999 ignores the rest of the tag until '>'.
    	int decodedata;
    	int decode;
    	int wpoint;
    	
    	String s_decodedata_cng;
    	String s_name_cng;
    	String s_value_cng;
    	
    	String s_decodedata_org;
 	   	String s_name_org;
    	String s_value_org;

 	   	String s_logicalname;
    	decode =0;
	
	   	s_decodedata_cng = "";
	   	s_name_cng = "";
	   	s_value_cng = "";
		
	   	s_decodedata_org = "";
	   	s_name_org = "";
	   	s_value_org = "";
		
	   	s_logicalname = "";
	   	                                
		// sSetting must hold a multiple of three items: logical name, upper-case property name,
		// new value. A value containing a comma would split into extra items.
		String [] sarSetting = sSetting.split(",");
	   	wpoint = 0;
	   	
    	int i;
	    Odlen = 0;

    	for(i = 0; i < Idlen; i++){
    		decodedata = Idata[i];
    		// Every byte is copied to Odata before it is parsed, so unchanged parts pass through
    		// as they are and data_set can overwrite what was already copied.
    		Odata[Odlen] = decodedata;
            Odlen ++;

    		// Bytes outside 0x20..0x7F, such as line breaks, tabs or UTF-8 bytes, are copied but
    		// not parsed and leave the state unchanged.
    		if(decodedata >= 0x20 && decodedata <= 0x7F){
	    		s_decodedata_org = String.valueOf((char)decodedata);
	    		// compare in upper case
	    		if(decodedata >= 0x61 && decodedata <= 0x7a){
	    			decodedata = decodedata - 0x20;
	    		}
	    		// s_decodedata_org keeps the original case; it is used for the captured logical
	    		// name and value.
	    		s_decodedata_cng = String.valueOf((char)decodedata);
	    		// A '>' ends the tag and returns to state 0 even inside a quoted value.
	    		if(s_decodedata_cng.equals(">")){
	   				decode = 0;
	    		}else{
	            switch(decode){
	                case 0: 
	    				// While in state 0, each character clears the prop name, value and wpoint.
	    				// s_logicalname is not cleared, so each prop is matched against the most
	    				// recent JposEntry logicalName.
	    				if(s_decodedata_cng.equals("<")){
	    		   			decode = 100;
	    				}
	    				s_name_cng = "";
	    				s_value_cng = "";
		    			s_name_org = "";
			    		s_value_org = "";
	    				wpoint = 0;
    		            break;

	                // <JposEntry ... logicalName="...">
	                case 100:
	    				// After '<', the first 'J' or 'P' picks the entry track or the prop track;
	    				// other characters keep state 100.
	    				if(s_decodedata_cng.equals("J")){
	    		   			decode = 101;
	    				}
	    				if(s_decodedata_cng.equals("P")){
	    		   			decode = 201;
	    				}
	                    break;
	                case 101:
	    				// States 101-108 need the letters of JPOSENTRY in a row; a wrong letter
	    				// returns to 100 to look for J or P again.
	    				if(s_decodedata_cng.equals("P")){
	                		decode++;
	    		   		}else{
	    		   			decode = 100;
	    		   		}
	                    break;
	                case 102:
	    				if(s_decodedata_cng.equals("O")){
	                		decode++;
	    		   		}else{
	    		   			decode = 100;
	    		    	}
	                    break;
	                case 103:
	    				if(s_decodedata_cng.equals("S")){
	                		decode++;
	    				}else{
	    		   				decode = 100;
	    				}
	                    break;
	                case 104:
	    				if(s_decodedata_cng.equals("E")){
	    		   			decode++;
	    		   		}else{
	    		   			decode = 100;
	    		   		}
	                   break;
	                case 105:
	    				if(s_decodedata_cng.equals("N")){
	    		   			decode++;
	    		   		}else{
	    		   			decode = 100;
	    		   		}
	                   break;
	                case 106:
	    				if(s_decodedata_cng.equals("T")){
	    		   			decode++;
	    		   		}else{
	    		   			decode = 100;
	    		   		}
	                    break;
	                case 107:
	    				if(s_decodedata_cng.equals("R")){
	    		   			decode++;
	    		   		}else{
	    		   			decode = 100;
	    		   		}
	                    break;
	                case 108:
	    				if(s_decodedata_cng.equals("Y")){
	                		decode++;
	    		   		}else{
	    		   			decode = 100;
	    		   		}
	                   break;
	                case 109:
	    				// State 109 skips ahead to an 'L', and 110-119 then need OGICALNAME. A
	    				// mismatch returns to 109, so other attributes containing L are passed
	    				// over.
	    				if(s_decodedata_cng.equals("L")){
	                		decode++;
	    		   		}
	                    break;
	                case 110:
	    				if(s_decodedata_cng.equals("O")){
	                		decode++;
	    		   		}else{
	    		   			decode = 109;
	    		   		}
	                   break;
	                case 111:
	    				if(s_decodedata_cng.equals("G")){
	                		decode++;
	    				}else{
	    		   			decode = 109;
	    				}
	                   break;
	                case 112:
	    				if(s_decodedata_cng.equals("I")){
	                		decode++;
	    		   		}else{
	    		   			decode = 109;
	    		   		}
	                   break;
	                case 113:
	    				if(s_decodedata_cng.equals("C")){
	    		   			decode++;
	    		   		}else{
	    		   			decode = 109;
	    		   		}
	                   break;
	                case 114:
	    				if(s_decodedata_cng.equals("A")){
	                		decode++;
	    		   		}else{
	    		   			decode = 109;
	    		   		}
	                   break;
	                case 115:
	    				if(s_decodedata_cng.equals("L")){
	                		decode++;
	    		   		}else{
	    		   			decode = 109;
	    		   		}
	                   break;
	                case 116:
	    				if(s_decodedata_cng.equals("N")){
	                		decode++;
	    				}else{
	    		   			decode = 109;
	    				}
	                   break;
	                case 117:
	    				if(s_decodedata_cng.equals("A")){
	                		decode++;
	    		   		}else{
	    		   			decode = 109;
	    		   		}
	                   break;
	                case 118:
	    				if(s_decodedata_cng.equals("M")){
	                		decode++;
	    		   		}else{
	    		   			decode = 109;
	    		   		}
	                   break;
	                case 119:
	    				if(s_decodedata_cng.equals("E")){
	                		decode++;
	    		   		}else{
	    		   			decode = 109;
	    		   		}
	                   break;
	                case 120:
	    				// '=' and an opening quote are awaited, with other characters between them
	    				// ignored. The logical name is then collected in its original case until
	    				// the closing quote, and state 999 ignores the rest of the tag.
	    				if(s_decodedata_cng.equals("=")){
	                		decode++;
	    				}
	                   break;
	                case 121:
	    				if(s_decodedata_cng.equals("\"")){
	                		decode++;
	                		s_logicalname = "";
	    				}
	                    break;
	                case 122:
	    				if(s_decodedata_cng.equals("\"")){
	                		decode = 999;
	    				}else{
	    		        	s_logicalname += s_decodedata_org;
	    				}
	                    break;
	                	                    
	                // <prop name="..." ... value="...">
	                case 200:
	    				// State 200 is entered when PROP fails partway; like state 100, it looks
	    				// for J or P again.
	    				if(s_decodedata_cng.equals("J")){
	    		   			decode = 101;
	    				}
	    				if(s_decodedata_cng.equals("P")){
	    		   			decode = 201;
	    				}
	                    break;

	                case 201:
	    				if(s_decodedata_cng.equals("R")){
	                		decode++;
	    		   		}else{
	    		   			decode = 200;
	    		   		}
	                    break;
	                case 202:
	    				if(s_decodedata_cng.equals("O")){
	                		decode++;
	    		   		}else{
	    		   			decode = 200;
	    		    	}
	                    break;
	                case 203:
	    				if(s_decodedata_cng.equals("P")){
	                		decode++;
	    				}else{
	    		   				decode = 200;
	    				}
	                    break;
	                case 204:
	    				// State 204 skips ahead to the 'N' of NAME, and 205-207 fall back to it on
	    				// a mismatch.
	    				if(s_decodedata_cng.equals("N")){
	    		   			decode++;
	    		   		}
	                   break;
	                case 205:
	    				if(s_decodedata_cng.equals("A")){
	    		   			decode++;
	    		   		}else{
	    		   			decode = 204;
	    		   		}
	                   break;
	                case 206:
	    				if(s_decodedata_cng.equals("M")){
	                		decode++;
	    		   		}else{
	    		   			decode = 204;
	    		   		}
	                    break;
	                case 207:
	    				if(s_decodedata_cng.equals("E")){
	                		decode++;
	    		   		}else{
	    		   			decode = 204;
	    		   		}
	                   break;
	                case 208:
	    				if(s_decodedata_cng.equals("=")){
	                		decode++;
	    				}
	                   break;
	                case 209:
	    				if(s_decodedata_cng.equals("\"")){
	                		decode++;
	    				}
	                    break;
	                case 210:
	    				// The name is kept both upper-cased and in its original case, but only the
	    				// upper-cased form is compared: name="serialNumber" matches SERIALNUMBER.
	    				if(s_decodedata_cng.equals("\"")){
	                		decode++;
	    				}
	    				else{
		    					s_name_cng += s_decodedata_cng;
		    					s_name_org += s_decodedata_org;
		    				}
	                    break;
	                case 211:
	    				// After the name, state 211 skips to a 'V', and 212-215 need ALUE, falling
	    				// back to 211 otherwise.
	    				if(s_decodedata_cng.equals("V")){
	                		decode++;
	    				}
	                   break;
	                case 212:
	    				if(s_decodedata_cng.equals("A")){
	                		decode++;
	    		   		}else{
	    		   			decode = 211;
	    		    	}
	                    break;
	                case 213:
	    				if(s_decodedata_cng.equals("L")){
	                		decode++;
	    				}else{
	    		   				decode = 211;
	    				}
	                    break;
	                case 214:
	    				if(s_decodedata_cng.equals("U")){
	    		   			decode++;
	    					}else{
					    		decode = 211;
			    			}
	                   break;
	                case 215:
	    				if(s_decodedata_cng.equals("E")){
	    		   			decode++;
					   	}else{
	    		   			decode = 211;
						   }
	                  break;
	                case 216:
				    if(s_decodedata_cng.equals("=")){
		                		decode++;
				    		}
		                   break;
	                case 217:
	    				if(s_decodedata_cng.equals("\"")){
	                		decode++;
	                		// Because the opening quote was just copied, Odlen here is the output
	                		// index of the value's first character.
	                		wpoint = Odlen;
	    		   		}
	                    break;
	                case 218:
	    				if(s_decodedata_cng.equals("\"")){
	                		decode = 999;
	    					// j steps through the triples. The logical name is compared
	    					// case-sensitively and the property name in upper case. If several
	    					// triples match, each rewinds to wpoint, so the last one wins.
	    					for(int j = 0; j < sarSetting.length; j += 3){
	    						if(s_logicalname.equals(sarSetting[j])){
	    							if(s_name_cng.equals(sarSetting[j + 1])){
	    								data_set(sarSetting[j + 2], wpoint);
	    			    			}
	    						}
	    					}
	    				}else{
	    		        	s_value_cng += s_decodedata_cng;
		    		       	s_value_org += s_decodedata_org;
	    				}
	                    break;
                default:break;
            }
	    		}
        }
    }
}

	// Overwrites the output from wpoint with value and a closing quote
	void    data_set(String value, int wpoint){
            // Rewinds Odlen to wpoint, dropping the old value and the closing quote already
            // copied, then writes the new characters and a fresh quote; copying carries on from
            // there. For value="ABC" and new value "XY", Odata ends in XY" and Odlen is wpoint +
            // 3, one less than before.
            int value_len;
            int i;
            char cd;
            value_len = value.length();
            Odlen = wpoint;
            for(i = 0; i < value_len; i++){
		            cd = value.charAt(i);
               	// Each char is stored as an int, and filewrite writes only its low byte, so
               	// characters above 0xFF do not survive.
               	Odata[Odlen] = cd;
               	Odlen ++;
           	}
            Odata[Odlen] = '"';
            Odlen ++;
   	}
}
