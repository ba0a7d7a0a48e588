/*
 * Reads the printer's reply stream on a background thread, splits it into frames and hands each
 * one to the data thread given by setDataThread. Each pass of run calls readComm, which keeps a
 * partial frame in recvBuf and recvCnt across calls. A 4-byte status block goes to
 * checkStatusUpdate, and a NUL-terminated reply led by 55, 59 or 95 becomes a job-complete event,
 * an NVRAM size, firmware version data, a reset flag on the comm device, or a run of DirectIO
 * events. Results other threads wait for are left in synchronized fields, and setLogger must be
 * called before start, since run logs through _logger at once. readErrorRecoveryCommand separately
 * waits, per device kind, for a reset to show on the line.
 */
package com.belnonex.fit.jpos.services.fp510;

import com.belnonex.fit.jpos.util.fp510.CommDevice;
import com.belnonex.fit.jpos.util.fp510.Converter;
import com.belnonex.fit.jpos.util.fp510.IPrinterConst;
import com.belnonex.fit.jpos.util.fp510.OSType;

import java.util.Date;
import java.util.logging.Level;
import java.util.logging.Logger;

/**
 * Implements IPrinterConst so the device-kind, receive-size and reset-wait constants can be used
 * unqualified.
 */
public class POSPrinterDataRecvThread extends Thread implements IPrinterConst  {
    private Logger _logger;
    /**
     * Read through the synchronized getter at the top of each run pass and after each frame in
     * readComm; setting it true ends the thread after the current pass.
     */
    private boolean isthreadStop = false;
    
    private CommDevice _comm;
    
    private final int recvBufSize = 8192;
    /**
     * Holds the frame being assembled, starting at index 0.
     */
    private byte recvBuf[] = new byte[recvBufSize];
    /**
     * Number of bytes held in recvBuf; it survives between readComm calls, so a frame cut short by
     * a failed read is resumed on the next pass, and it is reset to 0 once a frame is handled or
     * dropped.
     */
    private int recvCnt = 0;
    /**
     * True once a leading byte matched the status-block mask; the following bytes are then
     * collected as a fixed 4-byte block with no terminator.
     */
    private boolean scanAsb = false;
    /**
     * Reused for every status block, so checkStatusUpdate receives the same array each time.
     */
    private byte[] _statusData;
    private POSPrinterDataThread _pd = null;
    private Date _currentTime;
    /**
     * Set true by the reader when a process-ID reply of four spaces or a firmware version arrives;
     * in this class it is only cleared through setDataReceived.
     */
    private boolean isDataReceived = false;
    /**
     * While true, a 55/96 reply is stored as firmware version data instead of raising DirectIO
     * events; the reader clears it once the data is stored.
     */
    private boolean FWVersionCheck = false;
    private byte[] _FWVersionData;
    /**
     * Stays -1 when no size has been reported or the reply carried no digits.
     */
    private int NVRAMSize = -1;
	
	/**
	 * Picks the read path (USB and parallel call receiveData before each read) and the
	 * reset-detection method.
	 */
	private int kindOfDevice = G_DEVICE_SERIAL;

	/**
	 * Guards readComm_Sync so only one caller runs readComm at a time; it is set and cleared under
	 * the monitor.
	 */
	private volatile boolean isReading = false;

    /**
     * Only stores the comm device and kind; the logger and data thread are supplied afterwards
     * through their setters.
     */
    public POSPrinterDataRecvThread(CommDevice comm, int kind, int rTimeout)
    {
    	_comm = comm;
		kindOfDevice = kind;

        _statusData = new byte[4];
    }
    
    // thread main 
    public void run()
    {
        _logger.log(Level.INFO,"Enter.");
        // Each pass reads whatever is available and then sleeps 5 ms; on Windows the pass goes
        // through readComm_Sync so it cannot overlap another readComm caller, elsewhere readComm
        // is called directly.
        while(!getThreadStopFlag())
        {
            if (OSType.isWindows){
                readComm_Sync();   
            } else {
                readComm();
            }
            
            try {
                // An interrupt here is swallowed, so only the stop flag ends the loop.
                Thread.sleep(5);
            } catch (Exception e) {
            }

        }
        _logger.log(Level.INFO,"Exit.");
    }
    
