package com.ixtenix.tomformessenger;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.content.ComponentName;
import android.content.ContentUris;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.content.SharedPreferences;
import android.content.pm.PackageManager;
import android.graphics.Bitmap;
import android.graphics.Color;
import android.media.AudioRecord;
import android.net.ConnectivityManager;
import android.net.NetworkInfo;
import android.net.Uri;
import android.os.Looper;
import android.os.SystemClock;
import android.provider.MediaStore;
import android.view.MotionEvent;
import android.view.View;
import android.webkit.WebView;
import android.widget.TextView;

import com.ixtenix.engine.Engine;
import com.ixtenix.engine.animation.BitmapProxy;
import com.ixtenix.talkingfriends.TalkingFriendsApplication;
import com.ixtenix.talkingfriends.addon.AddOnShop;
import com.ixtenix.tomformessenger.activity.O7CamcorderActivity;
import com.ixtenix.tomformessenger.gamelogic.background.UserBackgroundInfo;
import com.ixtenix.tomformessenger.sharing.gui.SharingViewHelper;
import com.ixtenix.tomformessengerfree.R;

import org.junit.After;
import org.junit.Before;
import org.junit.Rule;
import org.junit.Test;
import org.junit.rules.TemporaryFolder;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.annotation.GraphicsMode;
import org.robolectric.shadow.api.Shadow;
import org.robolectric.shadows.ShadowAudioRecord;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowToast;
import org.robolectric.util.ReflectionHelpers;

import java.io.ByteArrayOutputStream;
import java.io.File;
import java.io.FileOutputStream;
import java.util.List;
import java.util.concurrent.Callable;
import java.util.concurrent.TimeUnit;

import host.ShadowDisplaySurface;
import host.ShadowDisplayVideo;
import host.ShadowPictureCamera;
import stubserver.LocalServer;

/**
 * The game as the host starts it: frames are read from the display surface, buttons are touched.
 */
@RunWith(RobolectricTestRunner.class)
@GraphicsMode(GraphicsMode.Mode.NATIVE)
public class MainTest {
	static final int SKY = 0x87ceeb, PHOTO_PLACEHOLDER = 0xc0c0c0, TOM = 0x708090, ANGELA = 0xf06090;

	@Rule
	public TemporaryFolder tmp = new TemporaryFolder();

	ActivityController<Main> controller;
	Main main;

	/** Until when (wall clock, ms) the microphone hears a 300 Hz voice. */
	volatile long voiceUntil;

	/** The game's servers, empty but for what a test puts in their folder. */
	LocalServer server;
	File served;

	@Before
	public void setUp() throws Exception {
		// a new process: no engine yet, and a new data folder, which the user background keeps its paths in
		Engine.killEngine();
		ReflectionHelpers.setStaticField(UserBackgroundInfo.class, "imageFile", null);
		ReflectionHelpers.setStaticField(UserBackgroundInfo.class, "largeImageFile", null);
		served = tmp.newFolder();
		serve(served);
	}

	void serve(File folder) throws Exception {
		server = new LocalServer(folder).start(0);
		RuntimeEnvironment.getApplication().getSharedPreferences("prefs", Context.MODE_PRIVATE).edit()
				.putString("serverUrl", server.getUrl()).commit();
	}

	@After
	public void tearDown() {
		end();
		server.stop();
		ShadowAudioRecord.clearSource();
	}

	/** Ends the program as Android does, so the next start finds the engine stopped. */
	void end() {
		if (controller != null) {
			controller.pause().stop().destroy();
			controller = null;
		}
	}

	/** Gives the microphone a voice, in real time, for record(). */
	void microphone() {
		ShadowAudioRecord.setSourceProvider(new ShadowAudioRecord.AudioRecordSourceProvider() {
			public ShadowAudioRecord.AudioRecordSource get(AudioRecord audioRecord) {
				return new ShadowAudioRecord.AudioRecordSource() {
					long n;

					public int readInShortArray(short[] buffer, int offset, int size, boolean blocking) {
						int rate = TalkingFriendsApplication.samplingRate;
						try {
							Thread.sleep(size * 1000L / rate);
						} catch (InterruptedException e) {
						}
						boolean voice = System.currentTimeMillis() < voiceUntil;
						for (int i = 0; i < size; i++, n++) {
							buffer[offset + i] = (short) (voice ? 12000 * Math.sin(2 * Math.PI * 300 * n / rate) : 0);
						}
						return size;
					}
				};
			}
		});
	}

