package com.ixtenix.engine.touchzone;

/**
 * Base slide gesture event
 *
 */
public abstract class SlideGestureEvent {

	/**
	 * Time stamp 
	 */
	long timestamp;
	
	/**
	 * String tag to identify event
	 */
	String tag;
	
	public SlideGestureEvent(String tag) {
		this.tag = tag;
		// Wall clock time at creation. SlideGesture compares these values against each other and
		// against currentTimeMillis.
		timestamp = System.currentTimeMillis();
	}
	
	/**
	 * Used by delayed run queue
	 */
	@Override
	public boolean equals(Object o) {
		// Only tags are compared, and the argument must be a SlideGestureEvent.
		return ((SlideGestureEvent)o).tag.equals(tag);
	}
	
	public abstract void execute();

}
