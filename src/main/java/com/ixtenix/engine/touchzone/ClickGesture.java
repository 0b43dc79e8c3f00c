package com.ixtenix.engine.touchzone;

import android.view.MotionEvent;

/**
 * Fires click when a pointer is pressed and released (or held) without moving, otherwise fires release
 */
public class ClickGesture extends Gesture {

	ClickGestureListener listener;
	/**
	 * Press start time for each pointer id, where 0 means the pointer is no longer a click
	 * candidate. Pointer ids must stay below 10.
	 */
	long[] pressTimes = new long[10];
	
	public ClickGesture(TouchZone zone) {
		super(zone);
	}
	
	@Override
	protected final void onEvent(final int pointer, final int action, final int x, final int y) {
		
		// Only the first DOWN of a press records its start. super.onEvent at the end raises
		// pressCounts, so later events skip this.
		if (pressCounts[pointer] == 0 && action == MotionEvent.ACTION_DOWN) {
			pressTimes[pointer] = System.currentTimeMillis();
			startX[pointer] = x;
			startY[pointer] = y;
		}

		long time = System.currentTimeMillis();
		
		int a = startX[pointer] - x;
		int b = startY[pointer] - y;
		
		// if pointer moved farther than 15px, cancel this click condition
		if (a * a + b * b > 15 * 15) {
			pressTimes[pointer] = 0L;
		}
		
		// if press lasts longer than the zone's click delay + 100 ms, it is no longer a click
		if (time - pressTimes[pointer] > zone.clickDelay + 100) {
			pressTimes[pointer] = 0L;
		}
		
		if (action == MotionEvent.ACTION_UP) {
			if (pressTimes[pointer] != 0L) {
				if (listener != null) listener.click();
				zone.cancelEvent(pointer, action, x, y);
			} else {
				if (listener != null) listener.release();
			}
		}
		else
		{
			// if still a click candidate, check again after the click delay whether it is still pressed
			if (pressTimes[pointer] != 0L) {
				final long pressTime = pressTimes[pointer];
				zone.postDelayed(new Runnable() {
					@Override
					public void run() {
						if (pressTimes[pointer] == pressTime) {
							if (listener != null) listener.click();
							zone.cancelEvent(pointer);
						}
					}
				}, zone.clickDelay);
			}
			
		}
		super.onEvent(pointer, action, x, y);
	}
	
	@Override
	protected final void onPointerUp(final int pointer) {
		pressTimes[pointer] = 0L;
		super.onPointerUp(pointer);
	}
	
	@Override
	protected final void onPointerCancel(final int pointer) {
		pressTimes[pointer] = 0L;
		super.onPointerCancel(pointer);
	}

	@Override
	protected final void onCancelEvent(final int pointer, final int action, final int x, final int y) {
		
		// on cancel, notify release
		if (listener != null) {
			listener.release();
		}

		pressTimes[pointer] = 0L;
		super.onCancelEvent(pointer, action, x, y);
	}
}
