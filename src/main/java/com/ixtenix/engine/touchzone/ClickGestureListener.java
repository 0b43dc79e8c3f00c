package com.ixtenix.engine.touchzone;

/**
 * Told by ClickGesture when a press is a click, and when a press ends without one.
 */
public interface ClickGestureListener {
    void click();

    void release();
}
