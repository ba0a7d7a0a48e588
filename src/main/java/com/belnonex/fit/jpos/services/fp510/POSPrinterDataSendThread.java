/*
 * Runs a sender thread that takes a pending print job set by other threads through setData, writes
 * it to the communication device in chunks sized for the connection kind, and then marks it sent
 * through the isDataSended flag. Each write happens while holding a per-port ComSemaphore, which
 * the public recovery, status and firmware-version senders also take, so their commands never land
 * between a job's chunks. Power and recoverable-error flags set from outside are checked before
 * each chunk. On power loss a job is abandoned; on a recoverable error its unsent tail may be kept
 * and resent first. For USB and parallel connections the loop also pushes power state to the
 * processing thread and asks the receiving thread for a read, so setLogger, setDataRecvThread and
 * setDataThread must be called before the thread starts.
 */
package com.belnonex.fit.jpos.services.fp510;

import com.belnonex.fit.jpos.util.fp510.ComSemaphore;
import com.belnonex.fit.jpos.util.fp510.CommDevice;
import com.belnonex.fit.jpos.util.fp510.CommDeviceException;
import com.belnonex.fit.jpos.util.fp510.Converter;
import com.belnonex.fit.jpos.util.fp510.IPrinterConst;
import com.belnonex.fit.jpos.util.fp510.LogicalDevice;
import com.belnonex.fit.jpos.util.fp510.SendQueueData;

import java.util.Date;
import java.util.logging.Level;
import java.util.logging.Logger;

public class POSPrinterDataSendThread extends Thread implements IPrinterConst {
	//スレッド停止フラグ
	private boolean isthreadStop = false;
	//ロガー
	private Logger _logger;
	//通信クラス
	private CommDevice _comm;
	//送信すべきデータ
	private byte[] sendData = null;
	//ステータス要求
	private byte[] sendASBData = null;
	//送信の終了待ち用フラグ
	private boolean isDataSended = true;
	//電源ON/OFFステータス
	private boolean isPowerOff = false;
	//可復帰エラーフラグ
	private boolean isRecoverableErrorHappen = false;

	/**
	 * When true, which is the default, a recoverable error in the middle of a job drops the unsent
	 * rest instead of keeping it for the next pass; changed through setErrorCommandRecovery.
	 */
	private boolean isErrorCommandRecovery = true;
	//データ破棄
	private volatile boolean isStopSendData = false;

	//セマフォクラス
	private ComSemaphore _se = null;

	//データ受信スレッド
	private POSPrinterDataRecvThread _pdr;
	//データプロセンススレッド
	private POSPrinterDataThread _pd;

	/**
	 * Scratch timestamp overwritten by every polling loop; checkFirmwareSended and
	 * checkFirmwareReset also start their second timer from its last value.
	 */
	private Date _currentTime;

	/**
	 * Port identifier passed to every semaphore acquire and release, and used to look up the
	 * shared semaphore instance.
	 */
	private int iD;
	/**
	 * Connection kind; it picks the chunk size, the reset command bytes, the timeouts and which
	 * power-detection path each method follows.
	 */
	private int kindOfDevice = G_DEVICE_USB;

	/**
	 * Timeout in milliseconds used only by checkFirmwareSended on USB; the other waits use
	 * G_RESET_WAITTIME or fixed values.
	 */
	private int resetTimeout = 12000;
	/**
	 * Largest byte count passed to one writeData call; longer data goes out in several writes with
	 * a 1 ms sleep after each.
	 */
	private int commSendSize = G_COMMSENDSIZE_SER;

	/**
	 * Read only in checkFirmwareSended, where either of its two model flags lengthens the first
	 * wait to 60000 ms.
	 */
	private LogicalDevice logicalDevice = null;

