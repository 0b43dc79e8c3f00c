package com.ixtenix.engine.touchzone;

import android.view.MotionEvent;

/**
 * Gesture that tracks the first pointer only (no multitouch):
 * - notifies the listener when tracking starts
 * - notifies the listener when tracking stops
 * - cancels the event when the pointer goes up or the listener stops tracking
 */
public class TrackGesture extends Gesture {

	// true if tracked event started
    private boolean tracking = false;  
    private TrackGestureListener listener;
    
    public TrackGesture(TouchZone zone) {
		super(zone);
	}

	/**
	 * Only pointId == 0 is tracked, other pointers are passed on
	 */
	@Override
	protected final void onEvent(int pointId, int action, int x, int y) {
        // Only pointer id 0 is tracked. Other pointers are just passed along the chain.
        if (pointId != 0) {
            super.onEvent(pointId, action, x, y);
        } else {
            // startTracking is sent once per track, on the first event of any kind for pointer 0.
            // tracking is cleared only in onPointerCancel and onCancelEvent, so no new
            // startTracking is sent until one of them runs.
            if (!tracking) {
                tracking = true;
                if (listener != null) listener.startTracking(x, y);
            }
            if (action == MotionEvent.ACTION_UP) {
				zone.cancelEvent(pointId, action, x, y);
            } else {
	            // The listener is asked on every non-UP event and can end the track by returning
	            // false.
	            if (listener != null && !listener.shouldContinueTracking()) {
	            	zone.cancelEvent(pointId, action, x, y);
	            }
            }
            super.onEvent(pointId, action, x, y);
        }
	}
	
	@Override
	protected final void onPointerCancel(final int pointId) {
		tracking  = false;
        if (listener != null) listener.stopTracking();
		super.onPointerCancel(pointId);
	}

	@Override
	protected final void onCancelEvent(final int pointId, final int action, final int x, final int y) {
		tracking = false;
        if (listener != null) listener.stopTracking();
		super.onCancelEvent(pointId, action, x, y);
	}
    
    public void setListener(TrackGestureListener listener) {
        this.listener = listener;
    }
}
