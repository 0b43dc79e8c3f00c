package com.ixtenix.talkingfriends.util;

/**
 * Base for progress callbacks. Only updateProgress is required; the lifecycle hooks do nothing by
 * default. progressMax is stored for subclasses to scale against.
 */
public abstract class ProgressUpdateInterface {

	protected double progressMax;

	public void setProgressMax(double progressMax) {
		this.progressMax = progressMax;
	}
	
	public abstract void updateProgress(double progress);

	public void onStart() {
		// Interface - optional implementation.
	}

	public void onFinish() {
		// Interface - optional implementation.
	}

	public void onCancel() {
		// Interface - optional implementation.
	}

	public void onError() {
		// Interface - optional implementation.
	}
}
