/*
 * Runs a task on a Handler's thread and blocks the caller until the task calls signal(). execute
 * gives the task the wrapper's lock and condition, then run posts the task and waits while holding
 * the lock. A signal sent before the wait starts therefore blocks on the lock instead of being
 * lost.
 */
package com.ixtenix.util;

import android.os.Handler;

import java.util.concurrent.locks.Condition;
import java.util.concurrent.locks.Lock;
import java.util.concurrent.locks.ReentrantLock;

public class SyncCmd implements Runnable {

    public static abstract class SyncCmdRunnable implements Runnable {
    	
        private Lock lock;
        private Condition condition;

        /**
         * Works only after execute has set the lock, and the caller stays blocked until this runs.
         */
        public void signal() {
        	lock.lock();
        	try {
        		condition.signal();
        	} finally {
        		lock.unlock();
        	}
        }
    }

    private Lock lock;
    private Condition condition;
    private Handler handler;
    private Runnable task;
    
    private SyncCmd(Handler handler, Runnable task) {
    	this.lock = new ReentrantLock();
    	this.condition = lock.newCondition();
    	
        this.handler = handler;
        this.task = task;
    }
    
    /**
     * Calling this on the handler's own thread blocks forever, since the posted task cannot run
     * while that thread waits.
     */
    public static SyncCmd execute(Handler handler, SyncCmdRunnable task) {
    	SyncCmd wrapper = new SyncCmd(handler, task);

		task.lock = wrapper.lock;
		task.condition = wrapper.condition;
    	
    	wrapper.run();
    	
    	return wrapper;
    }

	@Override
	public void run() {
	   	lock.lock();
	   	try {
	   		this.handler.post(new Runnable() {
	            @Override
	            public void run() {
	                task.run();
	            }
	        });
	   		
	    	try {
				condition.await();
			} catch (InterruptedException e) {
				// stop waiting when interrupted
				Thread.currentThread().interrupt();
			}
	   	} finally {
	   		lock.unlock();
	   	}
	}
}