	public POSPrinterDataSendThread(
			CommDevice comm,
			int portID,
			int kind,
			int rTimeout,
			LogicalDevice ld) {
		logicalDevice = ld;
		iD = portID;
		kindOfDevice = kind;
		resetTimeout = rTimeout;
		// The semaphore is shared per port, so init runs on the same instance each time a sender
		// is built for that port.
		_se = ComSemaphore.getInstance(iD);
		_se.init(iD);
		_comm = comm;
		// A kind matching none of the three constants keeps the serial chunk size from the field
		// initializer.
		if(kindOfDevice == G_DEVICE_SERIAL) {
			commSendSize = G_COMMSENDSIZE_SER;
		} else if(kindOfDevice == G_DEVICE_USB) {
			commSendSize = G_COMMSENDSIZE_USB;
		} else if(kindOfDevice == G_DEVICE_PARALLEL) {
			commSendSize = G_COMMSENDSIZE_PAR;
		}
		// Built once here and sent unchanged by sendASBOn.
		sendASBData = new byte[3];
		sendASBData[0] = 0x1d;
		sendASBData[1] = 0x61;
		sendASBData[2] = (byte)0xff;
	}
	/**
	 * Only for parallel and USB, passes the device's current power state to the processing thread
	 * and, when bRead is true, asks the receiving thread for a synchronous read; for serial it
	 * does nothing. run passes true once per pass and after errors, but false between chunks.
	 */
	private void setPowerStatusEvent_ReadData(boolean bRead) {
		boolean bWatch = false;
		if(kindOfDevice == G_DEVICE_PARALLEL
			|| kindOfDevice == G_DEVICE_USB) {
			bWatch = true;
		}
		if(bWatch) {
			_pd.setPowerStatusUpdateEvent(_comm.getPower_ON());
			if(bRead) {
				_pdr.readComm_Sync();
			}
		}
	}
	/**
	 * Writes one chunk starting at index, at most commSendSize bytes, and returns the advanced
	 * index. Example: with a chunk size of 2048, dataLen 5000 and index 4096, it writes 904 bytes
	 * and returns 5000. A failed write is logged and rethrown with nothing advanced, so the caller
	 * must release the semaphore itself.
	 */
	private int sendDataProc(byte[] printData, int index, int dataLen) throws Exception {
		int sendLen;
		//送信データ作成
		if(dataLen - index > commSendSize) {
			sendLen = commSendSize;
		} else {
			sendLen = dataLen - index;
		}

		//送信
		try {
			_comm.writeData(printData, index, sendLen);
		} catch(Exception e) {
			_logger.log(Level.WARNING, "writing error happen : " + e.getMessage());
			throw e;
		}
		_logger.log(Level.INFO, Converter.convertBinaryToString(printData, index, sendLen));
		//送信バイト数を更新
		index += sendLen;

		//送信スレッドとしても、動作スリープ
		try {
			Thread.sleep(1);
		} catch(Exception e) {
		}
		return index;
	}

