/*
 * Checks the button touch listeners. ButtonOnActionTouchListener tints the image while pressed and
 * reports a release inside or a cancel outside. DelayedButtonOnActionTouchListener reports a
 * premature or a mature press depending on how long it was held. Each test builds a 100x100 image
 * button in a fresh activity and feeds it raw touch events through touch, advancing the main
 * looper's clock to time the holds.
 */
package com.ixtenix.funnetworks.ui.event;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertNull;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.graphics.drawable.ColorDrawable;
import android.os.Looper;
import android.os.SystemClock;
import android.view.MotionEvent;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ImageView;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;

import java.time.Duration;
import java.util.ArrayList;
import java.util.List;

@RunWith(RobolectricTestRunner.class)
public class ButtonOnActionTouchListenerTest {

	private final List<String> calls = new ArrayList<String>();

	@Test
	public void buttonShowsItsPressAndReleasesInsideOrCancelsOutside() {
		ImageView button = button();
		button.setOnTouchListener(new ButtonOnActionTouchListener() {
			@Override
			public void onRelease(View v, MotionEvent event) {
				super.onRelease(v, event);
				calls.add("release");
			}

			@Override
			public void onCancel(View v, MotionEvent event) {
				super.onCancel(v, event);
				calls.add("cancel");
			}
		});

		touch(button, MotionEvent.ACTION_DOWN, 5);
		// The press is shown as a colour filter on the drawable, which release removes.
		assertNotNull(button.getDrawable().getColorFilter());
		touch(button, MotionEvent.ACTION_UP, 5);
		assertNull(button.getDrawable().getColorFilter());
		touch(button, MotionEvent.ACTION_DOWN, 5);
		// An up at (500,500) lies outside the 100x100 button, so it counts as a cancel, not a
		// release.
		touch(button, MotionEvent.ACTION_UP, 500);
		assertEquals("[release, cancel]", calls.toString());
	}

	@Test
	public void delayedButtonFiresOnlyAfterItsHoldTime() {
		ImageView button = button();
		// Hold time of 3000 ms.
		button.setOnTouchListener(new DelayedButtonOnActionTouchListener(3000) {
			@Override
			public void onMaturePress(View v) {
				calls.add("mature");
			}

			@Override
			public void onPrematureRelease(View v) {
				calls.add("premature");
			}
		});

		touch(button, MotionEvent.ACTION_DOWN, 5);
		// 2.9 s is short of the 3 s hold, so the release is premature, and idling 5 s more brings
		// no late mature call.
		shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(2900));
		touch(button, MotionEvent.ACTION_UP, 5);
		shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(5000));
		assertEquals("[premature]", calls.toString());

		touch(button, MotionEvent.ACTION_DOWN, 5);
		// Holding for the full 3 s gives a mature call, and the release after it adds no premature
		// one.
		shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(3000));
		touch(button, MotionEvent.ACTION_UP, 5);
		assertEquals("[premature, mature]", calls.toString());
	}

	private static ImageView button() {
		Activity activity = Robolectric.buildActivity(Activity.class).setup().get();
		ImageView button = new ImageView(activity);
		button.setImageDrawable(new ColorDrawable(0xFF2EA043));
		activity.setContentView(button, new ViewGroup.LayoutParams(100, 100));
		// Idles so that pending layout work runs before touches are dispatched.
		shadowOf(Looper.getMainLooper()).idle();
		return button;
	}

	private static void touch(View view, int action, float xy) {
		long now = SystemClock.uptimeMillis();
		// Down time and event time are both now; x and y take the same value, so 5 falls inside
		// the button and 500 outside.
		view.dispatchTouchEvent(MotionEvent.obtain(now, now, action, xy, xy, 0));
	}
}
