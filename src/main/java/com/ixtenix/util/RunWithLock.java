/*
 * Runs each task passed to one instance under a single reentrant lock, so those tasks never
 * overlap.
 */
package com.ixtenix.util;

import java.util.concurrent.locks.Lock;
import java.util.concurrent.locks.ReentrantLock;

public class RunWithLock {

	private Lock lock = new ReentrantLock();
	
	public void exec(Runnable task) {
		lock.lock();
		try {
			task.run();
		} finally {
			lock.unlock();
		}
	}

}