    /**
     * Loops over frames until a read returns no byte, a frame needing action has been handled
     * (fRetry false), the buffer overflows, or the stop flag is set; frames that are only logged
     * or ignored leave fRetry true, so the next frame is read in the same call.
     */
    private void readComm()
    {
        boolean fRetry;
        
        for (;;) {
            fRetry = true;
            
            // Start of a frame: the first byte lands in recvBuf[0] and decides how the rest is
            // read.
            if (recvCnt == 0){ //recvCnt=0
                
                if (read1Byte() !=1){
                    break;
                };

                switch (recvBuf[0]) 
                {
                    // 55, 59 and 95 begin NUL-terminated replies; recvCnt stays 1 and the code
                    // below reads the rest.
                    case 55:
                    case 59:
                    case 95:
                        break;
                    default:
                        // Mask test for a status block: 0x14 & 0x93 = 0x10 matches, while 0x02 &
                        // 0x93 = 0x02 does not. A non-matching byte is dropped and, with fRetry
                        // still true, the next byte is tried as a new start.
                        if ((recvBuf[0] & 0x93) == 0x10){
                            //ASB 
                            scanAsb = true;
                        } else {
                            // discard unexpected leading byte
                            recvCnt = 0;
                        }         
                        break;
                }
            }

            if (recvCnt > 0){//recvCnt >0
                boolean bRecvNUL;
                if (!scanAsb){
                    bRecvNUL = false;
                    // Reads one byte at a time until a NUL ends the frame; a failed read returns
                    // with the partial frame kept for the next call.
                    while (recvCnt < recvBufSize)
                    {
                        if (read1Byte() !=1) return;
                        if (recvBuf[recvCnt - 1] == 0)
                        {
                            bRecvNUL = true;
                            break;
                        }
                    }
                    
                    // No NUL within 8192 bytes: the frame is dropped, and every byte the device
                    // still yields is read and thrown away, with recvCnt reset each time so each
                    // lands at index 0, then the call ends.
                    if (!bRecvNUL){
                        // buffer full without terminator: drop everything pending
                        recvCnt = 0;
                        while (read1Byte() == 1)
                        {
                            recvCnt = 0;
                        }
                        break;
                    }

                    /*********************************/
                    //recvCnt >= 3
                    if (recvCnt >= 3)
                    {
                        // A frame of at least 3 bytes holds lead, code and NUL; the payload runs
                        // from recvBuf[2] to the byte before the NUL, so its length is recvCnt -
                        // 3. Shorter frames, such as a lead byte followed by NUL, are discarded.
                        boolean bDIOEvent = false;
                        boolean bProcessID = false;
                        boolean bNvRemain = false;
                        boolean bREADFIX = false;
                        boolean bReset3 = false;
                        
                        // recvBuf[1] is the reply code inside a 55 frame; the flags set here
                        // choose a single follow-up action, and fRetry false ends this readComm
                        // call once the frame is done.
                        switch (recvBuf[0])
                        {
                            case 55:
                                {
                                    switch (recvBuf[1])
                                    {
                                        case 34:
                                        {
                                            // Process-ID reply: four characters at recvBuf[2..5].
                                            bProcessID = true;
                                            break;
                                        }
                                        case 49:
                                        {
                                            bNvRemain = true;
                                            break;
                                        }
                                        case 96:
                                        {
                                            // Treated as firmware data only while a version check
                                            // is pending; otherwise it is passed on as DirectIO
                                            // events.
                                            bREADFIX = true;
                                            fRetry = false;
                                            bDIOEvent = true;
                                            break;
                                        }
                                        
                                        // raise DirectIO
                                        case 97:
                                        {
                                            fRetry = false;
                                            bDIOEvent = true;
                                            break;
                                        }
                                        case 37:
                                        case 40:
                                        case 41:
                                        case 112:
                                        case 113:
                                        {
                                            fRetry = false;
                                            bDIOEvent = true;
                                            break;
                                        }
                                        
                                        // Known codes that are only consumed; fRetry stays true,
                                        // so reading continues.
                                        case 32:
                                        case 33:
                                        case 39:
                                        case 47:
                                        case 48:
                                        case 51:
                                        case 54:
                                        case 63:
                                        case 74:
                                        case 98:
                                        case 114:
                                        case 122:
                                        {
                                            // ignored
                                            break;
                                        }
                                        // Unknown codes are logged and dropped, and reading
                                        // continues.
                                        default:
                                        {
                                            // UnexpectData
                                            // WARNING
											_logger.log(Level.WARNING,new StringBuffer("readComm: Unknown response. 0x37: ").append(recvBuf[1]).toString());

                                        	break;
                                        }
                                        

                                    } // switch(recvBuf[1])
                                    break;
                                } //  case 55:
                                // Every 95 frame is passed on whole as DirectIO events.
                                case 95:
                                {
									bDIOEvent = true;
									fRetry = false;
									break;
                                }
								case 59:
								{
									// 59 with code 0x33 marks a completed reset and sets the comm
									// device's reset flag; any other 59 reply becomes DirectIO
									// events.
									if (recvBuf[1] == 0x33) {
										bReset3 = true;
									}
									else {
										bDIOEvent = true;
									}
									fRetry = false;
									break;
								}
                                
                            } // switch (recvBuf[0])
                        
                        

                        if (bProcessID){
                            putLog(Level.INFO,"Response Data Received.",recvBuf,0,7);
                            // Four spaces mean no process ID, so the reply only signals that data
                            // came back. Otherwise the four characters are read as hex, for
                            // example "00A3" gives 163, and that job's remaining data is dropped
                            // and its output-complete event raised.
                            if (recvBuf[2] == 32 &&
                                recvBuf[3] == 32 &&
                                recvBuf[4] == 32 &&
                                recvBuf[5] == 32) {
                                        setDataReceived(true);
                            } else {
                                int pid = hexStringToInt(recvBuf,2,4);
                                _pd.deleteRemainData(pid);
                                _pd.raiseOutputCompleteEvent(pid);
                            }
                        }else if (bNvRemain){
                        	if (recvCnt > 3)
                        	{
                            	// Decimal digits between the code and the NUL: frame
                            	// 55,49,'1','2','8',0 has recvCnt 6, length 3, and gives 128.
                            	int n = stringToInt(recvBuf,2,recvCnt - 3);
								setNVRAMSize(n);
                            }
                            else
                            {
								setNVRAMSize(-1);
                            }
                        }else if (bREADFIX){
                            if (getFWVersionCheck()){
                                // Copies the recvCnt - 3 payload bytes without the NUL; clearing
                                // bDIOEvent keeps this reply from also being raised as DirectIO.
                                byte[] buf = new byte[recvCnt - 3];
                                System.arraycopy(recvBuf,2,buf,0,recvCnt - 3);
                                _FWVersionData = buf;
                                _logger.log(Level.INFO,"Data Received(Firmware Version).");
                                _logger.log(Level.INFO,Converter.convertBinaryToString(_FWVersionData));
                                setFWVersionCheck(false);
                                setDataReceived(true);
                                bDIOEvent = false;
                            }
                        }
						else if (bReset3)
						{
							// USB reset succeeded
							_comm.setResetSuccess(true);
							putLog(Level.INFO,"Data Received(UsbResetSuccess).",recvBuf,0,3);
						}
                        if (bDIOEvent){

							// A bare 55 frame (lead, code, NUL) is logged in one piece; other
							// frames are logged as lead, code, payload if any, and the NUL.
							if ((recvBuf[0] == 55) && (recvCnt == 3)) {
								putLog(Level.INFO,"Data Received(Raise DirectIOEvent).",recvBuf,0,recvCnt);
							}
							else {
								putLog(Level.INFO,"Data Received(Raise DirectIOEvent).",recvBuf,0,1);
								putLog(Level.INFO,"Data Received(Raise DirectIOEvent).",recvBuf,1,1);
								if (recvCnt>3) {
									putLog(Level.INFO,"Data Received(Raise DirectIOEvent).",recvBuf,2,recvCnt-3);
								}
								putLog(Level.INFO,"Data Received(Raise DirectIOEvent).",recvBuf,recvCnt-1,1);
							}

                            // Each byte of the frame, NUL included, is raised as its own DirectIO
                            // event, in order.
                            for (int i=0;i<recvCnt;i++){
                                _pd.raiseDirectIOEvent(recvBuf[i]);
                            }
                        }
                        recvCnt = 0;
                    }
                    else
                    {
                        recvCnt = 0;
                    }

                }else{//scanAsb
                    // A status block has no terminator and is exactly 4 bytes; if fewer arrive,
                    // fRetry stays true and later iterations keep reading until all 4 are held or
                    // the stop flag is set.
                    if (recvCnt < 4) readBytes(4-recvCnt);
                    if (recvCnt >= 4){
                        //ASB
                        for (int i = 0 ; i < 4 ; i++)
                        {
                            _statusData[i] = recvBuf[i];
                        }
                        putLog(Level.INFO,"Data Received.",_statusData,0,4);
                        _pd.checkStatusUpdate(_statusData);
						scanAsb = false;
						recvCnt = 0;
						
						fRetry = false;
                    }
                }
            }//recvCnt > 0
            
            if (!fRetry || getThreadStopFlag()) break;
        }//for
    }