	/** The video the sharing menu plays, if it is open. */
	String playing() {
		View video = main.findViewById(R.id.videoView);
		return video == null ? null : ((ShadowDisplayVideo) Shadow.extract(video)).getVideoURIString();
	}

	/** Records a take with the given ms of voice, then waits for the sharing menu to play its video. */
	SharingViewHelper record(long voiceMs) throws Exception {
		press(R.id.recorderButton);
		assertTrue(main.findViewById(R.id.recordingScene).isShown());
		voiceUntil = System.currentTimeMillis() + voiceMs;
		for (long end = System.currentTimeMillis() + 1500; System.currentTimeMillis() < end;) {
			shadowOf(Looper.getMainLooper()).idleFor(10, TimeUnit.MILLISECONDS);
			Thread.sleep(10);
		}
		press(R.id.recButton);
		waitFor(new Callable<Boolean>() {
			public Boolean call() {
				return playing() != null;
			}
		});
		assertEquals(Uri.fromFile(TalkingFriendsApplication.getVideoFile()).toString(), playing());
		return (SharingViewHelper) main.currentSoftView;
	}

	/** Starts the program and waits for its first frame with the main screen up. */
	Main start() throws Exception {
		controller = Robolectric.buildActivity(Main.class).setup();
		main = controller.get();
		waitFor(new Callable<Boolean>() {
			public Boolean call() {
				return frame() != null && main.findViewById(R.id.mainScene).isShown();
			}
		});
		return main;
	}

	static void waitFor(Callable<Boolean> condition) throws Exception {
		long end = System.currentTimeMillis() + 20000;
		while (!condition.call()) {
			assertTrue("timed out", System.currentTimeMillis() < end);
			// the app's clock keeps pace with the real one, which its engine threads follow
			shadowOf(Looper.getMainLooper()).idleFor(10, TimeUnit.MILLISECONDS);
			Thread.sleep(10);
		}
	}

	Bitmap frame() {
		return ((ShadowDisplaySurface) Shadow.extract(main.findViewById(R.id.surface))).getFrame();
	}

	/** Waits until the live frame shows with no paused screen's snapshot over it. */
	void waitForLive() throws Exception {
		waitFor(new Callable<Boolean>() {
			public Boolean call() {
				return main.findViewById(R.id.background).getVisibility() == View.GONE;
			}
		});
	}

	/** Waits until the surface shows the background's colour at a corner and the character's at the centre. */
	void waitForScene(final int background, final int character) throws Exception {
		waitFor(new Callable<Boolean>() {
			public Boolean call() {
				Bitmap frame = frame();
				return near(frame.getPixel(2, 2), background)
						&& near(frame.getPixel(frame.getWidth() / 2, frame.getHeight() / 2), character);
			}
		});
	}

	/** Whether a pixel has the colour, give or take what JPEG does to it. */
	static boolean near(int pixel, int rgb) {
		for (int shift = 0; shift < 24; shift += 8) {
			if (Math.abs((pixel >> shift & 0xff) - (rgb >> shift & 0xff)) > 8) {
				return false;
			}
		}
		return true;
	}

	/** Waits until the engine draws a frame of the given path. */
	static void waitForDrawn(final String path) throws Exception {
		waitFor(new Callable<Boolean>() {
			public Boolean call() {
				List<BitmapProxy> drawn = Engine.getInstance().lastBitmaps;
				for (BitmapProxy proxy : drawn) {
					if (proxy.path.equals(path)) {
						return true;
					}
				}
				return false;
			}
		});
	}

	/** Presses and releases a view, as a finger would. */
	static void press(View view, float x, float y) {
		long now = SystemClock.uptimeMillis();
		view.dispatchTouchEvent(MotionEvent.obtain(now, now, MotionEvent.ACTION_DOWN, x, y, 0));
		view.dispatchTouchEvent(MotionEvent.obtain(now, now + 50, MotionEvent.ACTION_UP, x, y, 0));
	}

	void press(int id) {
		press(main.findViewById(id), 1, 1);
	}

