/*
 * Paces frames in fixed 100 ms slots counted from construction: isFrameDue numbers the next frame
 * and reports whether its slot has ended, and sleep waits until it ends.
 */
package com.ixtenix.engine.animation;

public class FrameMarker {
    long startTime = System.currentTimeMillis();
    int frameCount;

    public final boolean isFrameDue() {
        frameCount++;
        long now = System.currentTimeMillis();
        return startTime + frameCount * 100 <= now;
    }

    public void sleep() {
        long now = System.currentTimeMillis();
        // Example: frameCount 2 at start + 130 ms gives diff 30, so it sleeps 70 ms and wakes at
        // start + 200.
        long diff = now - (startTime + (frameCount - 1) * 100);
        if (diff < 100) {
            try {
                Thread.sleep(100 - diff);
            } catch (Exception ignored) {}
        }
    }

    public void sleepEndFrame() {
        long now = System.currentTimeMillis();
        long diff = now - startTime;
        if (diff < 100) {
            try {
                Thread.sleep(100 - diff);
            } catch (Exception ignored) {}
        }
    }
}
