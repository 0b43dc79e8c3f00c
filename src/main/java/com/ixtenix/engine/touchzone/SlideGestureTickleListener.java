package com.ixtenix.engine.touchzone;

/**
 * Told by SlideGesture when quick slides change direction, a tickle.
 */
public interface SlideGestureTickleListener {
    void tickle();
}