	/**
	 * Each pass first resends any tail kept from an earlier recoverable error, then sends the job
	 * from getData, then sleeps 1 ms. A write exception ends the pass; the outer catch logs it and
	 * refreshes power state, and the loop goes on until the stop flag is set.
	 */
	public void run() {
		byte[] printData = null;
		int index = 0;
		int dataLen = 0;
		byte[] remainPrintData = null;
		_logger.log(Level.INFO, "Enter.");
		while(!getThreadStopFlag()) {
			try {
				setPowerStatusEvent_ReadData(true);
				// A kept tail is sent before any new job so the printer receives the bytes in
				// their original order.
				if(remainPrintData != null) {
					dataLen = remainPrintData.length;
					index = 0;
					// Held across all chunks of the tail so that no status or recovery command is
					// written between them.
					_se.acquire(iD);
					do {
						setPowerStatusEvent_ReadData(false);
						if(getPowerOff()) {
							remainPrintData = null;
							break;
						}//電源断が検出されたので、送信を中止。
						// While the recoverable-error flag stays set, this polls continuously,
						// refreshing power state, until the flag clears, power is lost or the
						// thread is told to stop; the last two drop the tail.
						if(getRecoverableErrorHappen()) {
							do {
								if(getRecoverableErrorHappen() == false) {
									break;
								}
								setPowerStatusEvent_ReadData(false);
								if(getPowerOff()) {
									remainPrintData = null;
									break;
								}//電源断が検出されたので、送信を中止。
								if(getThreadStopFlag()) {
									remainPrintData = null;
									break;
								}
							} while(true);
						}
						// Null here only when a power-off or stop was seen, which ends the tail
						// send.
						if(remainPrintData == null) {
							break;
						}
						try {
							index = sendDataProc(remainPrintData, index, dataLen);
						} catch(Exception e) {
							// Released here because the rethrow skips the release after the loop,
							// and the outer catch does not release it.
							_se.release(iD);
							throw e;
						}
					} while(dataLen > index);
					_se.release(iD);
					remainPrintData = null;
					_logger.log( Level.INFO ,"The untransmission data is transmitted.");
				}
				// Reading does not clear the slot; it is cleared only when the send ends, so a
				// null result simply skips to the sleep.
				printData = getData();
				// The discard flag is cleared on every pass, so a discard request only affects a
				// job if it arrives after this point while that job is being sent.
				setStopSendData(false);
				//送信データが存在すれば送信
				if(printData != null) {
					dataLen = printData.length;
					index = 0;
					_se.acquire(iD);
					do {
						setPowerStatusEvent_ReadData(false);
						// Breaking out leads to the common ending below, which still clears the
						// job and marks it sent.
						if(getPowerOff()) {
							_logger.log
								(Level.INFO,
								 "Power supply OFF was detected. Transmission of data is stopped.");
							remainPrintData = null;
							break;
						}//電源断が検出されたので、送信を中止。
						// With recovery enabled, or when nothing has been sent yet, the job is
						// simply dropped; in both cases the break leads to the common ending.
						if(getRecoverableErrorHappen()) {
							//何回かは送信できているので、全データ送信ができていない
							//可復帰エラーが発生し、その時に
							if((index != 0) && (!isErrorCommandRecovery)) {
								// Only a partial send (index > 0) with isErrorCommandRecovery
								// false keeps the unsent tail, which is resent first on the next
								// loop pass. Example: dataLen 5000, index 2048 keeps 2952 bytes.
								remainPrintData = new byte[dataLen - index];
								System.arraycopy(printData, index, remainPrintData, 0, dataLen - index);
							}
							break;
						}
						// Discarding also goes through the common ending, so the caller sees the
						// job as sent.
						if(getStopSendData()) {
							_logger.log(Level.INFO, "Data destruction.");
							break;
						}
						try {
							index = sendDataProc(printData, index, dataLen);
						} catch(Exception e) {
							_se.release(iD);
							// The job is cleared and marked as sent, as after a power-off, so it
							// is not resent from the start and its waiters are released.
							setData(null);
							setDataSended(true);
							throw e;
						}
					} while(dataLen > index);
					// Reached after a full send and after every break: the semaphore is released,
					// the slot is emptied and getDataSended callers see true.
					_se.release(iD);
					_logger.log(Level.INFO, "Data already sent.");
					printData = null;
					setData(null);
					setDataSended(true);
				}
			} catch(Exception e) {
				//例外発生、送信失敗
				_logger.log(Level.INFO, "DataSendThread error : " + e.getMessage());

				//電源ON/OFFチェックはスード的に行う => 電源ケーブルの抜き差し等の事態でSerialの
				//送信でエラーが発生するため、そのときにリカバリーコマンドを発行しないと
				//詰まってしまうため、
				setPowerStatusEvent_ReadData(true);
			}
			try {
				Thread.sleep(1);
			} catch(Exception e) {
			}
		}
		_logger.log(Level.INFO, "Exit.");
	}
	//ロガーをセット
	public synchronized void setLogger(Logger log) {
		_logger = log;
	}
/**
 * パラメータで指定された印刷データを送信データ用メンバにセットする
 * @param data byte[]
 */
	public synchronized void setData(byte[] data) {
		sendData = data;
	}
/**
 * 送信データ用メンバのデータを返す
 *
 * @return byte[]
 */
	public synchronized byte[] getData() {
		return sendData;
	}

/**
 * isDataSendedメンバを返す
 *
 * @return boolean
 */
	public synchronized boolean getDataSended() {
		// Set true when each job ends, by sendASBOn on success, and by sendPowerRecoveryCommand on
		// success and on its timeouts; nothing in this class sets it false, so callers reset it
		// through setDataSended.
		return isDataSended;
	}

/**
 * isDataSendedメンバに値をセット
 *
 * @param value boolean
 */
	public synchronized void setDataSended(boolean value) {
		isDataSended = value;
	}

/**
 * スレッドストップフラグメンバを返す
 *
 * @return boolean
 */
	private synchronized boolean getThreadStopFlag() {
		// Read through this synchronized getter on every pass and inside the recoverable-error
		// wait, so a stop request also ends that wait.
		return isthreadStop;
	}

/**
 * スレッドストップメンバをセット
 *
 * @param value boolean
 */
	public synchronized void setThreadStopFlag(boolean value) {
		isthreadStop = value;
	}

/**
 * freeLock()で通知されるまで待機する
 */
	public synchronized void getLock() {
		// Blocks the caller on this object's monitor until freeLock is called; an interruption is
		// logged and the method returns as if notified.
		try {
			wait();
		} catch(Exception e) {
			_logger.log(Level.SEVERE, "Data Send Thread can not wait.");
		}
	}

/**
 * getLock()で待機中のスレッドに通知する
 */
	public synchronized void freeLock() {
		try{
			// notify wakes one waiter only, and a call made while nobody waits is not remembered
			// by a later getLock.
			notify();
		}catch (Exception e)
		{
			_logger.log( Level.SEVERE, "Data Send Thread can not notify.");
		}
	}

