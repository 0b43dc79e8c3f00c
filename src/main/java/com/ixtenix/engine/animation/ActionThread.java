/*
 * Base class for engine worker threads: subclasses put their work in execute, and run wraps it so
 * that however execute ends, the thread leaves the looper's active set, its sound is stopped,
 * threads waiting on its monitor are woken and the listener is released. quit only sets a flag, so
 * execute must check quitRequested to stop early.
 */
package com.ixtenix.engine.animation;

import android.app.Activity;

import com.ixtenix.engine.Engine;
import com.ixtenix.engine.MessageHandler;
import com.ixtenix.engine.sound.Listener;
import com.ixtenix.engine.sound.Sound;

import java.util.concurrent.locks.Condition;
import java.util.concurrent.locks.Lock;
import java.util.concurrent.locks.ReentrantLock;

public abstract class ActionThread extends Thread {
	public static final String TAG = ActionThread.class.getName();
	
	public Sound sound;
	public boolean noListen = true;
	protected Listener listener;
	public MessageHandler messageHandler;
	protected Lock lock = new ReentrantLock();
	protected Condition wakeCondition = lock.newCondition();
	protected Condition finishedCondition = lock.newCondition();
	public boolean quitRequested;
	protected int repeatCount;
	private int listenDepth;
	public String label;
	public int priority = 50;
	public Activity activity;

	public ActionThread() {
		super();
		setName(this.getClass().getSimpleName());
	}
	

	/**
	 * Releases the resources owned by this thread.
	 * */
	public void cleanUp() {
		synchronized (this) {
			if (sound != null) {
				sound.stopPlaying();
				sound = null;
			}
		}
	}

	public void onRefuse() {
	}
	
	/**
	 * Stops the sub-threads of the given animating thread.
	 * */
	public void takeOver(ActionThread from) {
		// Only animating threads have sub-threads; any other kind of thread is left untouched.
		if (from instanceof AnimatingThread) {
			AnimatingThread subthreads = ((AnimatingThread) from);
			if (subthreads.subThreads != null) {
				// The loop holds the sub-thread list's lock, so code that also synchronizes on
				// that list cannot change it during the loop.
				synchronized (subthreads.subThreads) {
					for (AnimatingThread subThread : subthreads.subThreads) {
						subThread.stopRequested = true;
						subThread.quit();
					}
				}
			}
		}
		
	}

	public void setupListener() {
		listener = Engine.getInstance().listener;
		if (listener != null && !noListen) {
			listener.listen();
		}
	}

	protected final void releaseListener() {
		// listenDepth is read before it is incremented, so only a call made while it is zero or
		// below turns listening off; later calls just count up.
		int ld = listenDepth++;
		if (ld <= 0 && listener != null && !noListen) {
			listener.dontListen();
		}
	}
	
	@Override
	public final void run() {
		try {
			execute();
		} finally {
			// Being in finally, this cleanup also runs when execute throws.
			Engine.getInstance().messageLooperThread.activeThreads.remove(this);
			cleanUp();

			synchronized (this) {
				// Comes after cleanUp, so a thread woken here sees the sound already stopped.
				ActionThread.this.notify();
			}
			
			releaseListener();
		}
	}

	public void quit() {
		quitRequested = true;
	}

	/**
	 * Returns this so the priority can be set in a chain.
	 */
	public final ActionThread withPriority(int prioLevel) {
		this.priority = prioLevel;
		return this;
	}
	
	public void setInitialPriority() {
	}
	
	/**
	 * Whether or not this thread can be interrupted.
	 * @return whether or not the animation should be interrupted. */
	public static boolean canBeInterrupted() {
		return true;
	}

	public abstract void execute();

	public final int currentPriority() {
		return priority;
	}

	public boolean isBlocking() {
		return false;
	};
}
