package com.ixtenix.engine.touchzone;

import android.view.MotionEvent;
import android.view.View;

import java.util.List;

/**
 * Default listener for touch zone manager
 *
 */
public class DefaultTouchZoneListener implements View.OnTouchListener {
	/**
	 * List with all the touch zone under the root touch view
	 */
	private final List<TouchZone> zones;
	/**
	 * Touch zones for each pointer
	 */
	private final TouchZone[] zonesByPointer = new TouchZone[10];

	/**
	 * The list is kept by reference, so zones that the owner adds or removes later are seen on the
	 * next touch.
	 */
	public DefaultTouchZoneListener(final List<TouchZone> zones) {
		this.zones = zones;
	}
	
	@Override
	public boolean onTouch(final View view, final MotionEvent event) {

		// act keeps the raw action, including the pointer index bits, and is what cancelEvent
		// receives. action is the masked and remapped value.
		int act = event.getAction();
		int action = act & MotionEvent.ACTION_MASK;
		
		// multitouch support
		if (action == MotionEvent.ACTION_POINTER_UP) {
			action = MotionEvent.ACTION_UP;
		} else if (action == MotionEvent.ACTION_POINTER_DOWN) {
			action = MotionEvent.ACTION_DOWN;
		}
		
		
		// Only the pointer that changed gets the remapped UP or DOWN; the other pointers get MOVE.
		for (int idx = 0; idx < event.getPointerCount(); idx++) {
			final int ptr = event.getPointerId(idx);
			final int masked = act & MotionEvent.ACTION_MASK;
			final int ptrAction = ((masked == MotionEvent.ACTION_POINTER_UP || masked == MotionEvent.ACTION_POINTER_DOWN)
					&& idx != event.getActionIndex()) ? MotionEvent.ACTION_MOVE : action;
			// Pointer ids of 10 or more make the whole event unhandled, and the remaining pointers
			// are skipped.
			if (ptr >= zonesByPointer.length) return false;
			
			float raw_x = event.getX(idx);
			float raw_y = event.getY(idx);
			
			// A cancelled gesture is delivered as a cancel, not as a release.
			if (action == MotionEvent.ACTION_CANCEL) {
				final TouchZone target = TouchZone.modalZone != null ? TouchZone.modalZone : zonesByPointer[ptr];
				if (target != null) {
					target.cancelEvent(ptr, act, (int)raw_x - target.getLeft(), (int)raw_y - target.getTop());
				}
				zonesByPointer[ptr] = null;
				continue;
			}
			
			int x, y, w, h;
			
			boolean d = false;
			
			// if some touch zone is in modal mode, send all touches to him
			if (TouchZone.modalZone != null) {
				x = TouchZone.modalZone.getLeft();
				y = TouchZone.modalZone.getTop();
				
				TouchZone.modalZone.dispatchEvent(ptr, ptrAction, (int)raw_x-x, (int)raw_y-y);
				
				d = true;
			}
			else {
				// travel through all touchzones elements in view hierarchy...
				for (int i = zones.size() - 1; i >= 0; i--) {
					
					final TouchZone zone = zones.get(i);
					
					x = zone.getLeft();
					y = zone.getTop();
					w = zone.getWidth();
					h = zone.getHeight();
					
					// and if we are in something of them
					if (zone.getVisibility() == View.VISIBLE && raw_x >= x && raw_y >= y && raw_x < x + w && raw_y < y + h) {
	
						// pointer moved onto another zone, so the previous zone must let go of it
						if (zone != zonesByPointer[ptr]) {
							// notify touchZone that from some pointer it will start capturing events
							zone.startDispatching(ptr);
							
							// cancel event on last touchzone for this pointer id
							if (zonesByPointer[ptr] != null) {
								zonesByPointer[ptr].cancelEvent(ptr, act, 
										(int)raw_x - zonesByPointer[ptr].getLeft(), (int)raw_y - zonesByPointer[ptr].getTop());
							}
						}
		
						// remember on which touch zone last pointer went down
						zonesByPointer[ptr] = zone;
						
						// dispatch event on this touch zone
						zone.dispatchEvent(ptr, ptrAction, (int)raw_x - x, (int)raw_y - y);
						d = true;
						break;
					} 
					
				}
			}
			
			// if false, we didn't hit any zone, than check last pointer down zone for cancel
			if (!d) {
				if (zonesByPointer[ptr] != null) {
					zonesByPointer[ptr].cancelEvent(ptr, act, 
							(int)raw_x - zonesByPointer[ptr].getLeft(), (int)raw_y - zonesByPointer[ptr].getTop());
				}
				zonesByPointer[ptr] = null;
			}
			
			// if pointer went up on some zone, it stops capturing it
			if (ptrAction == MotionEvent.ACTION_UP && zonesByPointer[ptr] != null) {
				// After UP the binding is dropped. The next DOWN with this id then calls
				// startDispatching again.
				zonesByPointer[ptr] = null;
			}
			
		}
		
		return true;
	}

}
