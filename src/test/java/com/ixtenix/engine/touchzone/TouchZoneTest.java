/*
 * Puts one touch zone on a fresh container through TouchZoneManager and dispatches synthetic
 * MotionEvents to it. The current state's resolveState records each action number it receives. The
 * zone fires 11 on a click and 12 on a slide, and Main's character button fires 13, so the order
 * of numbers in fired shows which gestures were taken. Each test must call zoneContainer first,
 * since it sets main and zone.
 */
package com.ixtenix.engine.touchzone;

import static org.junit.Assert.assertEquals;
import static org.robolectric.Shadows.shadowOf;

import android.os.Looper;
import android.os.SystemClock;
import android.view.MotionEvent;
import android.view.View;
import android.widget.FrameLayout;

import com.ixtenix.engine.animation.AnimatingThread;
import com.ixtenix.gamelogic.State;
import com.ixtenix.gamelogic.StateManager;
import com.ixtenix.talkingfriends.animations.SpeechAnimation;
import com.ixtenix.tomformessenger.Main;
import com.ixtenix.tomformessengerfree.R;
import com.ixtenix.util.Bounds;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;

@RunWith(RobolectricTestRunner.class)
public class TouchZoneTest {
    /**
     * Actions in the order resolveState received them.
     */
    private final List<Integer> fired = new ArrayList<Integer>();

    private static void touch(View view, int action, float x, float y) {
        long now = SystemClock.uptimeMillis();
        // A single-pointer event at x, y, recycled once dispatched.
        MotionEvent event = MotionEvent.obtain(now, now, action, x, y, 0);
        view.dispatchTouchEvent(event);
        event.recycle();
    }

    /** Two fingers: the first held at x0, the second at x1; action names the second's change. */
    private static void touchTwo(View view, int action, float x0, float x1, float y) {
        MotionEvent.PointerProperties[] ids = new MotionEvent.PointerProperties[2];
        MotionEvent.PointerCoords[] at = new MotionEvent.PointerCoords[2];
        for (int i = 0; i < 2; i++) {
            ids[i] = new MotionEvent.PointerProperties();
            ids[i].id = i;
            at[i] = new MotionEvent.PointerCoords();
            at[i].x = i == 0 ? x0 : x1;
            at[i].y = y;
        }
        long now = SystemClock.uptimeMillis();
        // Pointer index 1 is shifted into the action, so ACTION_POINTER_DOWN or ACTION_POINTER_UP
        // applies to the second finger while the first stays listed.
        MotionEvent event = MotionEvent.obtain(now, now, action | (1 << MotionEvent.ACTION_POINTER_INDEX_SHIFT),
                2, ids, at, 0, 0, 1, 1, 0, 0, 0, 0);
        view.dispatchTouchEvent(event);
        event.recycle();
    }

    @Test
    public void clickSlideAndButtonPressFireTheZonesActions() {
        FrameLayout container = zoneContainer();
        // Halfway down the zone, inside it.
        int y = (zone.getTop() + zone.getBottom()) / 2;
        // Down and up at the same point make a click, 11.
        touch(container, MotionEvent.ACTION_DOWN, 100, y);
        touch(container, MotionEvent.ACTION_UP, 100, y);
        // A 30 px move between down and up makes this a slide, 12, rather than a click.
        touch(container, MotionEvent.ACTION_DOWN, 100, y);
        touch(container, MotionEvent.ACTION_MOVE, 130, y);
        touch(container, MotionEvent.ACTION_UP, 130, y);
        // below the zone nothing fires
        touch(container, MotionEvent.ACTION_DOWN, 100, zone.getBottom() + 5);
        touch(container, MotionEvent.ACTION_UP, 100, zone.getBottom() + 5);
        // A press on the character button alone gives 13.
        touch(main.findViewById(R.id.characterButton), MotionEvent.ACTION_DOWN, 1, 1);

        // One action per gesture, with the press below the zone firing none.
        assertEquals(Arrays.asList(11, 12, 13), fired);
    }

    @Test
    public void aCancelledPressAndAHeldFingerDoNotClick() {
        FrameLayout container = zoneContainer();
        int y = (zone.getTop() + zone.getBottom()) / 2;
        touch(container, MotionEvent.ACTION_DOWN, 100, y);
        // The cancelled press does not count as a click.
        touch(container, MotionEvent.ACTION_CANCEL, 100, y);
        // a second finger taps while the first one is held: only the second one clicks
        touch(container, MotionEvent.ACTION_DOWN, 100, y);
        touchTwo(container, MotionEvent.ACTION_POINTER_DOWN, 100, 200, y);
        touchTwo(container, MotionEvent.ACTION_POINTER_UP, 100, 200, y);

        // The first finger is never lifted, so the only click is the second finger's tap.
        assertEquals(Arrays.asList(11), fired);
    }

    private Main main;
    private TouchZone zone;

    /** Main's zones are replaced by one zone that clicks (11) and slides (12), and its character button (13). */
    private FrameLayout zoneContainer() {
        // setup runs the activity through its start-up; idling the main looper then runs what that
        // posted.
        main = Robolectric.buildActivity(Main.class).setup().get();
        shadowOf(Looper.getMainLooper()).idle();
        // Every action reaches fired, and resolveState stays on this state.
        StateManager.getInstance().setCurrentState(new State() {
            @Override
            public State resolveState(int action) {
                fired.add(action);
                return this;
            }

            @Override
            public AnimatingThread getAnimatingThread() {
                return null;
            }

            @Override
            public boolean isActive() {
                return true;
            }

            @Override
            public SpeechAnimation getSpeechAnimation() {
                return null;
            }
        });
        FrameLayout container = new FrameLayout(main);
        // Touches are dispatched to this new container, which holds only the zone added below.
        TouchZoneManager manager = new TouchZoneManager(StateManager.getInstance(), container);
        zone = new TouchZone(main);
        // The zone's bounds are 0, 0, 320, 240; the tests take y from the zone's top and bottom
        // rather than from these numbers.
        manager.addTouchZone(zone, new Bounds(0, 0, 320, 240));
        manager.addClickZone(zone, 11);
        manager.addHorizontalAndVerticalSlideZone(zone, 12);
        manager.addButtonZone(R.id.characterButton, 13);
        return container;
    }
}