	public void acquire() {
		// Lets other classes hold the same per-port semaphore to keep this thread's job and
		// command writes out; each acquire needs a matching release.
		_se.acquire(iD);
	}

	public void release() {
		_se.release(iD);
	}

	public synchronized void setPowerOff(boolean value) {
		// Read before every chunk; while true, run abandons jobs and kept tails at their first
		// check, and this class never clears it.
		isPowerOff = value;
	}
	private synchronized boolean getPowerOff() {
		return isPowerOff;
	}
	/**
	 * Writes the fixed three-byte command under the semaphore and marks data sent. Because the
	 * loop breaks while bytes remain, only one chunk is ever written, which covers all three bytes
	 * when the chunk size is at least three. Write errors are ignored and skip setDataSended, but
	 * the semaphore is still released since the release follows the catch.
	 */
	public void sendASBOn() {

		int index = 0;
		int dataLen = 0;
		int sendLen = 0;
		_logger.log(Level.INFO, "Enter.");
		_se.acquire(iD);
		try {
			dataLen = sendASBData.length;
			index = 0;
			sendLen = 0;
			do {
				//送信データ作成
				if(dataLen - index > commSendSize) {
					sendLen = commSendSize;
				} else {
					sendLen = dataLen - index;
				}
				//送信
				_comm.writeData(sendASBData, index, sendLen);
				_logger.log( Level.INFO, Converter.convertBinaryToString(sendASBData, index, sendLen));
				//送信バイト数を更新
				index += sendLen;
				if(dataLen > index) {
					break;
				}
				//送信スレッドとしても、動作スリープ
				try {
					Thread.sleep(1);
				} catch(Exception e) {
				}
			} while(dataLen > index);
			_logger.log
					(Level.INFO, "Data already sent.");
			setDataSended(true);
		} catch(Exception e) {//無視
		}
		_se.release(iD);
		_logger.log(Level.INFO, "Exit.");
	}

/**
 * 異常フラグのセット
 * @param value boolean
 */
	public synchronized void setRecoverableErrorHappen(boolean value) {
		isRecoverableErrorHappen = value;
	}

/**
 * 異常フラグの取得
 * @return boolean
 */
	private synchronized boolean getRecoverableErrorHappen() {
		return isRecoverableErrorHappen;
	}

/**
 * 印刷されるデータを破棄するフラグ
 * @param value boolean
 */
	public void setStopSendData(boolean value) {
		isStopSendData = value;
	}

/**
 * 印刷されるデータを破棄するフラグ
 * @return boolean
 */
	private boolean getStopSendData() {
		return isStopSendData;
	}
	/*
		ファームウェアアップデート用の送信処理をこちらで行う
	*/
	public boolean FirmwareWrite(SendQueueData sendData, int sendTimeout) throws CommDeviceException{
		if(sendData.DataLen == 0) {
			return false;
		}
		int index = 0;
		int sendLen;
		//スタートタイマ
		Date currentTime = new Date();
		long startTime = currentTime.getTime();
		do{
			//送信データ作成
			if(sendData.DataLen-index>commSendSize){
				sendLen = commSendSize;
			}else{
				sendLen = (int)sendData.DataLen-index;
			}
			//送信
			try{
				_comm.writeData(sendData.Data,index,sendLen);
			}catch(CommDeviceException e){
				//Error
				throw e;
			} catch( Exception e){
				//無視
			}
			_logger.log( Level.INFO, "Firmware data send.");
			_logger.log( Level.INFO, Converter.convertBinaryToString( sendData.Data,index,sendLen));
			//送信バイト数を更新
			index += sendLen;
			//タイムアウトチェックタイマ
			currentTime = new Date();
			long endTime = currentTime.getTime();
			if(endTime-startTime>sendTimeout){
				_se.release(iD);
				return false;
			}
			try{
				Thread.sleep(1);
			}catch(Exception e){
				//無視
			}
		}while(sendData.DataLen>index);
		return true;
	}

