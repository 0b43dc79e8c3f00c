package com.ixtenix.util;

import java.util.concurrent.locks.Lock;

public class RunWithLock {

	private Lock lock;
	
	public void exec(Runnable task) {
		lock.lock();
		// Unlocking in finally means an exception from the task never leaves the lock held.
		try {
			task.run();
		} finally {
			lock.unlock();
		}
	}

}