	@Test
	public void startShowsTheCharacterIdleOnItsBackgroundWithTheButtons() throws Exception {
		start();

		waitForScene(SKY, TOM);
		waitForDrawn("animations/tom_nono/00.png");
		for (int id : new int[] {R.id.characterButton, R.id.backgroundButton, R.id.recorderButton, R.id.buttonInfo}) {
			assertTrue(main.findViewById(id).isShown());
		}
		assertEquals(View.GONE, main.findViewById(R.id.splashView).getVisibility());
		assertEquals(View.GONE, main.findViewById(R.id.characterBuyPreviewLayout).getVisibility());
	}

	@Test
	public void pokePlaysTheNoNoAndTheButtonsCycleCharacterAndBackgroundAcrossARestart() throws Exception {
		start();
		View scene = main.findViewById(R.id.mainScene);
		press(scene, scene.getWidth() / 2, scene.getHeight() / 2);
		waitForDrawn("animations/tom_nono/02.png");
		assertTrue(main.findViewById(R.id.recordingArrow).isShown());

		press(R.id.characterButton);
		press(R.id.backgroundButton);
		waitForScene(PHOTO_PLACEHOLDER, ANGELA);
		end();

		start();
		assertEquals("angela", main.characterManager.getCurrentCharacter().getId());
		assertEquals("_user", main.backgroundManager.currentBackground.getId());
		waitForScene(PHOTO_PLACEHOLDER, ANGELA);
		// a user background without a photo yet offers the photo buttons instead of recording
		assertTrue(main.findViewById(R.id.galleryButton).isShown());
		assertTrue(!main.findViewById(R.id.recorderButton).isEnabled());
	}

	@Test
	public void aPhotoFromTheGalleryOrTheCameraBecomesTheUserBackground() throws Exception {
		shadowOf(RuntimeEnvironment.getApplication().getPackageManager())
				.setSystemFeature(PackageManager.FEATURE_CAMERA, true);
		start();
		press(R.id.backgroundButton);
		waitForScene(PHOTO_PLACEHOLDER, TOM);

		File photo = new File(main.getCacheDir(), "picked.jpg");
		Bitmap picked = Bitmap.createBitmap(200, 100, Bitmap.Config.ARGB_8888);
		picked.eraseColor(Color.RED);
		FileOutputStream out = new FileOutputStream(photo);
		picked.compress(Bitmap.CompressFormat.JPEG, 95, out);
		out.close();
		// a cancelled pick changes nothing
		press(R.id.galleryButton);
		shadowOf(main).receiveResult(shadowOf(main).getNextStartedActivityForResult().intent, Activity.RESULT_CANCELED, null);
		assertTrue(!UserBackgroundInfo.hasUserImages());
		press(R.id.galleryButton);
		Intent pick = shadowOf(main).getNextStartedActivityForResult().intent;
		controller.pause();
		shadowOf(main).receiveResult(pick, Activity.RESULT_OK, new Intent().setData(Uri.fromFile(photo)));
		controller.resume();
		waitForScene(0xff0000, TOM);
		waitForLive();
		assertEquals("userphoto", main.backgroundManager.currentBackground.getCategory());
		// with a photo the recorder is on again
		waitFor(new Callable<Boolean>() {
			public Boolean call() {
				return main.findViewById(R.id.recorderButton).isEnabled();
			}
		});

		press(R.id.cameraButton);
		Intent camera = shadowOf(main).getNextStartedActivity();
		controller.pause();
		ActivityController<O7CamcorderActivity> camcorder = Robolectric.buildActivity(O7CamcorderActivity.class, camera).setup();
		camcorder.get().findViewById(R.id.stopbtn).performClick();
		assertTrue(camcorder.get().isFinishing());
		camcorder.pause().stop().destroy();
		controller.resume();
		waitForScene(ShadowPictureCamera.wall & 0xffffff, TOM);
		waitForLive();
		assertEquals("usercamera", main.backgroundManager.currentBackground.getCategory());
	}

