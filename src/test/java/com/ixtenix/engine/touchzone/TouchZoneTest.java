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
    private final List<Integer> fired = new ArrayList<Integer>();

    private static void touch(View view, int action, float x, float y) {
        long now = SystemClock.uptimeMillis();
        MotionEvent event = MotionEvent.obtain(now, now, action, x, y, 0);
        view.dispatchTouchEvent(event);
        event.recycle();
    }

    @Test
    public void clickSlideAndButtonPressFireTheZonesActions() {
        Main main = Robolectric.buildActivity(Main.class).setup().get();
        shadowOf(Looper.getMainLooper()).idle();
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
        TouchZoneManager manager = new TouchZoneManager(StateManager.getInstance(), container);
        TouchZone zone = new TouchZone(main);
        manager.addTouchZone(zone, new Bounds(0, 0, 320, 240));
        manager.addClickZone(zone, 11);
        manager.addHorizontalAndVerticalSlideZone(zone, 12);
        manager.addButtonZone(R.id.characterButton, 13);

        int y = (zone.getTop() + zone.getBottom()) / 2;
        touch(container, MotionEvent.ACTION_DOWN, 100, y);
        touch(container, MotionEvent.ACTION_UP, 100, y);
        touch(container, MotionEvent.ACTION_DOWN, 100, y);
        touch(container, MotionEvent.ACTION_MOVE, 130, y);
        touch(container, MotionEvent.ACTION_UP, 130, y);
        // below the zone nothing fires
        touch(container, MotionEvent.ACTION_DOWN, 100, zone.getBottom() + 5);
        touch(container, MotionEvent.ACTION_UP, 100, zone.getBottom() + 5);
        touch(main.findViewById(R.id.characterButton), MotionEvent.ACTION_DOWN, 1, 1);

        assertEquals(Arrays.asList(11, 12, 13), fired);
    }
}
