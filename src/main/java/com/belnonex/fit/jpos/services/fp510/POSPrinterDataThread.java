/*
 * Runs the print pipeline for one printer. It takes jobs from a priority queue and a normal queue,
 * turns their tokens into bytes, tags each with a process ID and hands them to a send thread. It
 * then waits for the send flag and for a reply flag, with a timeout. Asynchronous jobs are also
 * copied into a remain queue, so that after a printer error or timeout the response to an
 * ErrorEvent decides whether those jobs are requeued for retry or dropped. Status bytes fed into
 * checkStatusUpdate set the error flags that throwPrinterException checks around every send. Call
 * setLogger and setEventThread before start, because run logs at once and every event path
 * enqueues on _pe.
 */
package com.belnonex.fit.jpos.services.fp510;

import com.belnonex.fit.jpos.util.fp510.AsyncCheckQueue;
import com.belnonex.fit.jpos.util.fp510.CommDevice;
import com.belnonex.fit.jpos.util.fp510.CommDeviceException;
import com.belnonex.fit.jpos.util.fp510.DrawerEventQueue;
import com.belnonex.fit.jpos.util.fp510.IFP510Const;
import com.belnonex.fit.jpos.util.fp510.IPrinterConst;
import com.belnonex.fit.jpos.util.fp510.ITokenParameter;
import com.belnonex.fit.jpos.util.fp510.LogicalDevice;
import com.belnonex.fit.jpos.util.fp510.OSType;
import com.belnonex.fit.jpos.util.fp510.Queue;
import com.belnonex.fit.jpos.util.fp510.SendQueueData;
import com.belnonex.fit.jpos.util.fp510.SendReamainQueueData;
import com.belnonex.fit.jpos.util.fp510.SendToken;
import com.belnonex.fit.jpos.util.fp510.Token;
import com.belnonex.fit.jpos.util.fp510.TokenConverter;

import java.io.ByteArrayOutputStream;
import java.io.File;
import java.io.FileInputStream;
import java.util.logging.Level;
import java.util.logging.Logger;

import jpos.JposConst;
import jpos.JposException;
import jpos.POSPrinterConst;
import jpos.events.DirectIOEvent;
import jpos.events.ErrorEvent;
import jpos.events.OutputCompleteEvent;
import jpos.events.StatusUpdateEvent;

/*******************************************************************
 * POSPrinterDataThread
 ******************************************************************/