	@Test
	public void theGridButtonOpensTheServedGridOnlineAndTheNoInternetDialogOffline() throws Exception {
		server.stop();
		serve(new File("stubs/server/files"));
		start();
		waitFor(new Callable<Boolean>() {
			public Boolean call() {
				return main.findViewById(R.id.gridButtonLayout).isShown();
			}
		});
		ConnectivityManager network = (ConnectivityManager) main.getSystemService(Context.CONNECTIVITY_SERVICE);
		NetworkInfo online = network.getActiveNetworkInfo();
		shadowOf(network).setActiveNetworkInfo(null);
		press(R.id.gridButtonLayout);
		assertTrue(ShadowDialog.getLatestDialog().isShowing());
		assertEquals(null, main.currentSoftView);

		ShadowDialog.getLatestDialog().findViewById(R.id.o7DialogButtonNeutral).performClick();
		shadowOf(network).setActiveNetworkInfo(online);
		press(R.id.gridButtonLayout);
		waitFor(new Callable<Boolean>() {
			public Boolean call() {
				return main.currentSoftView == main.gridHelper;
			}
		});
		String page = shadowOf((WebView) main.findViewById(R.id.gridWebView)).getLastLoadedUrl();
		assertTrue(page, page.startsWith(server.getUrl() + "/cdn.vendor.example/grid/index.html?grid=1&"));
	}

	@Test
	public void aServedAdditionalBackgroundIsDownloadedAndOfferedByTheBackgroundButton() throws Exception {
		File image = new File(served, "cdn.example/store/background/park.00.480.a.jpg");
		image.getParentFile().mkdirs();
		Bitmap blue = Bitmap.createBitmap(320, 480, Bitmap.Config.ARGB_8888);
		blue.eraseColor(Color.BLUE);
		FileOutputStream out = new FileOutputStream(image);
		blue.compress(Bitmap.CompressFormat.JPEG, 95, out);
		out.close();
		final SharedPreferences prefs = RuntimeEnvironment.getApplication().getSharedPreferences("prefs", Context.MODE_PRIVATE);
		prefs.edit().putString("dlBaseUrl", "http://cdn.example/store/").putString("additionalBackgrounds", "[\"park.00\"]").commit();
		start();
		waitFor(new Callable<Boolean>() {
			public Boolean call() {
				return "park".equals(prefs.getString("additionalBackgroundIds", null));
			}
		});

		for (int i = 0; i < 10 && !"park".equals(main.backgroundManager.currentBackground.getId()); i++) {
			final Object before = main.backgroundManager.currentBackground;
			press(R.id.backgroundButton);
			waitFor(new Callable<Boolean>() {
				public Boolean call() {
					return main.backgroundManager.currentBackground != before;
				}
			});
		}
		waitForScene(0x0000ff, TOM);
	}

	@Test
	public void aLockedAddOnCharacterShowsItsPriceAndABoughtOneItsDownloadButton() throws Exception {
		File store = tmp.newFolder();
		AddOnShop shop = new AddOnShop(store);
		File preview = new File(store, "cdn.example/addons/p/robo.on.480.a.png");
		preview.getParentFile().mkdirs();
		Bitmap robo = Bitmap.createBitmap(320, 480, Bitmap.Config.ARGB_8888);
		robo.eraseColor(Color.GREEN);
		FileOutputStream out = new FileOutputStream(preview);
		robo.compress(Bitmap.CompressFormat.PNG, 100, out);
		out.close();
		SharedPreferences prefs = RuntimeEnvironment.getApplication().getSharedPreferences("prefs", Context.MODE_PRIVATE);
		prefs.edit().putString("lastCharacterId", "robo")
				.putString("grid.addOnList", prefs.getString("grid.addOnList", null).replace("price:60,", "price:60,iapPrice:'$0.99',"))
				.commit();
		start();
		waitForScene(0x00ff00, 0x00ff00);
		assertTrue(main.findViewById(R.id.characterBuyPreviewLayout).isShown());
		assertEquals("Buy for $0.99", ((TextView) main.findViewById(R.id.characterBuyButtonBuy)).getText().toString());
		assertTrue(main.findViewById(R.id.characterBuyButtonBuy).isShown());
		assertTrue(!main.findViewById(R.id.characterBuyButtonDownload).isShown());
		assertTrue(!main.findViewById(R.id.recorderButton).isEnabled());

		main.getAddOnManager().buyAddOn(main.getAddOnManager().addOnsById.get("robo"));
		end();
		start();
		assertTrue(main.findViewById(R.id.characterBuyButtonDownload).isShown());
		assertTrue(!main.findViewById(R.id.characterBuyButtonBuy).isShown());
		shop.server.stop();
	}

