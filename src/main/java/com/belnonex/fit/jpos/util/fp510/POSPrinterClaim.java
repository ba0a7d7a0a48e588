/*
 * Gives out one single-permit semaphore per id, created lazily under the class lock. acquire
 * blocks or times out, and release returns the permit. Subclasses reuse these methods but keep
 * their own maps, so each kind of claim is independent.
 */
package com.belnonex.fit.jpos.util.fp510;

import java.util.HashMap;
import java.util.Map;
import java.util.concurrent.Semaphore;
import java.util.concurrent.TimeUnit;

import jpos.JposConst;
import jpos.JposException;

/**
 * IDごとに1つの排他権。同じIDのサービスはすべて同じインスタンスを共有する。
 * スレッドに属さないので、保持中は同じスレッドの別サービスからもacquireできない。
 */
public class POSPrinterClaim {
	private static final Map<Integer, POSPrinterClaim> instances = new HashMap<Integer, POSPrinterClaim>();

	private final Semaphore semaphore = new Semaphore(1);

	protected POSPrinterClaim() {
	}

	public static synchronized POSPrinterClaim getInstance(int id) {
		return instances.computeIfAbsent(id, k -> new POSPrinterClaim());
	}

	/** 空くまで待つ。 */
	public void acquire(int id) {
		// Ignores interrupts, so a thread blocked here waits until the holder calls release.
		semaphore.acquireUninterruptibly();
	}

	/** timeoutミリ秒以内に取れなければJPOS_E_TIMEOUT。 */
	public void acquire(int id, int timeout) throws JposException {
		try {
			// The wait is bounded in milliseconds: claim(1000) waits at most one second, and 0
			// makes a single immediate try.
			if (semaphore.tryAcquire(timeout, TimeUnit.MILLISECONDS)) {
				return;
			}
		} catch (InterruptedException e) {
			// An interrupted wait restores the interrupt flag and ends in the same JPOS_E_TIMEOUT
			// as an expired one.
			Thread.currentThread().interrupt();
		}
		throw new JposException(JposConst.JPOS_E_TIMEOUT, "claim:Time Out.");
	}

	public void release(int id) {
		semaphore.release();
	}
}
