/*
 * Hands out one lock object per id from a static map; acquire blocks until the locked flag is
 * clear and then sets it.
 */
package com.belnonex.fit.jpos.util.fp510;

import java.util.HashMap;
import java.util.Map;

/**
 * 共有ポートへの書き込みを守るIDごとの2値ロック。空いているロックのreleaseは何もしない。
 */
public class ComSemaphore {
	private static final Map<Integer, ComSemaphore> instances = new HashMap<Integer, ComSemaphore>();

	private boolean locked = false;

	public static synchronized ComSemaphore getInstance(int id) {
		return instances.computeIfAbsent(id, k -> new ComSemaphore());
	}

	/**
	 * Clears the flag whoever holds it and wakes every waiter, each of which rechecks the flag in
	 * acquire.
	 */
	public synchronized void init(int id) {
		locked = false;
		notifyAll();
	}

	public synchronized void acquire(int id) {
		// A loop rather than a single wait, because a woken thread may find that another waiter
		// set the flag first.
		while (locked) {
			try {
				wait();
			} catch (InterruptedException e) {
				Thread.currentThread().interrupt();
				return;
			}
		}
		locked = true;
	}

	public synchronized void release(int id) {
		locked = false;
		notifyAll();
	}
}
