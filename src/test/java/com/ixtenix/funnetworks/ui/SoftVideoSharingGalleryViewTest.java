/*
 * Follows one video gallery soft view through its life in the game activity: opening into the soft
 * view container, going back from a player page, and closing by touching its close view. After
 * each step the test checks the activity's current soft view and the container. At the end it also
 * checks the pause flag.
 */
package com.ixtenix.funnetworks.ui;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertSame;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.os.Looper;
import android.os.SystemClock;
import android.view.MotionEvent;
import android.view.View;
import android.view.ViewGroup;
import android.webkit.WebView;

import com.ixtenix.funnetworks.R;
import com.ixtenix.tomformessenger.Main;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;

@RunWith(RobolectricTestRunner.class)
public class SoftVideoSharingGalleryViewTest {

	@Test
	public void opensIntoItsContainerAndClosesOnBackAndClose() {
		Main main = Robolectric.buildActivity(Main.class).setup().get();
		// The cast checks that showSoftView(-10) returns the video gallery.
		SoftVideoSharingGalleryView gallery = (SoftVideoSharingGalleryView) main.showSoftView(-10);
		assertSame(gallery, main.currentSoftView);
		assertTrue(gallery.shown);
		ViewGroup container = main.softViewContainer;
		WebView webView = (WebView) container.findViewById(R.id.videoGalleryWebView);
		// Opening loads the extracted gallery index with an lc query parameter.
		assertTrue(shadowOf(webView).getLastLoadedUrl().contains("vghtml/extract/index.html?lc="));

		// Back on the player page goes back to the gallery's index page and keeps the view.
		gallery.play("v1");
		main.onBackPressed();
		assertTrue(shadowOf(webView).getLastLoadedUrl().contains("index.html"));
		assertSame(gallery, main.currentSoftView);

		// Lets pending main-looper work run before touching the close view.
		shadowOf(Looper.getMainLooper()).idle();
		View close = container.findViewById(R.id.closeVideoGalleryHtml);
		long now = SystemClock.uptimeMillis();
		// A raw down then up at (1,1), which is a tap inside the close view.
		close.dispatchTouchEvent(MotionEvent.obtain(now, now, MotionEvent.ACTION_DOWN, 1, 1, 0));
		close.dispatchTouchEvent(MotionEvent.obtain(now, now, MotionEvent.ACTION_UP, 1, 1, 0));
		// Closing clears the current view, empties and hides the container, and leaves the app
		// unpaused.
		assertNull(main.currentSoftView);
		assertFalse(gallery.shown);
		assertEquals(0, container.getChildCount());
		assertEquals(View.GONE, container.getVisibility());
		assertFalse(main.appSoftPaused);
	}
}
