package com.ixtenix.engine.touchzone;

import android.view.MotionEvent;

import java.util.LinkedList;

/**
 * Turns drags of more than 20 px into unit slide steps on the horizontal or vertical listener. It
 * sends slide(0) on release and on cancel.
 */
public class SlideGesture extends Gesture {

	long lastEventTime;
	LinkedList<SlideGestureEvent> pendingEvents;
	protected SlideGestureListener horizontalListener;
	protected SlideGestureListener verticalListener;
	protected SlideGestureTickleListener tickleListener;
	/**
	 * Direction codes: 1 is x-1, 2 is x+1, 3 is y+1, 4 is y-1 and 0 is none.
	 */
	private int previousDirection;
	private int lastDirection;
	/**
	 * When true, the same direction cannot fire twice in a row. It can fire again after the
	 * direction changes or the press ends.
	 */
	private boolean onlyTriggerOnDirectionChange = true;
	
	public SlideGesture(TouchZone zone) {
	    this(zone, true);
	}
	
	public SlideGesture(TouchZone zone, boolean onlyTriggerOnDirectionChange) {
        super(zone);
        this.onlyTriggerOnDirectionChange = onlyTriggerOnDirectionChange;
	    pendingEvents = new LinkedList<SlideGestureEvent>();
    }

	/**
	 * Without a tickle listener, events run at once. With one, each event waits 200 ms, and a
	 * different tag arriving while one waits becomes a tickle instead of slides.
	 */
	private void dispatchEvent(final SlideGestureEvent event) {
		
		if (tickleListener == null) {
			event.execute();
		} else {
			
			// if events queue isnt empty
			if (pendingEvents.size() != 0) {
				
				// take head event (oldest, first)
				SlideGestureEvent head = pendingEvents.getFirst();
				
				// Equality compares tags only, so same-direction events count as equal.
				if (!event.equals(head)) {
					
					/*
					 * if queue has different head than this event, tickle
					 * unless this fired event is stop event (with empty tag)
					 */
					
					if (!event.tag.equals("")) {
						pendingEvents.clear();
						// Recording the tickle time makes the delayed check drop any head queued
						// within 200 ms after a tickle.
						lastEventTime = event.timestamp;
						tickleListener.tickle();
					}
					return;
					
				} else if (event.timestamp - head.timestamp > 400) {
					// if head event is already in queue for more than 400 ms,
					// remove it, as the slide is probably continuous
					pendingEvents.removeFirst();
				}
			}

			// delay events a little to see if its not continuous
			pendingEvents.add(event);
			zone.postDelayed(new Runnable() {
				
				@Override
				public void run() {
					
					long currentTime = System.currentTimeMillis();
					
					// if pending events are still in queue (not empty)
					if (pendingEvents.size() != 0) {
						
						// get head
						SlideGestureEvent head = pendingEvents.getFirst();
						
						// ensure that head is more than delay time
						if (currentTime - head.timestamp >= 200) {
							
							// clear queue
							pendingEvents.clear();
							
							// if there was more than 200ms ago when some other event was fired => allow
							// this is to skip discrete events with the same tag
							// like to skip two forward x+1, x+1 should it fire two x+1 one after another fast
							if (head.timestamp - lastEventTime > 200) {
								head.execute();
							}
						}

					}
				}
			}, 200);
		}
	}
	
