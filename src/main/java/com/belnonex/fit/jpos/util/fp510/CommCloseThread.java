package com.belnonex.fit.jpos.util.fp510;

import java.util.logging.Level;
import java.util.logging.Logger;

/**
 * CommPortを閉じるための独立したスレッド。
 */
public class CommCloseThread extends Thread {

	/**
	 * @uml.property  name="_logger"
	 */
	private Logger _logger;
	/**
	 * @uml.property  name="_comm"
	 * @uml.associationEnd  
	 */
	private CommDevice _comm;

	/**
	 * クローズするポートを持つオブジェクトを保存。
	 * 
	 * @param comm
	 *            最終的にクローズするポートを持つオブジェクト
	 */
	public CommCloseThread(CommDevice comm) {
		this._comm = comm;
	}

	/**
	 * ログを出力するためのロガーを設定する。
	 * 
	 * @param log
	 *            ログを出力するためのロガー
	 * @uml.property  name="_logger"
	 */
	public synchronized void setLogger(Logger log) {
		_logger = log;
	}

	/**
	 * スレッドの実装。
	 * 
	 * CommPortを閉じる。
	 */
	public void run() {
		// setLogger must be called before start(), because run uses _logger without a null check.
		_logger.log(Level.INFO, "Enter.");

		// closePort runs on this thread, so a caller that starts the thread does not wait for the
		// close to finish.
		_comm.closePort();

		_logger.log(Level.INFO, "Exit.");
	}

}