    /**
	* <p>Function:Calls readComm()</p>
	* <p>Description:readComm Method Exclusion control</p>
	*/
    public void readComm_Sync()
    {
        // If another caller already holds the reading flag, this pass only sleeps 1 ms instead of
        // reading.
        if(setReadingFlag()){
           readComm();
           clearReadingFlag(); 
        }else {
            try
            {
                Thread.sleep(1);
            }
            catch (Exception e)
            {
            }
        }

    }

    
    /**
     * Reads at most one byte into recvBuf[recvCnt] and advances recvCnt on success; returns 0 when
     * the buffer is full, nothing arrived or the read threw, which callers take to mean no more
     * data for now.
     */
    private int read1Byte()
    {
		int dataCnt = 0;
        try {
			// For USB and parallel, receiveData is called before every read; serial reads straight
			// from the comm device.
			if ((kindOfDevice == G_DEVICE_USB) || (kindOfDevice == G_DEVICE_PARALLEL)) {
            	_comm.receiveData(G_RECEIVE_MAX);
			}

            if (recvCnt < recvBufSize){
            	dataCnt = _comm.readData(recvBuf,recvCnt, 1);
				if (dataCnt == 1) recvCnt++;
			}
        } catch (Exception e) {
            _logger.log(Level.WARNING,new StringBuffer("read error: ").append(e.getMessage()).toString());
        }

		return dataCnt;
    }
    
