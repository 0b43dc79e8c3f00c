package com.ixtenix.talkingfriends.gui.view;

import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.content.Intent;
import android.content.pm.ActivityInfo;
import android.content.pm.ResolveInfo;
import android.os.Looper;
import android.os.SystemClock;
import android.view.MotionEvent;
import android.view.View;

import com.ixtenix.engine.Engine;
import com.ixtenix.tomformessenger.Main;

import org.robolectric.Robolectric;

import java.time.Duration;
import java.util.concurrent.Callable;

/**
 * The program's start, the user's finger, the apps installed on the phone and the passing of time.
 */
public class Device {

	/**
	 * Starts the program as in a fresh process: the engine of an earlier test is dropped first.
	 */
	public static Main startProgram() {
		Engine.killEngine();
		return Robolectric.buildActivity(Main.class).setup().get();
	}

	/**
	 * An installed app whose activity takes the intent.
	 */
	public static void installApp(Activity activity, Intent intent, String packageName, String className, String label) {
		ResolveInfo app = new ResolveInfo();
		app.activityInfo = new ActivityInfo();
		app.activityInfo.packageName = packageName;
		app.activityInfo.name = className;
		app.nonLocalizedLabel = label;
		shadowOf(activity.getPackageManager()).addResolveInfoForIntent(intent, app);
	}

	/** Down, then up inside the laid-out view. */
	public static void tap(View view) {
		hold(view, 0);
	}

	public static void hold(View view, long millis) {
		shadowOf(Looper.getMainLooper()).idle();
		long down = SystemClock.uptimeMillis();
		view.dispatchTouchEvent(MotionEvent.obtain(down, down, MotionEvent.ACTION_DOWN, 1, 1, 0));
		shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(millis));
		view.dispatchTouchEvent(MotionEvent.obtain(down, SystemClock.uptimeMillis(), MotionEvent.ACTION_UP, 1, 1, 0));
		shadowOf(Looper.getMainLooper()).idle();
	}

	/** Lets the app run for the given time, its main looper included. */
	public static void run(long millis) throws InterruptedException {
		for (long end = System.currentTimeMillis() + millis; System.currentTimeMillis() < end;) {
			shadowOf(Looper.getMainLooper()).idle();
			Thread.sleep(20);
		}
		shadowOf(Looper.getMainLooper()).idle();
	}

	/** Lets the app run until the condition holds, 10 s at most. */
	public static void waitFor(Callable<Boolean> condition) throws Exception {
		boolean met = condition.call();
		for (int i = 0; i < 500 && !met; i++) {
			run(20);
			met = condition.call();
		}
		assertTrue(met);
	}
}
