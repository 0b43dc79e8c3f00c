/*
 * Tests the video sharing gallery from loading to closing. Thumbnail files are placed under the
 * local server's root, the two video lists are stored as local data and loaded, and the gallery is
 * then opened in the top placeholder. The test reads the first row's title on each tab, plays the
 * new video and hands back its result, rates it up, and closes the gallery. After that, the server
 * must have received an event report that names the video. The helpers build list JSON, read a
 * list's first title after draining the main looper, and find the report among the server's posts.
 */
package com.ixtenix.talkingfriends.gui.view.videosharinggallery;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.content.Context;
import android.os.Looper;
import android.view.View;
import android.widget.ListView;
import android.widget.TextView;

import com.ixtenix.funnetworks.util.Util;
import com.ixtenix.talkingfriends.R;
import com.ixtenix.talkingfriends.gui.view.Device;
import com.ixtenix.tomformessenger.Main;

import org.junit.Rule;
import org.junit.Test;
import org.junit.rules.TemporaryFolder;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

import java.io.File;
import java.nio.file.Files;
import java.util.concurrent.Callable;

import stubserver.LocalServer;

@RunWith(RobolectricTestRunner.class)
public class VideoSharingGalleryViewTest {

	@Rule
	public TemporaryFolder folder = new TemporaryFolder();

	@Test
	public void theTabsListTheGridsVideosAndARatingIsSentWhenTheGalleryCloses() throws Exception {
		// Each thumbnail is stored under the host and path of the thumbnailUrl that video()
		// builds, for example vi/new1/2.jpg under the thumbnail host, so a request for it finds a
		// file.
		for (String id : new String[] {"top1", "new1"}) {
			File thumbnail = new File(folder.getRoot(), "i.ytimg.com/vi/" + id + "/2.jpg");
			thumbnail.getParentFile().mkdirs();
			Files.copy(new File("src/main/assets/promo/promo1.jpg").toPath(), thumbnail.toPath());
		}
		final LocalServer server = new LocalServer(folder.getRoot()).start(0);
		RuntimeEnvironment.getApplication().getSharedPreferences("prefs", Context.MODE_PRIVATE).edit()
				.putString("serverUrl", server.getUrl()).commit();
		final Main main = Device.startProgram();
		final VideoSharingGalleryView gallery = new VideoSharingGalleryView(main, com.ixtenix.tomformessengerfree.R.id.topSoftViewPlaceholder);
		// the grid brings the video lists
		Util.storeData(main, "videoLists", "{topList:[" + video("top1", "Top video") + "],newList:[" + video("new1", "New video") + "]}");
		// The wait needs the new list to hold its single video; open() is called only after that,
		// because the && short-circuits, and it is retried on each poll until it returns true.
		VideoSharingGallery.getInstance().loadVideoList(main);
		Device.waitFor(new Callable<Boolean>() {
			public Boolean call() {
				return VideoSharingGallery.getInstance().newGalleryList.size() == 1 && gallery.open();
			}
		});

		assertEquals("Top video", title(main, R.id.topVideoList));
		// The New tab's list is read only after its button is tapped, since before that the top
		// list is showing.
		Device.tap(main.findViewById(R.id.videoGalleryNewButtonText));
		assertEquals("New video", title(main, R.id.newVideoList));

		// back from the played video, its row offers the rating
		View row = ((ListView) main.findViewById(R.id.newVideoList)).getChildAt(0);
		row.performClick();
		// The played video runs as an activity, and handing its RESULT_OK back is what reveals the
		// rate layout in the row.
		shadowOf(main).receiveResult(shadowOf(main).getNextStartedActivity(), Activity.RESULT_OK, null);
		assertEquals(View.VISIBLE, row.findViewById(R.id.videoGalleryObjectRateVideoLayout).getVisibility());
		Device.tap(row.findViewById(R.id.videoGalleryObjectButtonRateUp));
		// The report is sent after close() and arrives asynchronously, so it is polled for instead
		// of being read straight away.
		gallery.close();
		Device.waitFor(new Callable<Boolean>() {
			public Boolean call() throws Exception {
				return report(server) != null;
			}
		});
		assertTrue(report(server).contains("new1"));
	}

	/** The body of the gallery's event report the server got, if any. */
	private static String report(LocalServer server) throws Exception {
		// Only the first post whose path has the report prefix counts, and its body is decoded as
		// UTF-8.
		for (LocalServer.Post post : server.getPosts()) {
			if (post.path.startsWith("/apps.backend.example/rest/talkingFriends/v1/video/report-event/YouTube/")) {
				return new String(post.body, "UTF-8");
			}
		}
		return null;
	}

	/**
	 * Builds one entry in the relaxed JSON style the stored lists use, with unquoted keys and
	 * single-quoted values; for example, video("new1", "New video") gives videoId new1. A title
	 * that contains a single quote would break the string.
	 */
	private static String video(String id, String title) {
		return "{videoId:'" + id + "',videoUrl:'http://www.youtube.com/watch?v=" + id + "',thumbnailUrl:'http://i.ytimg.com/vi/" + id
				+ "/2.jpg',title:'" + title + "'}";
	}

	private static String title(Main main, int listId) {
		// The main looper is drained first so the adapter's rows exist; child 0 is the first row
		// on screen, and an empty list makes getChildAt return null.
		shadowOf(Looper.getMainLooper()).idle();
		ListView list = (ListView) main.findViewById(listId);
		return ((TextView) list.getChildAt(0).findViewById(R.id.videoGalleryObjectTitle)).getText().toString();
	}
}