	@Override
	protected final void onEvent(int pointId, int action, int x, int y) {
	
		// The first event of a press sets the origin the 20 px thresholds are measured from.
		if (pressCounts[pointId] == 0) {
			startX[pointId] = x;
			startY[pointId] = y;
		}
		
		if (action == MotionEvent.ACTION_UP) {
			lastDirection = 0;

			dispatchEvent(new SlideGestureEvent("") {
				
				@Override
				public void execute() {
					// A listener registered for both axes gets slide(0) only once.
					if (horizontalListener != null) horizontalListener.slide(0);
					if (horizontalListener != verticalListener && verticalListener != null) verticalListener.slide(0);
				}
				
			});
		} else
		{
			int a = x - startX[pointId];
			int b = y - startY[pointId];
			
			// The axis with the larger offset decides. Equal offsets count as vertical.
			if (Math.abs(a) > Math.abs(b)) {
				if (a > 20) {
					lastDirection = 2;
					if (isDirectionAllowed(lastDirection)) {
						dispatchEvent(new SlideGestureEvent("x+1") {
							
							@Override
							public void execute() {
								if (horizontalListener != null) horizontalListener.slide(1);
							}
						});
						
						zone.cancelEvent(pointId);
						
						// The origin moves to the current point, so each further 20 px can fire
						// another step. A step that is not allowed leaves the origin in place.
						startX[pointId] = x;
						startY[pointId] = y;
					}
				} else if (a < -20) {
					lastDirection = 1;
					if (isDirectionAllowed(lastDirection)) {
						dispatchEvent(new SlideGestureEvent("x-1") {
							
							@Override
							public void execute() {
								if (horizontalListener != null) horizontalListener.slide(-1);
							}
						});
						
						zone.cancelEvent(pointId);
						
						startX[pointId] = x;
						startY[pointId] = y;
					}
				}
			} else {
				if (b > 20) {
				    lastDirection = 3;
				    if (isDirectionAllowed(lastDirection)) {
				        dispatchEvent(new SlideGestureEvent("y+1") {
				            
				            @Override
				            public void execute() {
				                if (verticalListener != null) verticalListener.slide(1);
				            }
				        });
				        
				        zone.cancelEvent(pointId);
				        
				        startX[pointId] = x;
				        startY[pointId] = y;
				    }
				} else if (b < -20) {
				    lastDirection = 4;
				    if (isDirectionAllowed(lastDirection)) {
				        dispatchEvent(new SlideGestureEvent("y-1") {
				            
				            @Override
				            public void execute() {
				                if (verticalListener != null) verticalListener.slide(-1);
				            }
				        });
				        
				        zone.cancelEvent(pointId);
				        
				        startX[pointId] = x;
				        startY[pointId] = y;
				    }
				}
			}
		}

		super.onEvent(pointId, action, x, y);
		// Updated on every event, including moves under the threshold. The next allowed step must
		// therefore differ from the last direction reached in this press.
		previousDirection = lastDirection;
	}
	
	@Override
	protected final void onPointerUp(int pointId) {
		super.onPointerUp(pointId);
	}

	@Override
	protected final void onCancelEvent(int pointId, int action, int x, int y) {
		super.onCancelEvent(pointId, action, x, y);
		
		// Resetting lets the next drag fire again in the same direction.
		previousDirection = 0;
		lastDirection = 0;
		
		if (horizontalListener != null) horizontalListener.slide(0);
		if (horizontalListener != verticalListener && verticalListener != null) verticalListener.slide(0);
	}
	
	@Override
	protected final void onPointerCancel(final int pointer) {
		super.onPointerCancel(pointer);
	}
	
	private boolean isDirectionAllowed(int direction) {
		// Example: with the flag true and previousDirection 2, another x+1 is refused and an x-1
		// (1) is allowed.
		return !onlyTriggerOnDirectionChange || direction != previousDirection;
	}
	
	public final SlideGesture setHorizontalListener(SlideGestureListener horizontalListener) {
	    this.horizontalListener = horizontalListener;
	    return this;	    
	}
	
	public final SlideGesture setVerticalListener(SlideGestureListener verticalListener) {
	    this.verticalListener = verticalListener;
	    return this;
	}
	
	/**
	 * Sets whether slide gesture should continuously trigger slide gesture 
	 * even if user doesn't change direction.
	 * 
	 * @param onlyTriggerOnDirectionChange True if slide gesture is triggered only once, 
	 * until direction is changed once again, and false if slide gesture is continuously 
	 * triggered. By default, this property is set to true. 
	 */
	public void setOnlyTriggerOnDirectionChange(boolean onlyTriggerOnDirectionChange) {
	    this.onlyTriggerOnDirectionChange = onlyTriggerOnDirectionChange;
	}
}