	//ファームウェアバージョン取得コマンドの送信
	public boolean getFirmwareVersion() {
		// The whole command goes out in one write, not split by commSendSize; the semaphore is
		// released on both the failing and succeeding paths.
		byte[] Data = new byte[]{0x1d, 0x65, 0x52, 0x45, 0x41, 0x44, 0x46, 0x49, 0x58};
		long DataLen = Data.length;

		_se.acquire(iD);
		try{
			_comm.writeData(Data,0,(int)DataLen);
		}catch(Exception e){
			_se.release(iD);
			return false;
		}
		_logger.log(Level.INFO, "getFirmwareVersion.");
		_logger.log(Level.INFO,  Converter.convertBinaryToString( Data,0,(int)DataLen));

		_se.release(iD);

		return true;
	}

	/**
	 * Sends the reset command for the connection kind, then waits for the printer to restart:
	 * serial and parallel poll getPower_ON until it turns false and then true again, each phase
	 * limited to the timeout, while USB hands the wait to the receiving thread. Returns true only
	 * when the restart is seen; every false path releases the semaphore, and the timeouts and the
	 * USB failure also mark data sent.
	 */
	public boolean sendPowerRecoveryCommand() {
		int index = 0;
		int dataLen = 0;
		int sendLen = 0;
		int  timeout = 12000;
		byte[] ResetSendData = new byte[]{0x1b,0x3d,0x02,0x52,0x45,0x53,0x45,0x54,0x1b,0x3d,0x03};
		byte[] ResetSendData3 = new byte[]{0x1b,0x3d,0x02,0x52,0x45,0x53,0x45,0x54,0x33,0x1b,0x3d,0x03};
		// All three known kinds end up with G_RESET_WAITTIME; the 12000 ms default remains only
		// for an unknown kind.
		if(kindOfDevice == G_DEVICE_SERIAL) {
			timeout = G_RESET_WAITTIME;
		} else if(kindOfDevice == G_DEVICE_USB) {
			timeout = G_RESET_WAITTIME;
		} else if(kindOfDevice == G_DEVICE_PARALLEL) {
			timeout = G_RESET_WAITTIME;
		}
		_logger.log(Level.INFO, "Enter.");
		_se.acquire(iD);
		try {
			// Serial and parallel use the shorter command and USB the longer one; an unknown kind
			// keeps dataLen at zero and writes nothing.
			if(kindOfDevice == G_DEVICE_SERIAL) {
				dataLen = ResetSendData.length;
			} else if(kindOfDevice == G_DEVICE_USB) {
				dataLen = ResetSendData3.length;
			} else if(kindOfDevice == G_DEVICE_PARALLEL) {
				dataLen = ResetSendData.length;
			}
			index = 0;
			sendLen = 0;
			do {
				//送信データ作成
				if(dataLen - index > commSendSize) {
					sendLen = commSendSize;
				} else {
					sendLen = dataLen - index;
				}
				//送信
				if(kindOfDevice == G_DEVICE_SERIAL) {
					_comm.writeData(ResetSendData, index, sendLen);
					_logger.log( Level.INFO, Converter.convertBinaryToString( ResetSendData,index,sendLen));
				} else if(kindOfDevice == G_DEVICE_USB) {
					// Clears the flag that checkFirmwareReset polls on USB, before each chunk is
					// written.
					_comm.setResetSuccess(false);
					_comm.writeData(ResetSendData3, index, sendLen);
					_logger.log( Level.INFO, Converter.convertBinaryToString( ResetSendData3,index,sendLen));
				} else if(kindOfDevice == G_DEVICE_PARALLEL) {
					_comm.writeData(ResetSendData, index, sendLen);
					_logger.log( Level.INFO, Converter.convertBinaryToString( ResetSendData,index,sendLen));
				}
				//送信バイト数を更新
				index += sendLen;
				//送信スレッドとしても、動作スリープ
				try {
					Thread.sleep(1);
				} catch(Exception e) {
				}
			} while(dataLen > index);
			_logger.log(Level.INFO, "Data already sent.");
			if(kindOfDevice == G_DEVICE_SERIAL) {
				_currentTime = new Date();
				long start = _currentTime.getTime();
				long end;
				// Example: with a 12000 ms timeout, a power state still on after 12001 ms ends the
				// method with false.
				while(_comm.getPower_ON()) {
					_currentTime = new Date();
					end = _currentTime.getTime();
					if((end - start) > timeout) {//ダウン
						_logger.log(Level.WARNING,"sendErrorRecoveryCommand:Can not detect DSR OFF.");
						setDataSended(true);
						_se.release(iD);
						_logger.log(Level.INFO, "Exit.");
						return false;
					}
					// The sleeps are inside the try, so an interruption goes to the catch and
					// returns false with the semaphore released.
					Thread.sleep(1);
				}//電源OFFが検出されるまでループ
				_logger.log( Level.INFO,"DSR OFF:Detect" );

				_currentTime = new Date();
				start = _currentTime.getTime();
				while(!_comm.getPower_ON()) {
					_currentTime = new Date();
					end = _currentTime.getTime();
					if((end - start) > timeout) {//ダウン
						_logger.log(Level.WARNING, "sendErrorRecoveryCommand:Can not detect DSR ON.");
						setDataSended(true);
						_se.release(iD);
						_logger.log(Level.INFO, "Exit.");
						return false;
					}
					Thread.sleep(1);
				}//電源ONが検出されるまでループ
				_logger.log( Level.INFO,"DSR ON:Detect" );
			} else if(kindOfDevice == G_DEVICE_USB) {
				//Monitor Recovery
				if(!(_pdr.readErrorRecoveryCommand())) {
					setDataSended(true);
					_se.release(iD);
					_logger.log(Level.INFO, "Exit.");
					return false;
				}
			} else if(kindOfDevice == G_DEVICE_PARALLEL) {
				_currentTime = new Date();
				long start = _currentTime.getTime();
				long end;
				while(_comm.getPower_ON()) {
					_currentTime = new Date();
					end = _currentTime.getTime();
					if((end - start) > timeout) {//ダウン
						_logger.log(Level.WARNING,"sendErrorRecoveryCommand:Can not detect SELECT OFF.");
						setDataSended(true);
						_se.release(iD);
						_logger.log(Level.INFO, "Exit.");
						return false;
					}
					Thread.sleep(1);
				}//電源OFFが検出されるまでループ
				_logger.log( Level.INFO,"SELECT OFF:Detect" );

				_currentTime = new Date();
				start = _currentTime.getTime();
				while(!_comm.getPower_ON()) {
					_currentTime = new Date();
					end = _currentTime.getTime();
					if((end - start) > timeout) {//ダウン
						_logger.log(Level.WARNING, "sendErrorRecoveryCommand:Can not detect SELECT ON.");
						setDataSended(true);
						_se.release(iD);
						_logger.log(Level.INFO, "Exit.");
						return false;
					}
					Thread.sleep(1);
				}//電源ONが検出されるまでループ
				_logger.log( Level.INFO,"SELECT ON:Detect" );
			}
			// Reached only after the restart was seen, or immediately for an unknown kind, which
			// writes nothing and waits for nothing.
			setDataSended(true);
		} catch(Exception e) {
			_se.release(iD);
			_logger.log(Level.WARNING, "sendRecovery error.");
			return false;
		}
		_se.release(iD);
		_logger.log(Level.INFO, "Exit.");
		return true;
	}
	/**
	 * Sends the same per-kind reset command as sendPowerRecoveryCommand but returns as soon as it
	 * is written, without waiting for a restart and without touching isDataSended; false, with the
	 * semaphore released, if a write throws.
	 */
	public boolean sendErrorRecoveryCommand() {
		int index = 0;
		int dataLen = 0;
		int sendLen = 0;
		byte[] ResetSendData = new byte[]{0x1b,0x3d,0x02,0x52,0x45,0x53,0x45,0x54,0x1b,0x3d,0x03};
		byte[] ResetSendData3 = new byte[]{0x1b,0x3d,0x02,0x52,0x45,0x53,0x45,0x54,0x33,0x1b,0x3d,0x03};
		_logger.log(Level.INFO, "Enter.");
		_se.acquire(iD);
		try {
			if(kindOfDevice == G_DEVICE_SERIAL) {
				dataLen = ResetSendData.length;
			} else if(kindOfDevice == G_DEVICE_USB) {
				dataLen = ResetSendData3.length;
			} else if(kindOfDevice == G_DEVICE_PARALLEL) {
				dataLen = ResetSendData.length;
			}
			index = 0;
			sendLen = 0;
			do {
				//送信データ作成
				if(dataLen - index > commSendSize) {
					sendLen = commSendSize;
				} else {
					sendLen = dataLen - index;
				}
				//送信
				if(kindOfDevice == G_DEVICE_SERIAL) {
					_comm.writeData(ResetSendData, index, sendLen);
					_logger.log( Level.INFO, Converter.convertBinaryToString( ResetSendData,index,sendLen));
				} else if(kindOfDevice == G_DEVICE_USB) {
					_comm.setResetSuccess(false);
					_comm.writeData(ResetSendData3, index, sendLen);
					_logger.log( Level.INFO, Converter.convertBinaryToString( ResetSendData3,index,sendLen));
				} else if(kindOfDevice == G_DEVICE_PARALLEL) {
					_comm.writeData(ResetSendData, index, sendLen);
					_logger.log( Level.INFO, Converter.convertBinaryToString( ResetSendData,index,sendLen));
				}

				//送信バイト数を更新
				index += sendLen;
				//送信スレッドとしても、動作スリープ
				try {
					Thread.sleep(1);
				} catch(Exception e) {
				}
			} while(dataLen > index);
			_logger.log(Level.INFO, "Data already sent.");
		} catch(Exception e) {
			_se.release(iD);
			_logger.log(Level.WARNING, "sendRecovery error.");
			return false;
		}
		_se.release(iD);
		_logger.log(Level.INFO, "Exit.");
		return true;
	}
	public synchronized void setErrorCommandRecovery(boolean value) {
		isErrorCommandRecovery = value;
	}

