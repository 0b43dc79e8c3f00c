/*
 * A named thread base carrying retry settings, by default ten attempts one second apart, plus a
 * volatile stop flag.
 */
package com.ixtenix.talkingfriends.vca;

class PollingThread extends Thread {
			
	protected int maxAttempts = 10;
	protected int intervalMillis = 1000;
	protected volatile boolean dead = false;

	public PollingThread() {
		super("PollingForNewsletterSubscription");
	}

	public final boolean isDead() {
		return dead;
	}

	public void setDead() {
		this.dead = true;
	}
}
