/*
 * Keeps where tracking began for subclasses; stopping does nothing by default, and subclasses
 * decide whether tracking continues.
 */
package com.ixtenix.engine.touchzone;

public abstract class TrackGestureListener {

    protected int startX;
    protected int startY;
    
    public void startTracking(int startX, int startY) {
        this.startX = startX;
        this.startY = startY;
    }    
    
    public void stopTracking() {
        
    }
    
    public abstract boolean shouldContinueTracking();
}