    /**
     * Reads up to maxLen bytes, clamped to the free space: recvCnt 8190 with maxLen 4 reads at
     * most 2. A zero or negative count leaves recvCnt unchanged.
     */
    private int readBytes(int maxLen)
    {
		int	dataCnt = 0;
        try {
			if ((kindOfDevice == G_DEVICE_USB) || (kindOfDevice == G_DEVICE_PARALLEL)) {
            	_comm.receiveData(G_RECEIVE_MAX);
			}

			if (maxLen > recvBufSize - recvCnt) maxLen = recvBufSize - recvCnt;
            dataCnt = _comm.readData(recvBuf,recvCnt, maxLen);
			if (dataCnt > 0) recvCnt += dataCnt;
        } catch (Exception e) {
            _logger.log(Level.WARNING,new StringBuffer("read error: ").append(e.getMessage()).toString());
        }
		return dataCnt;
    }


    // Utility Function //////////////////////////////////////////////////////////////////////////////
	private void putLog(Level lv, String msg, byte[] data, int index, int size) {
		// Copies data[index .. index+size-1] so only that slice is converted; the message and the
		// converted bytes go out as two log records.
		byte[] buf = new byte[size];
		for (int i=0; i<size; i++) {
			buf[i] = data[index+i];
		}
		_logger.log(lv, msg);
		_logger.log(lv, Converter.convertBinaryToString(buf));
	}
	
    private int hexStringToInt(byte buf[],int idx,int len)
    {
        int i = 0;
        int n = 0;
        int c;
        
        // One hex digit per character, case-insensitive through | 0x20; a character that is not a
        // hex digit still shifts but adds 0, so "1 2" gives 0x102 = 258.
        for(i=0;i<len;i++)
        {
            n *= 16;
            c = buf[idx + i] & 0xff;
            if ((c >= 0x30) && (c <= 0x39)) //0~9
            {
                n += (c - 0x30);
            }
            else if (((c | 0x20) >= 0x61) && ((c | 0x20) <= 0x66)) //a~f
            {
                n += ((c | 0x20) - 0x61);
                n += 10;
            }
        }
        
        return(n);
    }
    