	/**
	 * Waits, without the semaphore, for the device's power state to turn off and then back on,
	 * returning true only if both happen in time. The off phase allows 60000 ms when the logical
	 * device has either model flag, otherwise the kind's timeout; the on phase always uses the
	 * kind's timeout. Any exception, including an interruption during the sleeps, returns false.
	 */
	public boolean checkFirmwareSended() {
		/*
			このメソッドはファームウェアの初回起動を
			判断させるためのものである。
			一度電源が落ちて上がることを動作指標とする。
		*/

		int timeout = 12000;
		if(kindOfDevice == G_DEVICE_SERIAL) {
			timeout = G_RESET_WAITTIME;
		} else if(kindOfDevice == G_DEVICE_USB) {
			timeout = resetTimeout;
			// On USB the reset-success flag is cleared before waiting, and the timeout comes from
			// the constructor's rTimeout.
			_comm.setResetSuccess(false);
		} else if(kindOfDevice == G_DEVICE_PARALLEL) {
			timeout = G_RESET_WAITTIME;
		}
		long start;
		long end;
		try {
			_currentTime = new Date();
			start = _currentTime.getTime();
			while(_comm.getPower_ON()) {
				_currentTime = new Date();
				end = _currentTime.getTime();
				if(logicalDevice.bPR1000 || logicalDevice.bPR510II) {
					//タイムオーバー時間を60秒に変更
					if((end - start) > 60000) {//ダウン
						_logger.log(Level.WARNING, "checkFirmwareSended:Can not detect DSR OFF.");
						return false;
					}
				} else {
					if((end - start) > timeout) {//ダウン
						_logger.log(Level.WARNING, "checkFirmwareSended:Can not detect DSR OFF.");
						return false;
					}
				}
				Thread.sleep(1);
			}//電源OFFが検出されるまでループ
			_logger.log( Level.INFO,"DSR OFF:Detect(checkFirmwareSended)" );
			// The second timer starts from the last clock reading of the first loop rather than a
			// fresh one.
			start = _currentTime.getTime();
			while(!_comm.getPower_ON()) {
				_currentTime = new Date();
				end = _currentTime.getTime();
				if((end - start) > timeout) {//ダウン
					_logger.log(Level.WARNING, "checkFirmwareSended:Recovery can not detect.");
					return false;
				}
				Thread.sleep(1);
			}//電源ONが検出されるまでループ
			_logger.log( Level.INFO, "DSR ON:Detect(checkFirmwareSended)");
		} catch(Exception e) {
			_logger.log( Level.INFO, "Error occurred(checkFirmwareSended)");
			return false;
		}
		return true;
	}

