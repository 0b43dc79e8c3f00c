package com.ixtenix.talkingfriends;

/**
 * Ties a shown view to the main activity's lifecycle: while registered with
 * MainProxy.registerViewHandler it hears of pause, resume, back presses, messages and activity
 * results. The on* methods return true when they handled the call.
 */
public abstract class ViewHandler {

	protected boolean dismissing;
	protected boolean hardResumeNeeded;
	protected boolean backPressed;

	private boolean shown;
	private boolean externalAppLaunched;

	public void showView() {
		shown = true;
		externalAppLaunched = false;
	}

	public void hideView() {
		shown = false;
	}

	/** The view started another app; it counts as not resumed until a result comes back. */
	public void setFlagExternalAppLaunched() {
		externalAppLaunched = true;
	}

	public final boolean isPrepared() {
		return shown;
	}

	public final boolean isResumed() {
		return !externalAppLaunched;
	}

	public final boolean isDismissed() {
		return !shown;
	}

	public final boolean handleResult(int requestCode) {
		externalAppLaunched = false;
		return onActivityResult(requestCode);
	}

	public boolean onResume() {
		return false;
	}

	public boolean onPause() {
		return false;
	}

	public boolean isVisible() {
		return shown;
	}

	public boolean onMessage(int msg) {
		return false;
	}

	public boolean onBackPressed() {
		return false;
	}

	/** The views that start other apps close their panel on the matching request code. */
	public boolean onActivityResult(int requestCode) {
		return onMessage(requestCode);
	}

	public boolean canClose() {
		return false;
	}
}