    private int stringToInt(byte buf[],int idx,int len)
    {
        int i = 0;
        int n = 0;
        int c;
        
        // Same scheme in base 10: a non-digit shifts and adds 0, so "1x5" gives 105.
        for(i=0;i<len;i++)
        {
            n *= 10;
            c = buf[idx + i] & 0xff;
            if ((c >= 0x30) && (c <= 0x39)) //0~9
            {
                n += (c - 0x30);
            }
        }
        
        return(n);
    }
    
    public synchronized boolean readErrorRecoveryCommand()
    {
        byte[] statusData = new byte[1];
		
        // Runs under this object's monitor; returns true once the reset is seen and false on
        // timeout or exception. Device kinds other than serial, USB and parallel return true
        // without waiting.
        int resetState = 0;
        byte[] bufLog = new byte[3];
		// Each of the three known kinds replaces the 12000 ms default with G_RESET_WAITTIME.
		int timeout = 12000;
		if (kindOfDevice == G_DEVICE_SERIAL) {
			timeout = G_RESET_WAITTIME;
		} else if (kindOfDevice == G_DEVICE_USB) {
			timeout = G_RESET_WAITTIME;
		} else if (kindOfDevice == G_DEVICE_PARALLEL) {
			timeout = G_RESET_WAITTIME;
		}
		
        long start,end;
        
        _logger.log(Level.INFO,"Enter.");
        
        try {

			// Serial: the power line (DSR) must first drop and then come back, each within the
			// timeout, the second wait timed from when the drop was seen.
			if (kindOfDevice == G_DEVICE_SERIAL) {
		        _currentTime = new Date();
		        start = _currentTime.getTime();
		        
				while(_comm.getPower_ON()) {
				    _currentTime = new Date();
				    end = _currentTime.getTime();
				    
				    if (end - start > timeout) {
				    	_logger.log(Level.WARNING,"sendErrorRecoveryCommand:Can not detect DSR OFF.");
				        _logger.log(Level.INFO,"Exit.");
				        return false;
				    }
				    Thread.sleep(1);
				}
				_logger.log(Level.INFO,"DSR OFF:Detect");
				_currentTime = new Date();
			    start = _currentTime.getTime();
				while(!_comm.getPower_ON()) {
				    _currentTime = new Date();
				    end = _currentTime.getTime();
				    
				    if (end - start > timeout) {
				    	_logger.log(Level.WARNING,"sendErrorRecoveryCommand:Can not detect DSR ON.");
				        _logger.log(Level.INFO,"Exit.");
				        return false;
				    }
				    Thread.sleep(1);
				}
				_logger.log(Level.INFO,"DSR ON:Detect");
			}
			else if (kindOfDevice == G_DEVICE_USB) {
				_currentTime = new Date();
				start=_currentTime.getTime();
				// USB: reads single bytes looking for 0x3b, then 0x33, then 0x00; other bytes
				// leave the state as it is, so 3b 41 33 00 still succeeds. The timeout runs from
				// entry, not from the last byte.
				while(true) {
					int dataCnt = 0;
					try {
						_comm.receiveData(G_RECEIVE_MAX);
                    	dataCnt = _comm.readData(statusData, 1);
					} catch (Exception e) {
						_logger.log(Level.WARNING,new StringBuffer("sendErrorRecoveryCommand:Can not reset printer..").append(e.getMessage()).toString());
				        _logger.log(Level.INFO,"Exit.");
				        return false;
					}
					
					if (dataCnt == 1) {
						if (statusData[0] == 0x3b) {	// ';' RESET
							resetState = 1;
							bufLog[0] = statusData[0];
						}
						else if((statusData[0] == 0x33) && (resetState==1)) {
							resetState = 2;
							bufLog[1] = statusData[0];
						}
						else if((statusData[0] == 0x00) && (resetState==2)) {
							bufLog[2] = statusData[0];
							_logger.log(Level.INFO,"Data Received(UsbResetSuccess).");
							_logger.log(Level.INFO,Converter.convertBinaryToString(bufLog));
							_logger.log(Level.INFO,"USB Reset Success.");
							_comm.setResetSuccess(true);
							break;
						}
					}
					_currentTime = new Date();
					end = _currentTime.getTime();
					if (end-start > G_RESET_WAITTIME) {
		                _logger.log(Level.WARNING,"sendErrorRecoveryCommand:Can not reset printer. (Timeout)");
		                _logger.log(Level.INFO,"Exit.");
		                return false;
					}
		            Thread.sleep(1);
				}
			}
			else if (kindOfDevice == G_DEVICE_PARALLEL){
		        // Parallel: the same off-then-on wait as serial, logged as SELECT.
		        _currentTime = new Date();
		        start = _currentTime.getTime();
				while(_comm.getPower_ON()) {
				    _currentTime = new Date();
				    end = _currentTime.getTime();
				    
				    if (end - start > timeout) {
				    	_logger.log(Level.WARNING,"sendErrorRecoveryCommand:Can not detect SELECT OFF.");
				        _logger.log(Level.INFO,"Exit.");
				        return false;
				    }
				    Thread.sleep(1);
				}
				_logger.log(Level.INFO,"SELECT OFF:Detect");
				_currentTime = new Date();
			    start = _currentTime.getTime();
				while(!_comm.getPower_ON()) {
				    _currentTime = new Date();
				    end = _currentTime.getTime();
				    
				    if (end - start > timeout) {
				    	_logger.log(Level.WARNING,"sendErrorRecoveryCommand:Can not detect SELECT ON.");
				        _logger.log(Level.INFO,"Exit.");
				        return false;
				    }
				    Thread.sleep(1);
				}
				_logger.log(Level.INFO,"SELECT ON:Detect");
			}
        } catch(Exception e) {
            // Also reached when a sleep is interrupted.
            _logger.log(Level.WARNING,"sendErrorRecoveryCommand:Can not reset printer. (Exception)");
            _logger.log(Level.INFO,"Exit.");
            return false;
        }
        _logger.log(Level.INFO,"Exit.");
        return true;
    }
    
    
    
    
    // Property
    public synchronized void setDataThread(POSPrinterDataThread pd)
    {
        // Must be set before frames arrive, since readComm calls it for every handled frame.
        _pd = pd;
    }
    
