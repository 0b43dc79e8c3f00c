package com.ixtenix.funnetworks.ui.event;

import android.view.MotionEvent;
import android.view.View;

/**
 * Turns the touches of a view into actions: a press on DOWN, a release on UP inside the view,
 * a cancel on UP outside it or on CANCEL.
 */
public class DefaultOnActionTouchListener implements View.OnTouchListener {

	public boolean onTouch(View v, MotionEvent event) {
		switch (event.getActionMasked()) {
			case MotionEvent.ACTION_DOWN:
				onPress(v, event);
				break;
			case MotionEvent.ACTION_UP:
				if (event.getX() >= 0 && event.getY() >= 0 && event.getX() < v.getWidth() && event.getY() < v.getHeight()) {
					onRelease(v, event);
				} else {
					onCancel(v, event);
				}
				break;
			case MotionEvent.ACTION_CANCEL:
				onCancel(v, event);
				break;
			default:
				break;
		}
		return true;
	}

	public void onPress(View v, MotionEvent event) {
	}

	public void onRelease(View v, MotionEvent event) {
	}

	public void onCancel(View v, MotionEvent event) {
	}
}
