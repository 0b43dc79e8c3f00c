package com.ixtenix.engine.touchzone;

/**
 * Told by SlideGesture of each slide step: -1 or +1 along its axis, 0 when the slide stops.
 */
public interface SlideGestureListener {
    void slide(int direction);
}