    public synchronized void setLogger(Logger log)
    {
        _logger = log;
    }
    
    private synchronized boolean getThreadStopFlag(){
        return(isthreadStop);
    }
    
    public synchronized void setThreadStopFlag(boolean value){
        isthreadStop = value;
    }
    
    public synchronized boolean getDataReceived(){
        return(isDataReceived);
    }
    
    public synchronized void setDataReceived(boolean value){
        isDataReceived = value;
    }
    
    public synchronized void getLock() { 
        try {
             // Blocks the calling thread on this object's monitor until a notify from freeLock; an
             // interrupt is caught and logged, and the method then returns.
             wait(); 
        } catch (Exception e) {
            _logger.log(Level.SEVERE,"Data Receive Thread can not wait.");
        }
    }
    
    public synchronized void freeLock() { 
        try{
            // Wakes one thread waiting in getLock; if none is waiting, the notify has no effect.
            notify(); 
        } catch (Exception e) {
            _logger.log(Level.SEVERE,"Data Receive Thread can not notify.");
        }
    }
    
    public synchronized boolean getFWVersionCheck(){
        return(FWVersionCheck);
    }
    
    public synchronized void setFWVersionCheck(boolean value){
        FWVersionCheck = value;
    }
    
    public synchronized byte[] getFWVersionData(){
        // Returns the stored array itself, not a copy; it is null until a version reply has been
        // read.
        return(_FWVersionData);
    }
    
	public synchronized void setNVRAMSize(int value){
        NVRAMSize = value;
    }

	public synchronized int getNVRAMSize() { return NVRAMSize; }

	/**
	 * Test-and-set: returns true and takes the flag only if it was clear, so a caller that gets
	 * true must call clearReadingFlag afterwards.
	 */
	public synchronized boolean setReadingFlag() {
		if (isReading) {
			return false;
		}
		isReading = true;
		return true;
	}
	
	public synchronized  void clearReadingFlag(){
		isReading = false;
	}
    

}
