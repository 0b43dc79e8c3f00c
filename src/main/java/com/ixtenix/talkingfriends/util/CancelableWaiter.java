/*
 * Runs a task once on a new background thread after a delay, optionally handing it to a view's UI
 * thread, and lets the caller cancel while the delay is still running. Each instance starts at
 * most one thread, because runAfter asserts the thread field is still null and nothing resets it,
 * and cancel asserts that runAfter was called first.
 */
package com.ixtenix.talkingfriends.util;

import android.view.View;

import org.springframework.util.Assert;

public class CancelableWaiter {

	
	private Thread thread;
	

	public void runAfter(final Runnable runnable, final long millis, String threadName) {
		Assert.state(thread == null, "Already run");
		Assert.isTrue(millis > 0, "millis must be > 0");
		Assert.notNull(runnable, "runnable must not be null");

		Runnable run = new Runnable() {
			@Override
			public void run() {
				try {
					Thread.sleep(millis);
				} catch (InterruptedException ie) {
					// An interrupt during the sleep, which is what cancel sends, ends the thread
					// without running the task.
					return;
				}
				runnable.run();
			}
		};
		
		thread = new Thread(run);
		if (threadName != null) {
			thread.setName(threadName);
		}
		thread.start();
	}
	

	public void runOnUiThreadAfter(final View view, final Runnable runnable, final long millis, String threadName) {
		Assert.notNull(view, "view must not be null");
		
		runAfter(new Runnable() {
			@Override
			public void run() {
				view.post(runnable);
			}
		}, millis, threadName);
	}


	public void cancel() {
		Assert.state(thread != null, "Not run yet");
		
		thread.interrupt();
	}
}