	@Test
	public void aRememberedCharacterThatTheShopNoLongerOffersGivesWayToTom() throws Exception {
		AddOnShop shop = new AddOnShop(tmp.newFolder());
		RuntimeEnvironment.getApplication().getSharedPreferences("prefs", Context.MODE_PRIVATE).edit()
				.putString("lastCharacterId", "gone").commit();
		start();
		waitForScene(SKY, TOM);
		shop.server.stop();
	}

	@Test
	public void recordingPlaysTheTakeThenGallerySavesItAndCloseReturnsToTheMainScreen() throws Exception {
		microphone();
		start();
		SharingViewHelper menu = record(1500);
		// the voice's frames come from the talk clip
		assertTrue(Engine.getInstance().recorder.auxFrames[main.introFrameCount].get(0).path.startsWith("animations/tom_talk/"));
		assertTrue(main.findViewById(R.id.sharingMenuButtonAppstore).isShown());

		ByteArrayOutputStream gallery = new ByteArrayOutputStream();
		// the video becomes the first row of the empty media store
		shadowOf(main.getContentResolver()).registerOutputStream(
				ContentUris.withAppendedId(MediaStore.Video.Media.EXTERNAL_CONTENT_URI, 1), gallery);
		main.findViewById(R.id.sharingMenuButtonGallery).performClick();
		assertEquals(main.getString(R.string.play_message_toast_video_saved_to_gallery), ShadowToast.getTextOfLatestToast());
		assertEquals(TalkingFriendsApplication.getVideoFile().length(), gallery.size());
		assertTrue(!main.findViewById(R.id.sharingMenuButtonGallery).isEnabled());

		press(menu.mainView.findViewById(R.id.sharingMenuButtonClose), 1, 1);
		waitFor(new Callable<Boolean>() {
			public Boolean call() {
				return main.findViewById(R.id.mainScene).isShown();
			}
		});
		assertEquals(null, main.currentSoftView);
	}

	@Test
	public void aSilentTakePlaysTheIntroAndEndAndCloseReturnsToTheLiveMainScreen() throws Exception {
		microphone();
		start();
		SharingViewHelper menu = record(0);
		assertTrue(Engine.getInstance().recorder.auxFrames[main.introFrameCount].get(0).path.startsWith("animations/tom_end/"));

		press(menu.mainView.findViewById(R.id.sharingMenuButtonClose), 1, 1);
		waitFor(new Callable<Boolean>() {
			public Boolean call() {
				return main.findViewById(R.id.mainScene).isShown();
			}
		});
		waitForLive();
	}

	@Test
	public void theMessengerButtonSendsTheTakeToMessenger() throws Exception {
		ComponentName messenger = new ComponentName("com.facebook.orca", "com.facebook.orca.Share");
		IntentFilter send = new IntentFilter(Intent.ACTION_SEND);
		send.addCategory(Intent.CATEGORY_DEFAULT);
		send.addDataType("video/mp4");
		shadowOf(RuntimeEnvironment.getApplication().getPackageManager()).addActivityIfNotPresent(messenger);
		shadowOf(RuntimeEnvironment.getApplication().getPackageManager()).addIntentFilterForActivity(messenger, send);
		microphone();
		start();
		record(1500);
		assertTrue(main.findViewById(R.id.sharingMenuButtonLastUsedApp).isShown());
		PackageManager packageManager = main.getPackageManager();
		TextView appText = (TextView) main.findViewById(R.id.sharingMenuButtonLastUsedAppText);
		assertEquals(packageManager.getActivityInfo(messenger, 0).loadLabel(packageManager).toString(), appText.getText().toString());
		assertTrue(appText.getCompoundDrawables()[0] != null);

		main.findViewById(R.id.sharingMenuButtonLastUsedApp).performClick();
		Intent sent = shadowOf(main).getNextStartedActivityForResult().intent;
		assertEquals("com.facebook.orca", sent.getPackage());
		assertEquals("video/mp4", sent.getType());
		assertEquals(Uri.fromFile(TalkingFriendsApplication.getVideoFile()), sent.getParcelableExtra(Intent.EXTRA_STREAM));
		shadowOf(main).receiveResult(sent, Activity.RESULT_OK, null);
		waitFor(new Callable<Boolean>() {
			public Boolean call() {
				return main.findViewById(R.id.mainScene).isShown();
			}
		});
		assertEquals("share:com.facebook.orca", RuntimeEnvironment.getApplication()
				.getSharedPreferences("prefs", Context.MODE_PRIVATE).getString("sharingLastUsedApp", null));
	}
}
