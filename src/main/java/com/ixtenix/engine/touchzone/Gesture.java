package com.ixtenix.engine.touchzone;

import com.ixtenix.funnetworks.util.Util;

/**
 * Base class for gestures attached to a touch zone; gestures are chained through next
 */
public class Gesture {
	/**
	 * Gestures of one zone form a chain. Every callback here forwards to next.
	 */
	protected Gesture next;
	
	protected TouchZone zone; 

	/**
	 * Per pointer state, sized 10 to match the pointer id limit in DefaultTouchZoneListener.
	 */
	protected int[] pressCounts;
	protected int[] startX;
	protected int[] startY;

	/**
	 * @param zone upon which touch zone this gesture is appended
	 */
	public Gesture(TouchZone zone) {
		this.zone = zone;
		pressCounts = new int[10];
		startX = new int[10];
		startY = new int[10];
	}
	
	/**
	 * Called when event is received from touch zone
	 */
	protected void onEvent(int pointId, int action, int x, int y) {
		Util.ensureUiThread();
		// Counts events since the last reset. Subclasses test for zero before calling super to
		// detect the first event of a press.
		pressCounts[pointId]++;
		if (next != null) {
			next.onEvent(pointId, action, x, y);
		}
	}
	
	protected void onPointerCancel(int pointId) {
		Util.ensureUiThread();
		if (next != null) {
			next.onPointerCancel(pointId);
		}

		pressCounts[pointId] = 0;
	}

	/**
	 * Called when touchZone cancel event containing pointer
	 */
	protected void onCancelEvent(int pointId, int action, int x, int y) {
		Util.ensureUiThread();
		if (next != null) {
			next.onCancelEvent(pointId, action, x, y);
		}
		
		pressCounts[pointId] = 0;
	}
	
	protected void onPointerUp(int pointId) {
		Util.ensureUiThread();
		pressCounts[pointId] = 0;
		if (next != null) {
			next.onPointerUp(pointId);
		}
	}
}