public class POSPrinterDataThread extends Thread
		implements JposConst,POSPrinterConst,ITokenParameter,IPrinterConst,IFP510Const
{
	private Logger _logger;

	/**
	 * Filled by enqueueSendQueue. getSendQueue reads it only when the priority queue is empty.
	 */
	private Queue	_dataQueue;
	/**
	 * Drained before _dataQueue. Retried asynchronous jobs are pushed onto its head, so they go
	 * out before anything queued later.
	 */
	private Queue	_dataPriorityQueue;
	/**
	 * Copies of asynchronous jobs that have been sent but not yet cleared. The main loop checks
	 * the head for errors and timeouts, and deleteRemainData removes entries by output ID.
	 */
	public	AsyncCheckQueue _dataRemainQueue;

	private POSPrinterEventThread _pe;
	private POSPrinterDataSendThread _pds;
	private POSPrinterDataRecvThread _pdr;
	private POSPrinterDSRCheckThread _pdd;
	private DrawerEventQueue _dwQueue = null;

	/**
	 * Scratch buffer reset and reused by run, getSendQueue and appendProcessID. All three run on
	 * this thread, so their uses must stay strictly sequential.
	 */
	private ByteArrayOutputStream byteArray;
	/**
	 * Reused as a clock. The success path of run reads the value last stored here to refresh the
	 * remain-queue timeout.
	 */
	private java.util.Date currentTime;

	private boolean isthreadStop = false;
	private boolean PowerNotify = false;
	private boolean FlagWhenIdle = false;

	/**
	 * Error and paper flags written back at the end of checkStatusUpdate and read by
	 * throwPrinterException and queryStatusUpdateEvent.
	 */
	private boolean RecNearEmpty = false;
	private boolean RecEmpty = false;
	private boolean CoverOpen = false;
	private boolean HeadTempError = false;
	private boolean FatalError = false;
	private boolean PowerOffline = false;
	private boolean BlackMarkError = false;
	private boolean CutterJamError = false;

	private byte[] StatusData;
	private byte[] checkIdleData;
	/**
	 * Fixed seven-byte prefix that appendProcessID writes before the four ID characters of every
	 * job.
	 */
	private byte[] checkProcessIDData;

	/**
	 * When true, the drawer bit is read the other way round: a set bit reports open instead of
	 * closed.
	 */
	private boolean InvertDrawerStatus;
	/**
	 * Passed to the send thread when run starts. It also decides whether checkStatusUpdate runs
	 * errorRecovery once all errors have cleared.
	 */
	private boolean ErrorCommandRecovery = true;

	/**
	 * Milliseconds, compared against differences of Date.getTime values. It bounds the waits for
	 * the send thread, for a reply, for the firmware version and for remain-queue entries.
	 */
	private int	SendTimeout;

	/**
	 * -1 means none. A job whose OutputID equals this value gets no process ID appended, and run
	 * resets the field to -1 when it sends that job.
	 */
	private int	FWOutputID = -1;

	/**
	 * Cleared when a status frame carries the firmware error bit. A false value ends the reply
	 * wait in run and stops the block loop in updateFirmware.
	 */
	private boolean FWDownLoadCheck = true;
	/**
	 * Latched by the same status bit. updateFirmware checks it after the whole file has been sent.
	 */
	private boolean FWDownLoadErr = false;

	private boolean BlackMarkEnabled = false;

	private int ID;
	private CommDevice _comm;
	/**
	 * Selects which helper threads run starts and stops, and the firmware block size.
	 */
	private int KindOfDevice = G_DEVICE_SERIAL;
	private int RecoverTimeout = 12000;

	/**
	 * Largest firmware block written per call in updateFirmware.
	 */
	private int CommSendSize = G_COMMSENDSIZE_SER;
	/**
	 * Handshake for error events. run clears it before queueing an ErrorEvent and spins until
	 * setErrorEventComplete(true) is called from elsewhere.
	 */
	private boolean ErrorEventComplete = true;
	private LogicalDevice logicalDevice = null;


	public POSPrinterDataThread(CommDevice com,
			int timeout,boolean blackMarkEnabled,int id,int kind, int ROMRecoveryTimeout, LogicalDevice _ld)
	{
		logicalDevice = _ld;
		_comm = com;
		ID = id;
		KindOfDevice = kind;
		// An unmatched kind keeps the serial block size set in the field initializer.
		if(KindOfDevice==G_DEVICE_SERIAL)
			CommSendSize = G_COMMSENDSIZE_SER;
		else if(KindOfDevice==G_DEVICE_USB)
			CommSendSize = G_COMMSENDSIZE_USB;
		else if(KindOfDevice==G_DEVICE_PARALLEL)
			CommSendSize = G_COMMSENDSIZE_PAR;
		RecoverTimeout = ROMRecoveryTimeout;

		_dataQueue = new Queue();
		_dataPriorityQueue = new Queue();

		_dataRemainQueue = new AsyncCheckQueue();

		StatusData = new byte[4];

		// The helper threads are only created here. run starts them.
		checkProcessIDData = new byte[7];
		checkProcessIDData[0] = 0x1d;
		checkProcessIDData[1] = 0x28;
		checkProcessIDData[2] = 0x48;
		checkProcessIDData[3] = 0x06;
		checkProcessIDData[4] = 0x00;
		checkProcessIDData[5] = 0x30;
		checkProcessIDData[6] = 0x30;		//30 30

		// Drawer open and close events go to the queue returned for this ID, not to the event
		// thread.
		_dwQueue = DrawerEventQueue.getInstance(ID);
		byteArray = new ByteArrayOutputStream();

		_pds = new POSPrinterDataSendThread(com, ID, KindOfDevice, RecoverTimeout,logicalDevice);
		_pdr = new POSPrinterDataRecvThread(com, KindOfDevice,RecoverTimeout);
		_pdd = new POSPrinterDSRCheckThread(com);

		SendTimeout = timeout;
		BlackMarkEnabled = blackMarkEnabled;
	}

	public synchronized void setLogger(Logger log)
	{
		_logger = log;
	}

	public synchronized void setInvertDrawerStatus(boolean value)
	{
		InvertDrawerStatus = value;
	}

	public synchronized void setErrorCommandRecovery(boolean value)
	{
		ErrorCommandRecovery = value;
	}

	public synchronized void setEventThread(POSPrinterEventThread pe)
	{
		_pe = pe;
	}

	private synchronized boolean getThreadStopFlag()
	{
		return isthreadStop;
	}

	public synchronized void setThreadStopFlag(boolean value)
	{
		isthreadStop = value;
	}

	private synchronized boolean getPowerNotify()
	{
		return PowerNotify;
	}

	public synchronized void setPowerNotify(boolean value)
	{
		PowerNotify = value;
	}

	private synchronized boolean getFlagWhenIdle()
	{
		return FlagWhenIdle;
	}

	public synchronized void setFlagWhenIdle(boolean value)
	{
		FlagWhenIdle = value;
	}

	public synchronized void setPowerOffline(boolean value)
	{
		PowerOffline = value;
	}

	//*********************************************************************
	// 送信Data処理
	//*********************************************************************
	public void run()
	{
		// The loop runs until setThreadStopFlag(true). Each pass sends at most one job and blocks
		// until that job is sent, answered, failed or timed out. It then checks for idle and
		// checks the head of the remain queue.
		SendQueueData sq = null;
		SendReamainQueueData srq;
		ErrorEvent e;
		StatusUpdateEvent status;
		byte[] bufData ={0x1d, 'e', 'R', 'E', 'A', 'D', 'F', 'I', 'X'};

		// Both branches below choose SendTimeout, so the firmware job and ordinary jobs share the
		// same limit.
		int usingSendTimeout = SendTimeout;
		long start,end;

		_logger.log(Level.INFO,"Enter");

		//*******************************************************************
		// Receive Thread及びDSR Check Threadの起動
		//*******************************************************************
		_pdr.setLogger(_logger);
		// Serial devices get their own receive and DSR check threads. For USB and parallel, the
		// receive object is not started but handed to the send thread through setDataRecvThread.
		_pdr.setDataThread(this);

		_pds.setLogger(_logger);
		_pds.setErrorCommandRecovery(ErrorCommandRecovery);

		_pdd.setLogger(_logger);
		_pdd.setDataThread(this);

		if(KindOfDevice == G_DEVICE_USB ||
				KindOfDevice == G_DEVICE_PARALLEL)
		{
			_pds.setDataThread(this);
		}
		else
		{
			_logger.log(Level.INFO, "DSR Check Thread Started.");
			_pdd.start();
			_pds.setDataThread(this);
		}

		if(KindOfDevice == G_DEVICE_USB ||
				KindOfDevice == G_DEVICE_PARALLEL)
		{
			_pds.setDataRecvThread(_pdr);
		}
		else
		{
			_logger.log(Level.INFO, "Data Receive Thread Started.");
			_pdr.start();
		}

		_logger.log(Level.INFO, "Data Send Thread Started.");
		_pds.start();

		//*******************************************************************
		// メインループ(待機)
		//*******************************************************************
		while(getThreadStopFlag() == false)
		{
			//*******************************************************************
			// 送信Queueデータ処理
			//*******************************************************************
			try
			{
				// Cleared first so that an exception inside getSendQueue leaves sq null and the
				// pass skips sending.
				sq = null;
				sq = getSendQueue();
			}
			//*******************************************************************
			// 送信Queueデータ処理時にExceptionが発生
			//*******************************************************************
			catch(Exception e1)
			{
			}

			//*******************************************************************
			// 送信Data処理
			//*******************************************************************
			if(sq!= null)
			{
				//*******************************************************************
				// 非同期印字処理(再送用Queueへデータを保存)
				//*******************************************************************
				if(sq.isAsync)
				{
					srq = new SendReamainQueueData();
					byteArray.reset();
					// The copy is taken before appendProcessID appends the 11-byte ID, so a
					// retried item is resent without its old ID. It is then tagged again when it
					// passes through here.
					byteArray.write(sq.Data,0,(int)sq.DataLen);
					srq.Data = byteArray.toByteArray();
					srq.DataLen = sq.Data.length;
					srq.OutputID = sq.OutputID;
					srq.sendToken = null;
					srq.isAsync = sq.isAsync;
					srq.Target = sq.Target;
					srq.NotifyObject = sq.NotifyObject;
					srq.ErrorStatus = 0;
					srq.ErrorExtendStatus = 0;
					// With isRetry set, getSendQueue returns the copy as it is, with no token
					// conversion. SendTime is the reference for the timeout check on the
					// remain-queue head.
					srq.isRetry = true;
					currentTime = new java.util.Date();
					srq.SendTime = currentTime.getTime();
					_dataRemainQueue.enQueue(srq);
				}

				//*******************************************************************
				// 送信DataにProcessIDを付加する(非同期印字処理時はOutputIDを付加する)
				//*******************************************************************
				if(sq.OutputID != FWOutputID)
				{
					// Asynchronous jobs carry their OutputID in the tag. Synchronous jobs pass 0,
					// which appendProcessID writes as four spaces.
					if(sq.isAsync)
						appendProcessID(sq.OutputID,sq);
					else
						appendProcessID(0,sq);
				}

				//*******************************************************************
				// 送信Data送信処理　エラー処理
				//*******************************************************************
				try
				{
					try
					{
						// A flag already raised skips the send completely, and its code is stored
						// as this job's error.
						throwPrinterException();
					}
					catch(JposException je)
					{
						throw je;
					}
					try
					{
						//*******************************************************************
						// 前回の送信データが処理されるまでloop(TimeOut付き)
						//*******************************************************************
						if(sq.OutputID == FWOutputID)
						{
							// Clearing FWOutputID here makes the skip of the process ID apply to
							// one job only.
							usingSendTimeout = SendTimeout;
							setFWOutputID(-1);
						}
						else
							usingSendTimeout = SendTimeout;
						currentTime = new java.util.Date();
						start = currentTime.getTime();
						// Waits for the send thread to take the previous data. If the timeout
						// expires, the loop breaks and the new data is still handed over.
						while(_pds.getData()!= null)
						{
							currentTime = new java.util.Date();
							end = currentTime.getTime();
							if(end - start>usingSendTimeout)
								break;
							Thread.sleep(1);
						}
					}
					catch(Exception e1)
					{
					}

					// The sent flag is cleared before setData, so the wait below can only end on
					// this job's completion.
					_pds.setDataSended(false);

					//*******************************************************************
					// 非同期印字時は応答待ちをしない
					//*******************************************************************
					if(sq.isAsync)
						_pdr.setDataReceived(true);
					else
						_pdr.setDataReceived(false);

					// Asynchronous jobs had the received flag set just above, so the reply wait
					// ends at once. Synchronous jobs wait for the receive side to set it.
					_pds.setData(sq.Data);

					//*******************************************************************
					// 送信処理がなされるまでloop
					//*******************************************************************
					currentTime = new java.util.Date();
					start = currentTime.getTime();
					// This wait has no timeout. It ends only when the send thread sets the sent
					// flag or when a printer error flag is raised.
					while(true)
					{
						//*******************************************************************
						// プリンタエラー判定
						//*******************************************************************
						try
						{
							throwPrinterException();
						}
						catch(JposException je)
						{
							throw je;
						}
						if(_pds.getDataSended())
							break;
						try
						{
							Thread.sleep(1);
						}
						catch(Exception e1)
						{
						}
					}

					sq.ErrorStatus = 0;
					sq.ErrorExtendStatus = 0;
					currentTime = new java.util.Date();
					start = currentTime.getTime();
					//*******************************************************************
					// 応答がくるまでloop(TimeOut付き)
					//*******************************************************************
					do{
						// A firmware error reported by status ends the reply wait as if a reply
						// had arrived. The check flag is re-armed for the next job.
						if(getFWDownLoadCheck()==false)
						{
							setFWDownLoadCheck(true);
							_pdr.setDataReceived(true);
						}

						if(_pdr.getDataReceived()==true)
							break;

						try
						{
							//*******************************************************************
							// プリンタエラー判定
							//*******************************************************************
							throwPrinterException();
						}
						catch(JposException je1)
						{
							// The received flag is cleared before rethrowing, so a late reply for
							// the failed job is not taken as the next job's reply.
							_pdr.setDataReceived(false);
							throw je1;
						}

						try
						{
							Thread.sleep(1);
						}
						catch(Exception e1)
						{
						}
						currentTime = new java.util.Date();
						end = currentTime.getTime();
						// Example: with SendTimeout 5000 and start at 1000 ms, this throws on the
						// first check after the clock passes 6000 ms.
						if(end - start > usingSendTimeout)
						{
							_logger.log(Level.INFO,"Time Out. Failed Data Recieving.");
							throw new JposException(JPOS_E_TIMEOUT,0,"Timeout Happen.");
						}
					}while(true);
				}
				//*******************************************************************
				// エラー処理
				//*******************************************************************
				catch(JposException je)
				{
					// Every failure in the try, including the timeout, ends up as codes on the job
					// rather than as an exception leaving run.
					sq.ErrorStatus = je.getErrorCode();
					sq.ErrorExtendStatus = je.getErrorCodeExtended();
				}

			   	// Runs after every job, failed or not. It resets the version check flag and tells
			   	// the send thread to stop sending.
			   	setFWVersionCheck(false);
				_pds.setStopSendData(true);
				//*******************************************************************
				// 同期印字処理
				//*******************************************************************
			   	if(sq.isAsync == false)
			   	{
			   		// Wakes the caller that submitted the synchronous job. Errors are left in
			   		// ErrorStatus for that caller, and no ErrorEvent is raised here.
			   		try{sq.setDataSendComplete(true);}catch(Exception e1){}
			   	}
				//*******************************************************************
				// 非同期印字処理
				//*******************************************************************
		   		else
		   		{
		   			//*******************************************************************
					// エラーが発生しなかった場合の処理
		   			//*******************************************************************
		   			if(sq.ErrorStatus==0)
					{
						((FP510POSPrinter)sq.NotifyObject).setErrorState(1,0,"");

		   				// Moves the remain-queue timeout reference for this OutputID to the time
		   				// last read in the reply loop. Entries that are still waiting for a later
		   				// confirmation are then not timed out from their enqueue time.
		   				if(!_dataRemainQueue.isEmpty())
						{
				   			//*******************************************************************
				   			// 送信Remain Queueのタイムアウト基準時刻を更新
				   			//*******************************************************************
				   			_dataRemainQueue.resetSendTimeout(sq.OutputID, currentTime.getTime());
						}
		   			}
					//*******************************************************************
					// エラーが発生した場合の処理(印字エラー)
		   			//*******************************************************************
		   			else
		   			{
						_logger.log(Level.WARNING,"Error Event Happen.");

						//*******************************************************************
						// Error Event発生
						//*******************************************************************
						setErrorEventComplete(false);
						// The event starts with JPOS_ER_RETRY. The listener may change it through
						// setErrorResponse, and that choice is read once the handshake completes.
						e = new ErrorEvent(this,sq.ErrorStatus,sq.ErrorExtendStatus,JPOS_EL_OUTPUT,JPOS_ER_RETRY);
						_pe.enQueue(e);
			   			((FP510POSPrinter)sq.NotifyObject).setState(JPOS_S_ERROR);
						_logger.log(Level.INFO,"Thread Block.");

			   			//*******************************************************************
						// エラーイベント処理完了まで待機
						//*******************************************************************
						do{
							try
							{
								Thread.sleep(1);
							}
							catch(Exception e1)
							{}
						}while(getErrorEventComplete() == false);

						//*******************************************************************
						// リトライ
						//*******************************************************************
						if(e.getErrorResponse() == JPOS_ER_RETRY)
						{
							// Moving the remain queue from tail to head keeps the original order.
							// With A, B, C remaining, C is pushed first, then B, then A, which
							// leaves A, B, C at the front of the priority queue.
							_logger.log(Level.WARNING,"Error Event Retry.");

							((FP510POSPrinter)sq.NotifyObject).setState(JPOS_S_BUSY);

							//*******************************************************************
				   			// 送信LTOMSG(印字処理)リトライ処理(送信Remain QueueのTailをHeadへ設定)
				   			//*******************************************************************
							while(!_dataRemainQueue.isEmpty())
								_dataPriorityQueue.enQueueHead(_dataRemainQueue.deQueueTail());
						}
						//*******************************************************************
						// エラークリア
						//*******************************************************************
						else
						{
							_logger.log(Level.WARNING,"Error Event Clear.");

				   			((FP510POSPrinter)sq.NotifyObject).setState(JPOS_S_BUSY);
							// Clearing discards every unconfirmed asynchronous job, not only the
							// failed one.
							while(!_dataRemainQueue.isEmpty())
								_dataRemainQueue.deQueue();
						}
		   			}
		   		}
			}

			//*******************************************************************
		   	// 処理終了チェック
			//*******************************************************************
			try
			{
				//*******************************************************************
				// 送信Queueが全て処理完了したので
				// StatusUpdateEvent(Idle)の発行とフラグのクリア
				//*******************************************************************
				queryDataQueue();
				// StatusUpdateEvent(IDLE) is sent only when an application armed FlagWhenIdle. The
				// flag is cleared at once, so the event fires once per arming.
				if(_dataQueue.isEmpty() && _dataPriorityQueue.isEmpty() &&
						_dataRemainQueue.isEmpty()  && getFlagWhenIdle())
				{
					status = new StatusUpdateEvent(this,PTR_SUE_IDLE);
					_pe.enQueue(status);
					setFlagWhenIdle(false);
				}
				// Yields between passes so that an empty queue does not spin at full CPU.
				Thread.sleep(1);
			}
			catch(Exception e1)
			{
			}

			//*******************************************************************
			// 非同期印字エラー処理
			//*******************************************************************
			if(!_dataRemainQueue.isEmpty())
			{
				try
				{
					// Only the oldest unconfirmed job is checked. A printer error or a timeout on
					// it stands for the whole remain queue.
					srq = (SendReamainQueueData)_dataRemainQueue.peek();
					try
					{
						//*******************************************************************
						// プリンタエラー判定
						//*******************************************************************
						throwPrinterException();

						//*******************************************************************
						// 送信LTOMSG(印字処理)タイムアウトチェック
						//*******************************************************************
						currentTime = new java.util.Date();
						end = currentTime.getTime();
						// Example: SendTime 10000 and SendTimeout 5000 mark the entry as timed out
						// on any check after 15000 ms.
						if(end - srq.SendTime > SendTimeout)
						{
							srq.ErrorStatus = JPOS_E_TIMEOUT;
						}
					}
					catch(JposException je)
					{
						//*******************************************************************
						// エラー情報の保存
						//*******************************************************************
						srq.ErrorStatus = je.getErrorCode();
						srq.ErrorExtendStatus = je.getErrorCodeExtended();
					}

					//*******************************************************************
					// エラーイベント処理
					//*******************************************************************
					if(srq.ErrorStatus!=0)
					{
						_logger.log(Level.WARNING,"Error Event Happen.");

						//*******************************************************************
						// Error Event発生
						//*******************************************************************
						setErrorEventComplete(false);
						e = new ErrorEvent(this,srq.ErrorStatus,srq.ErrorExtendStatus,JPOS_EL_OUTPUT,JPOS_ER_RETRY);
						_pe.enQueue(e);
			   			((FP510POSPrinter)srq.NotifyObject).setState(JPOS_S_ERROR);
						_logger.log(Level.INFO,"Thread Block.");

			   			//*******************************************************************
						// エラーイベント処理完了まで待機
						//*******************************************************************
						do{
							try
							{
								Thread.sleep(1);
							}
							catch(Exception e1)
							{}
						}while(getErrorEventComplete() == false);

						//*******************************************************************
						// リトライ
						//*******************************************************************
						if(e.getErrorResponse() == JPOS_ER_RETRY)
						{
							_logger.log(Level.WARNING,"Error Event Retry.");

							((FP510POSPrinter)srq.NotifyObject).setState(JPOS_S_BUSY);

							//*******************************************************************
				   			// 送信LTOMSG(印字処理)リトライ処理(送信Remain QueueのTailをHeadへ設定)
				   			//*******************************************************************
							while(!_dataRemainQueue.isEmpty())
								_dataPriorityQueue.enQueueHead(_dataRemainQueue.deQueueTail());
						}
						//*******************************************************************
						// エラークリア
						//*******************************************************************
						else
						{
							//*******************************************************************
							// 未印字のデータを送信Remain Queueから削除処理
							//*******************************************************************
							while(!_dataRemainQueue.isEmpty())
								_dataRemainQueue.deQueue();

							_logger.log(Level.WARNING,"Error Event Clear.");

				   			((FP510POSPrinter)srq.NotifyObject).setState(JPOS_S_IDLE);
						}
					}
				}
				catch(Exception e2)
				{
				}
			}
		}

		//*******************************************************************
		// 作成したThreadの停止処理(Sendタスク)
		//*******************************************************************
		try
		{
			// Each helper gets up to two seconds to leave on its own after its stop flag is set,
			// and is then stopped by force.
			_pds.setThreadStopFlag(true);
			_pds.join(2000);
			_pds.stop();
			_logger.log(Level.INFO,"Data Send Thread Stopped.");
		}
		catch(Exception e2)
		{
			_logger.log(Level.SEVERE,"Exception:Data Send Thread Can't Stopped.",e2);
		}

		//*******************************************************************
		// 作成したThreadの停止処理(Receiveタスク)
		//*******************************************************************
		try
		{
			// Only serial devices started a receive and a DSR check thread, so only they are
			// stopped here.
			if(KindOfDevice != G_DEVICE_USB &&
					KindOfDevice != G_DEVICE_PARALLEL)
			{
				_pdr.setThreadStopFlag(true);
				_pdr.join(2000);
				_pdr.stop();
				_logger.log(Level.INFO,"Data Receive Thread Stopped.");
			}
		}
		catch(Exception e2)
		{
			_logger.log(Level.SEVERE,"Exception:Data Recieve Thread Can't Stopped.",e2);
		}

		//*******************************************************************
		// 作成したThreadの停止処理(DSRCheckタスク)
		//*******************************************************************
		try
		{
			if(KindOfDevice != G_DEVICE_USB &&
					KindOfDevice != G_DEVICE_PARALLEL)
			{
				_pdd.setThreadStopFlag(true);
				_pdd.join(2000);
				_pdd.stop();
				_logger.log(Level.INFO,"DSR Check Thread Stopped.");
			}
		}
		catch(Exception e2)
		{
			_logger.log(Level.SEVERE,"Exception:DSR Check Thread Can't Stopped.",e2);
		}

		//*******************************************************************
		// 終了処理のためのQueueのﾃﾞｰﾀを全て削除する
		//*******************************************************************
		do
		{
			// Drains the priority and normal queues by dequeuing until getSendQueue returns null.
			// The remain queue is left untouched.
			try
			{
				sq = getSendQueue();
			}
			catch(Exception e1)
			{
				sq = null;
			}
		}while(sq != null);
	}

	//*******************************************************************
	// PrinterException処理
	//*******************************************************************
	private void throwPrinterException() throws JposException
	{
		// Only the first raised flag is reported, in this order. With the cover open and the paper
		// out, callers see the cover error.
		if(PowerOffline)
   			throw new JposException(JPOS_E_OFFLINE,0,"PowerOffline Happen.");
		else if(FatalError)
			throw new JposException(JPOS_E_EXTENDED,JPOS_FIT_EPTR_FATAL,"FetalError Happen.");
		else if(HeadTempError)
			throw new JposException(JPOS_E_EXTENDED,JPOS_FIT_EPTR_OVERHEAT,"Head Hot Happen.");
		else if(CoverOpen)
			throw new JposException(JPOS_E_EXTENDED,JPOS_EPTR_COVER_OPEN,"CoverOpen Happen.");
		else if(RecEmpty)
			throw new JposException(JPOS_E_EXTENDED,JPOS_EPTR_REC_EMPTY,"RecEmpty Happen.");
		else if(BlackMarkError)
			throw new JposException(JPOS_E_EXTENDED,JPOS_FIT_EPTR_BLACKMARK,"BlackMark Error Happen.");
		else if(CutterJamError)
			throw new JposException(JPOS_E_EXTENDED,JPOS_FIT_EPTR_CUTTERJAM,"CutterJam Error Happen.");
	}

	//*******************************************************************
	// プリンタ状態処理
	//*******************************************************************
	public void checkStatusUpdate(byte[] data)
	{
		// Accepts a four-byte status frame only when data[3] is 15, 79 or 47. All other frames
		// change no state and raise no event. Changes are built on local copies and stored in the
		// fields only at the end, and each f...Happen flag marks a change in either direction. The
		// drawer event is queued on every accepted frame, whether or not the drawer changed.
		boolean fCoverOpenHappen=false;
		boolean fRecNearEmptyHappen=false;
		boolean fRecEmptyHappen=false;
		boolean fRecHeadTempErrorHappen=false;
		boolean fFatalError = false;
		boolean fBlackMarkErrorHappen=false;
		boolean fCutterJamErrorHappen=false;

		StatusUpdateEvent e;
		boolean bufisCoverOpen = CoverOpen;
		boolean bufisRecNearEmpty = RecNearEmpty;
		boolean bufisRecEmpty = RecEmpty;
		boolean bufisFatalError = FatalError;
		boolean bufisHeadTempError = HeadTempError;
		boolean bufisBlackMarkError = BlackMarkError;
		boolean bufisCutterJamError = CutterJamError;

		if(data[3]==15 ||
				data[3] == 79 ||
				data[3] == 47)
		{
			//*******************************************************************
			// カバーの状態
			//*******************************************************************
			if((data[0]&0x20)!=0)
			{
				if(bufisCoverOpen == false)
				{
					_logger.log(Level.INFO, "Cover Open.");
					bufisCoverOpen = true;
					fCoverOpenHappen = true;
				}
			}
			else
			{
				if(bufisCoverOpen)
				{
					_logger.log(Level.INFO, "Cover Close.");
					bufisCoverOpen = false;
					fCoverOpenHappen = true;
				}
			}

			//*******************************************************************
			// ドロアーの状態
			//*******************************************************************
			if((data[0]&0x04)!=0)
			{
				if(InvertDrawerStatus)
				{
					_logger.log(Level.INFO, "Drawer Open.");
					e = new StatusUpdateEvent(this,1);
					_dwQueue.enQueue(e);
				}
				else
				{
					_logger.log(Level.INFO, "Drawer Close.");
					e = new StatusUpdateEvent(this,0);
					_dwQueue.enQueue(e);
				}
			}
			else
			{
				if(InvertDrawerStatus)
				{
					_logger.log(Level.INFO, "Drawer Close.");
					e = new StatusUpdateEvent(this,0);
					_dwQueue.enQueue(e);

				}
				else
				{
					_logger.log(Level.INFO, "Drawer Open.");
					e = new StatusUpdateEvent(this,1);
					_dwQueue.enQueue(e);
				}
			}

			//*******************************************************************
			// 紙の状態
			//*******************************************************************
			if((data[2]&0x03)==0x03)
			{
				// Near end needs both low bits of data[2]. A single bit counts as paper present.
				if(bufisRecNearEmpty == false)
				{
					_logger.log(Level.INFO, "Receipt NearEnd.");
					bufisRecNearEmpty = true;
					fRecNearEmptyHappen = true;
				}
			}
			else
			{
				if(bufisRecNearEmpty)
				{
					_logger.log(Level.INFO, "Receipt NearEnd.");
					bufisRecNearEmpty = false;
					fRecNearEmptyHappen = true;
				}
			}

			//*******************************************************************
			// 紙の状態(ROLL PAPER END)
			//*******************************************************************
			if((data[2]&0x0c)==0x0c)
			{
				if(bufisRecEmpty == false)
				{
					_logger.log(Level.INFO, "Receipt End.");
					bufisRecEmpty = true;
					fRecEmptyHappen = true;
				}
			}
			else
			{
				if(bufisRecEmpty)
				{
					_logger.log(Level.INFO, "Receipt OK.");
					bufisRecEmpty = false;
					fRecEmptyHappen = true;
				}
			}

			//*******************************************************************
			// FatalErrorの状態
			//*******************************************************************
			if((data[1]&0x20)==0x20)
			{
				// fFatalError is set only when the error appears, so a fatal error that clears on
				// its own does not by itself start errorRecovery below.
				if(bufisFatalError == false)
				{
					_logger.log(Level.SEVERE, "Fetal Error.");
					fFatalError = true;
					bufisFatalError = true;
				}
			}
			else
			{
				fFatalError = false;
				bufisFatalError = false;
			}

			//*******************************************************************
			// HeadHotの状態
			//*******************************************************************
			if((data[0]&0x20)==0x00)
			{
				// Head temperature is evaluated only while the cover bit is clear. With the cover
				// open, the previous head state is kept.
				if((data[1]&0x40)==0x40)
				{
					if(bufisHeadTempError == false)
					{
						_logger.log(Level.INFO, "Head Hot.");
						fRecHeadTempErrorHappen = true;
						bufisHeadTempError = true;
					}
				}
				else
				{
					if(bufisHeadTempError)
					{
						_logger.log(Level.INFO, "Head Hot Recover.");
						fRecHeadTempErrorHappen = true;
						bufisHeadTempError = false;
					}
				}
			}

			//*******************************************************************
			// BlackMarkDetect Errorの状態
			//*******************************************************************
			if(BlackMarkEnabled)
			{
				// Without black-mark mode, this flag keeps its last value, which is false from
				// construction.
				if((data[1]&0x04)!=0)
				{
					if(bufisBlackMarkError == false)
					{
						bufisBlackMarkError = true;
						fBlackMarkErrorHappen = true;
					}
				}
				else
				{
					if(bufisBlackMarkError)
					{
						bufisBlackMarkError = false;
						fBlackMarkErrorHappen = true;
					}
				}
			}

			//*******************************************************************
			// CutterJamErrorの状態
			//*******************************************************************
			if(logicalDevice.bPR1000)
			{
				// Cutter jam is tracked only when the logical device reports bPR1000.
				if((data[1]&0x08)!=0)
				{
					if(bufisCutterJamError == false)
					{
						bufisCutterJamError = true;
						fCutterJamErrorHappen = true;
					}
				}
				else
				{
					if(bufisCutterJamError)
					{
						bufisCutterJamError = false;
						fCutterJamErrorHappen = true;
					}
				}
			}

			//*******************************************************************
			// FW ASB Errerの状態
			//*******************************************************************
			if((data[3]&0x20)!=0)
			{
				// Feeds the firmware checks in run and updateFirmware.
				FWDownLoadErr = true;
				setFWDownLoadCheck(false);
			}
		}

		//*******************************************************************
		// イベントの送信
		//*******************************************************************
		if(fCoverOpenHappen)
		{
			if(bufisCoverOpen != false)
			{
				e = new StatusUpdateEvent(this,PTR_SUE_COVER_OPEN);
				_pe.enQueue(e);
			}
			else
			{
				e = new StatusUpdateEvent(this,PTR_SUE_COVER_OK);
				_pe.enQueue(e);
			}
		}

		// The paper-empty state takes precedence. Example: going from near end to empty sets
		// fRecEmptyHappen with near-end still true, so only REC_EMPTY is sent. Going from empty
		// back to near end sends NEAREMPTY.
		if(bufisRecEmpty == false && bufisRecNearEmpty == false)
		{
			//*******************************************************************
			// 紙が存在する
			//*******************************************************************
			if(fRecEmptyHappen || fRecNearEmptyHappen)
			{
				e = new StatusUpdateEvent(this,PTR_SUE_REC_PAPEROK);
				_pe.enQueue(e);
			}
		}
		else if(bufisRecEmpty == false && bufisRecNearEmpty != false)
		{
			//*******************************************************************
			// 紙がNearEnd
			//*******************************************************************
			if(fRecEmptyHappen || fRecNearEmptyHappen)
			{
				e = new StatusUpdateEvent(this,PTR_SUE_REC_NEAREMPTY);
				_pe.enQueue(e);
			}
		}
		else if(bufisRecEmpty != false)
		{
			//*******************************************************************
			// 紙がEnd
			//*******************************************************************
			if(fRecEmptyHappen)
			{
				e = new StatusUpdateEvent(this,PTR_SUE_REC_EMPTY);
				_pe.enQueue(e);
			}
		}

		//*******************************************************************
		// オンライン状態
		//*******************************************************************
		if(bufisCoverOpen == false && bufisRecEmpty == false && bufisFatalError == false
				&& bufisCutterJamError == false && bufisHeadTempError == false
				&& bufisBlackMarkError == false)
		{
			// Runs on every frame with no error flag set. The recovery command is sent only when
			// at least one error flag changed in this frame.
			_pe.setErrorState(1,0,"");
			_pds.setRecoverableErrorHappen(false);

			if((fCoverOpenHappen || fRecEmptyHappen || fRecHeadTempErrorHappen ||
					fFatalError || fCutterJamErrorHappen || fBlackMarkErrorHappen) && ErrorCommandRecovery)
			{
				// Error復帰
				_pdd.setResetProgress(true);
				// setResetProgress brackets the recovery so the DSR check thread is told a reset
				// is under way. A failed recovery puts the device in the power-offline state.
				if(errorRecovery() == false)
				{
					setPowerOffline(true);
					_pds.setPowerOff(true);
				}
				_pdd.setResetProgress(false);

			}
		}

		if(fCutterJamErrorHappen)
		{
			if(bufisCutterJamError != false)
			{
				// 62 is sent when a cutter jam appears, and 63 when it clears.
				e = new StatusUpdateEvent(this, 62);
				_pe.enQueue(e);
			}
			else
			{
				e = new StatusUpdateEvent(this ,63);
				_pe.enQueue(e);
			}
		}

		// The cover and paper states are mirrored to the event thread, which keeps its own copies.
		CoverOpen = bufisCoverOpen;
		_pe.setCoverOpen(CoverOpen);

		RecNearEmpty = bufisRecNearEmpty;
		_pe.setRecNearEnd(RecNearEmpty);

		RecEmpty = bufisRecEmpty;
		_pe.setRecEmpty(RecEmpty);

		FatalError = bufisFatalError;
		HeadTempError = bufisHeadTempError;
		BlackMarkError = bufisBlackMarkError;
		CutterJamError = bufisCutterJamError;
	}

	//*******************************************************************
	// Error復帰
	//*******************************************************************
	public boolean errorRecovery()
	{
		// Returns false without touching the sent flag if the command cannot be sent. Once the
		// command was sent, the flag is set after the reply attempt whether or not a reply came.
		if(_pds.sendErrorRecoveryCommand() == false)
			return false;
		if(_pdr.readErrorRecoveryCommand() == false)
		{
			_pds.setDataSended(true);
			return false;
		}
		_pds.setDataSended(true);
		return true;
	}

	//*******************************************************************
	//
	// DirectIOイベント発行
	//
	//*******************************************************************
	public void raiseDirectIOEvent(int data)
	{
		// Queued on the event thread with event number 101 and the given value.
		DirectIOEvent d = new DirectIOEvent(this,101,data,null);
		_pe.enQueue(d);
	}

	//*******************************************************************
	//
	// PowerステータスUpdateイベント発行
	//
	//*******************************************************************
	public void setPowerStatusUpdateEvent(boolean fOffLine)
	{
		// Goes by the parameter value, not its name: false takes the device offline, and true
		// tries to bring it back. Events and power-state updates are issued only while PowerNotify
		// is set.
		if(fOffLine == false)
		{
			if(PowerOffline == false)
			{
				if(getPowerNotify())
				{
					_logger.log(Level.INFO, "Power Offline.");
					StatusUpdateEvent status = new StatusUpdateEvent(this,JPOS_SUE_POWER_OFF_OFFLINE);
					_pe.setPowerState(JPOS_SUE_POWER_OFF_OFFLINE);
					_pe.enQueue(status);
				}
				PowerOffline = true;
				_pds.setPowerOff(PowerOffline);
			}
		}
		else
		{
			if(fOffLine == true && PowerOffline == true)
			{
				try
				{
					// Waits two seconds before the power recovery command. If the command fails,
					// PowerOffline stays true, so a later call with true tries again.
					Thread.sleep(2000);
				}
				catch(Exception e1)
				{
				}

				_pdd.setResetProgress(true);
				boolean recoveryComplete = _pds.sendPowerRecoveryCommand();
				_pdd.setResetProgress(false);
				if(recoveryComplete)
				{
					if(getPowerNotify())
					{
						_logger.log(Level.INFO, "Power Online.");
						StatusUpdateEvent status = new StatusUpdateEvent(this,JPOS_SUE_POWER_ONLINE);
						_pe.setPowerState(JPOS_SUE_POWER_ONLINE);
						_pe.enQueue(status);
					}

					PowerOffline = false;
					_pds.setPowerOff(PowerOffline);
				}
			}
		}
	}

	//*******************************************************************
	//
	// 送信データエンキュー処理
	//
	//*******************************************************************
	public synchronized void enqueueSendQueue(Object obj)
	{
		// obj must be a SendQueueData whose token uses a TokenConverter, or the casts throw. The
		// rotate width is worked out now, at enqueue time, rather than when the job is built.
		SendToken st = ((SendQueueData)obj).sendToken;
		((TokenConverter)st.TokenConverter).getRotateWidth(st);
		_dataQueue.enQueue(obj);
	}

	//*******************************************************************
	//
	// 強制送信データエンキュー処理
	//
	//*******************************************************************
	public synchronized void enqueueSendQueuePriority(Object obj)
	{
		_dataPriorityQueue.enQueue(obj);
	}

	//*******************************************************************
	//
	// 送信データデキュー処理
	//
	//*******************************************************************
	private SendQueueData getSendQueue()
	{

		// Returns null only when both queues are empty. Retried jobs come back as they are. New
		// jobs have their tokens converted and their Data bytes concatenated in order, and tokens
		// with null Data add nothing. A firmware token runs updateFirmware here, blocking the
		// dispatch thread until that transfer ends.
		SendToken st;
		SendQueueData sq;

		//*******************************************************************
		// 先行送信Queueのデータを優先的に取得
		//*******************************************************************
		if(!_dataPriorityQueue.isEmpty())
			sq = (SendQueueData)_dataPriorityQueue.deQueue();
		else
		{
			if(!_dataQueue.isEmpty())
				sq = (SendQueueData)_dataQueue.deQueue();
			else
				return null;
		}
		st = sq.sendToken;

		if(sq.isRetry)
			return sq;

		//*******************************************************************
		// SendTokenなどから送信データの作成
		//*******************************************************************
		((TokenConverter)st.TokenConverter).escCreate(st);

		byteArray.reset();
		// The emptiness check comes before any dequeue, so a token list that is empty after
		// escCreate yields an empty job with DataLen 0.
		do{
			if(!st.TokenList.isEmpty())
			{
				Token tk;
				try
				{
					tk = (Token)st.TokenList.deQueue();
				}
				catch(Exception e)
				{
					tk = null;
				}

				if(tk!=null)
				{
					// 502はファームウェア更新用トークン
					if(tk.TokenID != M_TK_UPDFIRMW)
					{
						if(tk.Data!= null)
						{
							byteArray.write(tk.Data,0,(int)tk.DataLen);
						}
					}
					else
						updateFirmware(sq, tk.Data,tk.DataLen);
				}
			}
		}while(!st.TokenList.isEmpty());

		//*******************************************************************
		// 実際に送信するバイナリデータ(byte[]の形に変換)
		//*******************************************************************
		sq.Data =byteArray.toByteArray();
		sq.DataLen = sq.Data.length;

		return sq;
	}

	/**
	 * Blocks the caller on this object's monitor until freeLock, or another notify, wakes it. wait
	 * releases the monitor while blocked.
	 */
	public synchronized void getLock()
	{

		try
		{
			this.wait();
		}
		catch(Exception e)
		{
			_logger.log(Level.SEVERE,"Data Thread can not wait.");
		}
	}
	public synchronized void freeLock()
	{
		try
		{
			// notify wakes at most one thread blocked in getLock. Calling it with no waiter has no
			// effect.
			this.notify();
		}
		catch(Exception e)
		{
			_logger.log(Level.SEVERE,"Data Thread can not notify.");
		}
	}

	public synchronized boolean getErrorEventComplete()
	{
		return ErrorEventComplete;
	}

	public synchronized void setErrorEventComplete(boolean value)
	{
		ErrorEventComplete = value;
	}

	/**
	 * Clears only pending jobs. Unconfirmed asynchronous copies in the remain queue are kept.
	 */
	public synchronized void clearDataQueue()
	{
		try
		{
			while(!_dataPriorityQueue.isEmpty())
				_dataPriorityQueue.deQueue();
			while(!_dataQueue.isEmpty() )
				_dataQueue.deQueue();
		}
		catch(Exception e)
		{
		}
	}

	/**
	 * Reports the current state without comparing it with any earlier one. The three paper
	 * conditions exclude each other, so exactly one paper event is queued. The power state is set
	 * to online unconditionally, but the power event goes out only when PowerNotify is set.
	 */
	public synchronized void queryStatusUpdateEvent()
	{
		StatusUpdateEvent e;

		if(CoverOpen==false)
		{
			e = new StatusUpdateEvent(this,PTR_SUE_COVER_OK);
			_pe.enQueue(e);
		}
		else
		{
			e = new StatusUpdateEvent(this,PTR_SUE_COVER_OPEN);
			_pe.enQueue(e);
		}

		if(RecNearEmpty && !RecEmpty)
		{
			e = new StatusUpdateEvent(this,PTR_SUE_REC_NEAREMPTY);
			_pe.enQueue(e);
		}
		if(RecEmpty)
		{
			e = new StatusUpdateEvent(this,PTR_SUE_REC_EMPTY);
			_pe.enQueue(e);
		}

		if(RecNearEmpty==false && RecEmpty==false)
		{
			e = new StatusUpdateEvent(this,PTR_SUE_REC_PAPEROK);
			_pe.enQueue(e);
		}

		_pe.setPowerState(JPOS_SUE_POWER_ONLINE);
		if(getPowerNotify())
		{
			e = new StatusUpdateEvent(this,JPOS_SUE_POWER_ONLINE);
			_pe.enQueue(e);
		}
	}

	private synchronized void queryDataQueue()
	{
		// Marks the device idle only when no job is pending and none is awaiting confirmation.
		if(_dataQueue.isEmpty() && _dataPriorityQueue.isEmpty() &&
				_dataRemainQueue.isEmpty())
			_pe.setState(JPOS_S_IDLE);
		return;
	}

	public synchronized boolean getResetSuccess()
	{
		return _comm.getResetSuccess();
	}

	public synchronized void setResetSuccess(boolean value)
	{
		_comm.setResetSuccess(value);
	}

	/**
	 * The version-check flag lives in the receive object. run clears it after each job, and
	 * updateFirmware sets it and polls until it turns false.
	 */
	public synchronized boolean getFWVersionCheck()
	{
		return _pdr.getFWVersionCheck();
	}

	public synchronized void setFWVersionCheck(boolean value)
	{
		_pdr.setFWVersionCheck(value);
	}

	public synchronized byte[] getFWVersionData()
	{
		return _pdr.getFWVersionData();
	}

	public synchronized void setFWOutputID(int value)
	{
		FWOutputID = value;
	}

	public synchronized void setNVRAMSize(int value)
	{
		_pdr.setNVRAMSize(value);
	}

	public synchronized int getNVRAMSize()
	{
		return _pdr.getNVRAMSize();
	}

	private void setFWDownLoadCheck(boolean value)
	{
		FWDownLoadCheck = value;
	}

	private synchronized boolean getFWDownLoadCheck()
	{
		return FWDownLoadCheck;
	}

	private void updateFirmware(SendQueueData sendData,byte[] firmwareFileName,long nameLen)
	{
		// Streams the named file in blocks of at most CommSendSize. The read goes into bufData, so
		// G_FARM_BLOCKSIZE must be at least the largest send size. After the transfer, it confirms
		// the send, the absence of a latched error, the reset, and finally the device firmware
		// version. Every outcome ends with a progress or failure event and the IDLE state.
		byte[] bufData = new byte[G_FARM_BLOCKSIZE];
		int readByteResult = 0;
		long bufDataSize;
		FileInputStream fis = null;
		File file;
		long fileSize;
		int SendDataSize;
		boolean fRet = true;
		int iProgData;
		int iProgPrev;
		long lRet;
		long start,end;

		onUpdFirmPROGRESS(0);
		iProgPrev = 0;

		String strBuf = new String(firmwareFileName);
		file = new File(strBuf);
		if(file.exists() == false)
		{
			onUpdFirmPROGRESS(OPOS_SUE_UF_FAILED_DEV_OK);
			_pe.setState(JPOS_S_IDLE);
			return;
		}

		try
		{
			fis = new FileInputStream(file);
		}
		catch(Exception e)
		{
		}

		fileSize = file.length();
		SendDataSize = 0;
		fRet =true;
		setFWDownLoadCheck(true);
		FWDownLoadErr = false;
		// acquire and release bracket the whole block loop on the send thread. Every break leads
		// to the release below.
		_pds.acquire();
		while(true)
		{
			// Example: a 2500-byte file and a block size of 1024 give blocks of 1024, 1024 and
			// 452. The loop then ends when 0 bytes remain.
			if((fileSize-SendDataSize)>CommSendSize)
				bufDataSize = CommSendSize;
			else
				bufDataSize = fileSize-SendDataSize;

			if(bufDataSize<1)
			{
				fRet = true;
				break;
			}

			if(getFWDownLoadCheck() == false)
			{
				fRet = false;
				_logger.log(Level.WARNING,"updateFirmware:ASB Error happen.");
				break;
			}

			try
			{
				throwPrinterException();
			}
			catch(JposException je)
			{
				//パワーオフ状態の場合は常にリブートを待つ
				if(je.getErrorCode() == JPOS_E_OFFLINE)
				{
					_logger.log(Level.INFO,"updateFirmware:Unexpected power off.");
					fRet = true;
					break;
				}
				_logger.log(Level.WARNING,"updateFirmware:Error happen.");
				fRet = false;
				break;
			}

			try
			{
				readByteResult = fis.read(bufData,0,(int)bufDataSize);
			}
			catch(Exception e)
			{
				readByteResult = -1;
			}
			// A short read, or a failed read, aborts the transfer.
			if(readByteResult != bufDataSize)
			{
				fRet = false;
				break;
			}

			// The same buffer is reused for each block. FirmwareWrite must be done with it before
			// the next read.
			sendData.Data = bufData;
			sendData.DataLen = bufDataSize;
			try
			{
				if(_pds.FirmwareWrite(sendData,SendTimeout)==false)
				{
					fRet = false;
					break;
				}
			}
			catch(CommDeviceException ce)
			{
				_logger.log(Level.INFO,"updateFirmware:" + ce.getMessage());
				// A communication exception is handled like the power-off case: the loop ends as a
				// success and the checks below decide.
				fRet = true;
				break;
			}
			// Progress is computed from bytes sent before this block, in tenths. Example: 4096 of
			// 10000 bytes gives 4, reported as 40. The value only rises while SendDataSize is
			// below fileSize, so it never reaches 10 here.
			iProgData = (int)(SendDataSize * 10 /fileSize);
			if(iProgData != iProgPrev && iProgData != 10)
			{
				onUpdFirmPROGRESS(iProgData * 10);
				iProgPrev = iProgData;
			}

			SendDataSize +=bufDataSize;
		}
		_pds.release();

		try
		{
			fis.close();
		}
		catch(Exception e1){}
		if(fRet == false)
		{
			//Error
			onUpdFirmPROGRESS(OPOS_SUE_UF_FAILED_DEV_OK);
			_pe.setState(JPOS_S_IDLE);
			setFWDownLoadCheck(false);
			// For the models named by these flags, a failed transfer is followed by a recovery
			// command to leave the device usable.
			if(logicalDevice.bPR1000 || logicalDevice.bPR510II)
				_pds.sendErrorRecoveryCommand();
			return;
		}
		if(_pds.checkFirmwareSended() == false)
		{
			_logger.log(Level.WARNING,"updateFirmware:Reboot can not detected.");
			onUpdFirmPROGRESS(OPOS_SUE_UF_FAILED_DEV_OK);
			_pe.setState(JPOS_S_IDLE);
			setFWDownLoadCheck(false);
			if(logicalDevice.bPR1000 || logicalDevice.bPR510II)
				_pds.sendErrorRecoveryCommand();
			return;
		}

		if(FWDownLoadErr)
		{
			_logger.log(Level.WARNING,"updateFirmware:ASB Error happen(2).");
			onUpdFirmPROGRESS(OPOS_SUE_UF_FAILED_DEV_OK);
			_pe.setState(JPOS_S_IDLE);
			FWDownLoadErr = false;
			if(logicalDevice.bPR1000 || logicalDevice.bPR510II)
			{
				setFWDownLoadCheck(false);
				_pds.sendErrorRecoveryCommand();
			}
			return;
		}

		if(_pds.checkFirmwareReset() == false)
		{
			_logger.log(Level.WARNING,"updateFirmware:Reset can not detected.");
			onUpdFirmPROGRESS(OPOS_SUE_UF_FAILED_DEV_OK);
			_pe.setState(JPOS_S_IDLE);
			setFWDownLoadCheck(false);
			if(logicalDevice.bPR1000 || logicalDevice.bPR510II)
				_pds.sendErrorRecoveryCommand();
			return;
		}
		setFWVersionCheck(true);
		if(_pds.getFirmwareVersion() == false)
		{
			_logger.log(Level.WARNING,"updateFirmware:Can not get file version.");
			onUpdFirmPROGRESS(OPOS_SUE_UF_FAILED_DEV_OK);
			_pe.setState(JPOS_S_IDLE);
			return;
		}

		currentTime = new java.util.Date();
		start = currentTime.getTime();

		// Polls every 100 ms until the receive side clears the flag, giving up after SendTimeout.
		while(getFWVersionCheck())
		{
			currentTime = new java.util.Date();
			end = currentTime.getTime();
			if(end - start>SendTimeout)
			{
				_logger.log(Level.WARNING,"updateFirmware:Can not get file version(time out).");
				setFWVersionCheck(false);
				onUpdFirmPROGRESS(OPOS_SUE_UF_FAILED_DEV_OK);
				_pe.setState(JPOS_S_IDLE);
				return;
			}
			try
			{
				Thread.sleep(100);
			}
			catch(Exception e1)
			{
			}
		}

		lRet =FWVersionChk(firmwareFileName,getFWVersionData());
		// Only a device version equal to the file's counts as success. A newer, older or
		// unreadable version is reported as a failure.
		if(lRet == 2)
		{
			//リブート後成功時(ファイルと機器のバージョンが一致)
			onUpdFirmPROGRESS(G_FARM_PROG_COMPLETE);
			_pe.setState(JPOS_S_IDLE);
			return;
		}
		else
		{
			_logger.log(Level.WARNING,"updateFirmware:file version is different.");
			onUpdFirmPROGRESS(OPOS_SUE_UF_FAILED_DEV_OK);
			_pe.setState(JPOS_S_IDLE);
			return;
		}
	}

	private void onUpdFirmPROGRESS(int progress)
	{
		// Progress values from 0 up to G_FARM_PROG_COMPLETE are sent as JPOS_SUE_UF_PROGRESS plus
		// the value, so 30 becomes JPOS_SUE_UF_PROGRESS+30. Anything larger, such as the failure
		// code, is sent as OPOS_SUE_UF_FAILED_DEV_OK.
		if(progress>G_FARM_PROG_COMPLETE)
		{
			StatusUpdateEvent sue = new StatusUpdateEvent(this,OPOS_SUE_UF_FAILED_DEV_OK);
			_pe.enQueue(sue);
		}
		else
		{
			StatusUpdateEvent sue = new StatusUpdateEvent(this,JPOS_SUE_UF_PROGRESS+progress);
			_pe.enQueue(sue);
		}
	}

	private int FWVersionChk(byte[] fFileName,byte[] resVersion)
	{
		// Compares six characters from the file name with six from the device reply. It returns 5
		// if either cannot be read or the first four differ, 3 if the file is newer, 1 if it is
		// older, and 2 if they match. The values are character codes, not numbers.
		int iX;
		int iY;
		int[] iFileVer = new int[6];
		int[] iDevVer = new int[6];
		boolean fNUM;
		int vPos;

		String firmwareFileName = new String(fFileName);
		String strFirmRes = new String(resVersion);

		//********************
		// 最後の「\」の位置の後、ファイル名ということで抽出
		//********************
		if(OSType.isWindows)
			vPos = firmwareFileName.lastIndexOf("\\");
		else
			vPos = firmwareFileName.lastIndexOf("/");

		String fileName_NoPath;
		// The last path separator for the OS is found, and the name is taken from that separator
		// onward.
		if(vPos!=-1)
			fileName_NoPath = firmwareFileName.substring(vPos);
		else
			fileName_NoPath = firmwareFileName;

		fNUM = false;
		iY = 0;
		//ファイル名のVersion取得
		for(iX=0; iX < fileName_NoPath.length(); iX++)
		{
			if(fNUM==false)
			{
				// Collection starts at the first digit and then takes the next five characters.
				// Example: "FW_123456.bin" yields the codes of "123456".
				if(fileName_NoPath.charAt(iX)>='0' && fileName_NoPath.charAt(iX)<='9')
				{
					fNUM = true;
					iFileVer[iY]=fileName_NoPath.charAt(iX);
					iY=1;
				}
			} else {
				if(fileName_NoPath.charAt(iX)<'0' && fileName_NoPath.charAt(iX)>'9')
				{
					fNUM = false;
					iFileVer[iY]=fileName_NoPath.charAt(iX);
					iY=0;
				} else {
					iFileVer[iY]=fileName_NoPath.charAt(iX);
					iY++;
					if(iY >= 6) break;
				}
			}
		}

		if(iY!=6) return 5;

		//********************
		// 機器のバージョン情報抽出
		//********************
		vPos = strFirmRes.indexOf("Firmware Version");
		String devVerLine;
		if(vPos != -1)
			devVerLine = strFirmRes.substring(vPos);
		else
			devVerLine = strFirmRes;

		// In the reply, reading starts at "Firmware Version" when present and then at the first
		// "(" after it. From there it takes the first digit and the five characters that follow.
		vPos = devVerLine.indexOf("(");
		String devVerStr;
		if(vPos != -1)
			devVerStr = devVerLine.substring(vPos);
		else
			devVerStr = devVerLine;

		fNUM = false;
		iY = 0;
		//機器のVersion取得
		for(iX=0; iX < devVerStr.length(); iX++)
		{
			if(fNUM==false)
			{
				if(devVerStr.charAt(iX)>='0' && devVerStr.charAt(iX)<='9')
				{
					fNUM = true;
					iDevVer[iY]=devVerStr.charAt(iX);
					iY=1;
				}
			} else {
				if(iY >= 6) break;
				iDevVer[iY]=devVerStr.charAt(iX);
				iY++;
			}
		}
		if(iY!=6) return 5;	//Version info error

		//********************
		// Versionチェック
		//********************
		if(iFileVer[0]!=iDevVer[0] ||
			iFileVer[1]!=iDevVer[1] ||
			iFileVer[2]!=iDevVer[2] ||
			iFileVer[3]!=iDevVer[3])
		{	//VersionError
			return 5;
		} else {
			// The last two characters are compared as code*10+code. Example: file "123456" gives
			// 53*10+54=584, and device "123457" gives 53*10+55=585, so the file is older and 1 is
			// returned.
			if((iFileVer[4]*10+iFileVer[5]) >
			   (iDevVer[4]*10+iDevVer[5]))	//new version
			{
				return	3;
			} else if((iFileVer[4]*10+iFileVer[5]) <
					  (iDevVer[4]*10+iDevVer[5]))	//Old version
			{
				return 1;
			}else {
				return 2;				//Same version
			}
		}
	}

	private void appendProcessID(int outputID,SendQueueData sq)
	{
		// Appends eleven bytes: the seven-byte prefix, then four ID characters. Zero becomes four
		// spaces. Any other value encodes its low 16 bits as four hex characters, high nibble
		// first. Example: 300 is 0x012C, which becomes "012C".
		int Cnt;
		byte bProHi;
		byte bProLo;
		byte[] bProcessID = {0x20,0x20,0x20,0x20};

		//ProcessIDを格納する
		byteArray.reset();
		byteArray.write(sq.Data,0,(int)sq.DataLen);
		byteArray.write(checkProcessIDData,0,7);
		if(outputID!=0)
		{
			bProHi = (byte)(outputID / 256);
			bProLo = (byte)(outputID % 256);
			bProcessID[0] = (byte)(bProHi >> 4 & 0x0F);
			bProcessID[1] = (byte)(bProHi & 0x0F);
			bProcessID[2] = (byte)(bProLo >> 4 & 0x0F);
			bProcessID[3] = (byte)(bProLo & 0x0F);

			for(Cnt = 0; Cnt < 4; Cnt++)
			{
				// Nibbles 0 to 9 map to '0' to '9'. Nibbles 10 to 15 become (n-9)|0x40, so 10
				// gives 'A' and 12 gives 'C'.
				if(bProcessID[Cnt] > 9)
					bProcessID[Cnt] = (byte)(bProcessID[Cnt] - 9 | 0x40);
				else
					bProcessID[Cnt] = (byte)(bProcessID[Cnt] | 0x30);
			}
			byteArray.write(bProcessID,0,bProcessID.length);
		}
		else
			byteArray.write(bProcessID,0,bProcessID.length);

		sq.Data = byteArray.toByteArray();
		// DataLen grows by the fixed eleven bytes, so it matches Data only if it matched the old
		// Data before the call.
		sq.DataLen +=11;
	}

	public void raiseOutputCompleteEvent(int outputID)
	{
		// Queued on the event thread like every other event from this class. Nothing here checks
		// whether the ID is still in the remain queue.
		OutputCompleteEvent e = new OutputCompleteEvent(this,outputID);
		_pe.enQueue(e);
	}

	public void deleteRemainData(int outputID)
	{
		// Drops the remain-queue entries for this output ID, so they are neither retried nor timed
		// out by the main loop.
		_dataRemainQueue.ClearRemainData(outputID);
	}
}
