package com.ixtenix.engine.touchzone;

import android.content.Context;
import android.view.MotionEvent;
import android.view.View;

import com.ixtenix.talkingfriends.MainProxy;
import com.ixtenix.talkingfriends.TalkingFriendsApplication;
import com.ixtenix.util.Bounds;

/**
 * An invisible view over a part of the character, placed from design units. The touches that
 * DefaultTouchZoneListener hands it run through its chain of gestures.
 */
public class TouchZone extends View {
    /**
     * While set, every touch goes to this zone.
     */
    public static TouchZone modalZone;

    /**
     * How long a still press waits before it counts as a click, in ms.
     */
    public int clickDelay = 300;

    private Gesture gestures;
    private Bounds geom;

    public TouchZone(Context context) {
        super(context);
    }

    /**
     * Appends the gesture to the end of this zone's chain.
     */
    public void newGesture(Gesture gesture) {
        if (gestures == null) {
            gestures = gesture;
            return;
        }
        Gesture last = gestures;
        while (last.next != null) {
            last = last.next;
        }
        last.next = gesture;
    }

    /**
     * A pointer starts on this zone; its earlier presses are forgotten.
     */
    public void startDispatching(int ptr) {
        if (gestures != null) {
            gestures.onPointerUp(ptr);
        }
    }

    /**
     * x and y are relative to the zone.
     */
    public void dispatchEvent(int ptr, int action, int x, int y) {
        if (gestures == null) {
            return;
        }
        gestures.onEvent(ptr, action, x, y);
        if (action == MotionEvent.ACTION_UP) {
            gestures.onPointerUp(ptr);
        }
    }

    /**
     * The pointer left the zone, or a gesture took the event over.
     */
    public void cancelEvent(int ptr, int action, int x, int y) {
        if (gestures != null) {
            gestures.onCancelEvent(ptr, action, x, y);
        }
    }

    /**
     * A gesture has used the pointer's press; the others forget it.
     */
    public void cancelEvent(int ptr) {
        if (gestures != null) {
            gestures.onPointerCancel(ptr);
        }
    }

    public void setGeom(Bounds geom) {
        this.geom = geom;
        layout();
    }

    /**
     * Turns the design-unit bounds into pixels with the main activity's fit scale and offsets.
     */
    public void layout() {
        if (geom != null) {
            layout(getLeft(), getTop(), getRight(), getBottom());
            requestLayout();
        }
    }

    /**
     * Every layout pass places the zone from its bounds and the current scale, so the zones
     * follow MainProxy.calcRatio.
     */
    @Override
    public void layout(int l, int t, int r, int b) {
        if (geom != null) {
            MainProxy mp = TalkingFriendsApplication.getMainActivity();
            l = Math.round(mp.translateX + geom.x * mp.fitScale);
            t = Math.round(mp.translateY + geom.y * mp.fitScale);
            r = Math.round(mp.translateX + (geom.x + geom.width) * mp.fitScale);
            b = Math.round(mp.translateY + (geom.y + geom.height) * mp.fitScale);
        }
        super.layout(l, t, r, b);
    }
}
