/*
 * Adds a hold timer to the pressed-look button. onPress posts a runnable on the view to run after
 * holdMillis. Release and cancel race against it through the shared pendingMaturePress field.
 */
package com.ixtenix.funnetworks.ui.event;

import android.view.MotionEvent;
import android.view.View;

/**
 * A button that has to be held: onMaturePress once it was held for holdMillis,
 * onPrematureRelease when it was released before that.
 */
public class DelayedButtonOnActionTouchListener extends ButtonOnActionTouchListener {

	private final long holdMillis;
	/**
	 * Non-null only while a hold is being timed. The runnable nulls it before calling
	 * onMaturePress, so a later release sees null and skips onPrematureRelease.
	 */
	private Runnable pendingMaturePress;

	public DelayedButtonOnActionTouchListener(long holdMillis) {
		this.holdMillis = holdMillis;
	}

	@Override
	public void onPress(final View v, MotionEvent event) {
		super.onPress(v, event);
		// Drops a timer left from an earlier press so that only one can fire.
		v.removeCallbacks(pendingMaturePress);
		pendingMaturePress = new Runnable() {
			public void run() {
				pendingMaturePress = null;
				onMaturePress(v);
			}
		};
		v.postDelayed(pendingMaturePress, holdMillis);
	}

	@Override
	public void onRelease(View v, MotionEvent event) {
		super.onRelease(v, event);
		if (pendingMaturePress != null) {
			v.removeCallbacks(pendingMaturePress);
			pendingMaturePress = null;
			onPrematureRelease(v);
		}
	}

	@Override
	public void onCancel(View v, MotionEvent event) {
		super.onCancel(v, event);
		// A cancel stops the timer without calling either hook.
		v.removeCallbacks(pendingMaturePress);
		pendingMaturePress = null;
	}

	public void onMaturePress(View v) {
	}

	public void onPrematureRelease(View v) {
	}
}