	/**
	 * Confirms a reset per connection kind: serial and parallel wait for power to turn off and
	 * then on, while USB waits for the device's reset-success flag, each phase limited to
	 * G_RESET_WAITTIME. An unknown kind returns true without waiting, and any exception returns
	 * false.
	 */
	public boolean checkFirmwareReset() {
		int timeout = 12000;
		if(kindOfDevice == G_DEVICE_SERIAL) {
			timeout = G_RESET_WAITTIME;
		} else if(kindOfDevice == G_DEVICE_USB) {
			timeout = G_RESET_WAITTIME;
		} else if(kindOfDevice == G_DEVICE_PARALLEL) {
			timeout = G_RESET_WAITTIME;
		}
		long start;
		long end;
		if(kindOfDevice == G_DEVICE_SERIAL) {
			try {
				_currentTime = new Date();
				start = _currentTime.getTime();
				while(_comm.getPower_ON()) {
					_currentTime = new Date();
					end = _currentTime.getTime();
					if((end - start) > timeout) {//ダウン
						_logger.log(Level.WARNING, "checkFirmwareSended:Can not detect DSR OFF.");
						return false;
					}
					Thread.sleep(1);
				}//電源OFFが検出されるまでループ
				_logger.log( Level.INFO,"DSR OFF:Detect(checkFirmwareSended)" );
				start = _currentTime.getTime();
				while(!_comm.getPower_ON()) {
					_currentTime = new Date();
					end = _currentTime.getTime();
					if((end - start) > timeout) {//ダウン
						_logger.log(Level.WARNING, "checkFirmwareSended:Recovery can not detect.");
						return false;
					}
					Thread.sleep(1);
				}//電源ONが検出されるまでループ
				_logger.log( Level.INFO, "DSR ON:Detect(checkFirmwareSended)");
			} catch(Exception e) {
				_logger.log( Level.INFO, "Error occurred(checkFirmwareSended)");
				return false;
			}
			return true;
		} else if(kindOfDevice == G_DEVICE_USB) {
			try {
				_currentTime = new Date();
				start = _currentTime.getTime();
				// The flag was cleared by sendPowerRecoveryCommand or sendErrorRecoveryCommand
				// before their USB writes, so this waits for a later report from the device.
				while(!_comm.getResetSuccess()) {
					_currentTime = new Date();
					end = _currentTime.getTime();
					if((end - start) > timeout) {//ダウン
						_logger.log(Level.WARNING,"checkFirmwareSended:Recovery can not detect.");
						return false;
					}
					Thread.sleep(1);
				}//リセット成功が検出されるまでループ
				_logger.log(Level.INFO,"Reset Success(checkFirmwareSended)");
			} catch(Exception e) {
				_logger.log(Level.INFO,"Error occurred(checkFirmwareSended)");
				return false;
			}
			return true;
		} else if(kindOfDevice == G_DEVICE_PARALLEL) {
			try {
				_currentTime = new Date();
				start = _currentTime.getTime();
				while(_comm.getPower_ON()) {
					_currentTime = new Date();
					end = _currentTime.getTime();
					if((end - start) > timeout) {//ダウン
						_logger.log(Level.WARNING, "checkFirmwareSended:Can not detect SELECT OFF.");
						return false;
					}
					Thread.sleep(1);
				}//電源OFFが検出されるまでループ
				_logger.log( Level.INFO,"SELECT OFF:Detect(checkFirmwareSended)" );
				start = _currentTime.getTime();
				while(!_comm.getPower_ON()) {
					_currentTime = new Date();
					end = _currentTime.getTime();
					if((end - start) > timeout) {//ダウン
						_logger.log(Level.WARNING, "checkFirmwareSended:Recovery can not detect.");
						return false;
					}
					Thread.sleep(1);
				}//電源ONが検出されるまでループ
				_logger.log( Level.INFO, "SELECT ON:Detect(checkFirmwareSended)");
			} catch(Exception e) {
				_logger.log( Level.INFO, "Error occurred(checkFirmwareSended)");
				return false;
			}
			return true;
		}
		return true;
	}
/**
 * データ受信スレッド、データ処理スレッドの参照セット
 * @param pdr データ受信スレッドクラス　DataRecvThread
 * @param pd　データ処理スレッドクラス DataThread
 */
	public synchronized void setDataRecvThread(POSPrinterDataRecvThread pdr) {
		// Needed before start for parallel and USB, and by sendPowerRecoveryCommand on USB.
		_pdr = pdr;
	}
	public synchronized void setDataThread(POSPrinterDataThread pd) {
		// Needed before start for parallel and USB, where each pass pushes the power state to it.
		_pd = pd;
	}
}
