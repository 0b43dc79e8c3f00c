/*
 * Base activity that owns the app's lifecycle, engine start and stop, soft views, ads and the
 * still background image. onCreate counts launches, starts the sound init thread and wires link
 * handling, reporting, the news and grid views, and the optional Facebook lifecycle helper.
 * onCreateExit separately creates the interstitial, clips and image size; onResume and onPause
 * dereference clipManager, so it must run before the first resume. While a soft view is shown the
 * game is soft-paused and the last frames are drawn dimmed as a background, composed on a shared
 * background thread. Ad visibility follows three counters changed only in runnables posted to
 * mainHandler after adDelayMs.
 */
package com.ixtenix.talkingfriends;

import android.app.Activity;
import android.app.Dialog;
import android.app.NotificationManager;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.SharedPreferences;
import android.content.pm.ApplicationInfo;
import android.content.pm.PackageManager;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.graphics.Canvas;
import android.graphics.Matrix;
import android.net.Uri;
import android.os.Bundle;
import android.os.Handler;
import android.os.HandlerThread;
import android.os.Looper;
import android.util.DisplayMetrics;
import android.view.Menu;
import android.view.MenuInflater;
import android.view.MenuItem;
import android.view.MotionEvent;
import android.view.View;
import android.view.ViewGroup;
import android.widget.Toast;

import com.facebook.Session;
import com.facebook.SessionState;
import com.facebook.UiLifecycleHelper;
import com.ixtenix.engine.Engine;
import com.ixtenix.engine.Recorder;
import com.ixtenix.engine.animation.BitmapProxy;
import com.ixtenix.engine.sound.Listener;
import com.ixtenix.engine.sound.WavSound;
import com.ixtenix.engine.soundProcessing.SoundProcessing;
import com.ixtenix.funnetworks.FunNetworks;
import com.ixtenix.funnetworks.ReportingAPI;
import com.ixtenix.funnetworks.VideoGallery;
import com.ixtenix.funnetworks.grid.GridManager;
import com.ixtenix.funnetworks.grid.GridSoftViewHelper;
import com.ixtenix.funnetworks.news.SoftHTMLNewsViewHelper;
import com.ixtenix.funnetworks.news.SoftNewsManager;
import com.ixtenix.funnetworks.push.PushHandler;
import com.ixtenix.funnetworks.tracker.EventTracker;
import com.ixtenix.funnetworks.tracker.InstallSource;
import com.ixtenix.funnetworks.tracker.TrackerEventTypes;
import com.ixtenix.funnetworks.ui.SoftVideoSharingGalleryView;
import com.ixtenix.funnetworks.ui.SoftViewHelper;
import com.ixtenix.funnetworks.util.Connectivity;
import com.ixtenix.funnetworks.util.NonObfuscatable;
import com.ixtenix.funnetworks.util.Util;
import com.ixtenix.gamelogic.StateManager;
import com.ixtenix.talkingfriends.ad.AdInterfaces;
import com.ixtenix.talkingfriends.ad.AdManager;
import com.ixtenix.talkingfriends.ad.Interstitial;
import com.ixtenix.talkingfriends.ad.postitial.O7Postitial;
import com.ixtenix.talkingfriends.ad.postitial.PostitialCallback;
import com.ixtenix.talkingfriends.addon.AddOnManager;
import com.ixtenix.talkingfriends.animations.AddOnLessAnimation;
import com.ixtenix.talkingfriends.billing.PurchaseManager;
import com.ixtenix.talkingfriends.clips.ClipManager;
import com.ixtenix.talkingfriends.clips.ClipProvider;
import com.ixtenix.talkingfriends.event.ActivityResult;
import com.ixtenix.talkingfriends.event.EventBus;
import com.ixtenix.talkingfriends.gui.ActivityWithBackground;
import com.ixtenix.talkingfriends.gui.view.ChildModeOffView;
import com.ixtenix.talkingfriends.gui.view.agegate.AgeGateState;
import com.ixtenix.talkingfriends.gui.view.agegate.AgeGateUtil;
import com.ixtenix.talkingfriends.gui.view.infowebview.InfoWebActions;
import com.ixtenix.talkingfriends.gui.view.infowebview.InfoWebViewHelper;
import com.ixtenix.talkingfriends.gui.view.recordermenu.RecorderMenuView;
import com.ixtenix.talkingfriends.gui.view.videosharinggallery.VideoSharingGalleryView;
import com.ixtenix.talkingfriends.iap.IapPackManager;
import com.ixtenix.talkingfriends.offers.OfferProvider;
import com.ixtenix.talkingfriends.offers.Offers;
import com.ixtenix.talkingfriends.offers.OffersCallback;
import com.ixtenix.talkingfriends.push.EventFiringPushRegistrationObserver;
import com.ixtenix.talkingfriends.settings.BaseSettings;
import com.ixtenix.talkingfriends.vca.VcaManager;
import com.ixtenix.util.MessageQueue;

import java.io.File;
import java.io.IOException;
import java.io.InputStream;
import java.util.ArrayList;
import java.util.HashSet;
import java.util.LinkedList;
import java.util.List;
import java.util.Map;
import java.util.Set;
import java.util.concurrent.CountDownLatch;
import java.util.concurrent.locks.Condition;
import java.util.concurrent.locks.Lock;
import java.util.concurrent.locks.ReentrantLock;

public abstract class MainProxy extends Activity implements Session.StatusCallback, SoftNewsManager.NewsReportingClient,
		AdInterfaces.FloaterListener, AdManager.AdManagerCallback, PostitialCallback, ActivityWithBackground,
		AgeGateState.AgeGateCallback, OffersCallback
{
	static final String TAG = MainProxy.class.getName();

	/**
	 * Fixed 176x144 box into which calcRatio fits the animation's aspect, storing the fitted size
	 * and the centred offset. For a 640x960 animation (aspect 0.667) against designAspect 1.222
	 * the else branch runs: fittedWidth = (int)(144 * 0.667) = 96 and offsetXPx = (176 - 96) / 2 =
	 * 40.
	 */
	public static class MMSParams
	{
		public static int designWidth = 176;
		public static int designHeight = 144;
		public static float designAspect = (float) designWidth / (float) designHeight;
		public static int fittedHeight = designHeight;
		public static int fittedWidth = designWidth;
		public static int offsetYPx = 0;
		public static int offsetXPx = 0;
	}

	protected static boolean sFirstRun = true;

	/**
	 * Static copy of isPaused, set together with it in onResume and onPause.
	 */
	public static boolean sPaused;

	/** The identity: frames drawn through it keep their size. */
	public static final Matrix DEFAULT_MATRIX = new Matrix();

	public static boolean sActive;

	/**
	 * Cleared by stop() when no soft view has already paused the game; softPause leaves it as it
	 * is.
	 */
	public static MessageQueue messageQueue = new MessageQueue();

	public final EventBus eventBus = EventBus.getInstance();

	/**
	 * Guarded by synchronizing on the list itself; every pass over it works on a copy taken under
	 * that lock, so handlers may register or unregister from inside their own callbacks.
	 */
	@Deprecated
	protected LinkedList<ViewHandler> viewHandlers = new LinkedList<ViewHandler>();

	/**
	 * Design units: calcRatio's second pass fits this 320x480 space to the surface to build
	 * scaledMatrix.
	 */
	public float designWidth = 320f;
	public float designHeight = 480f;

	/**
	 * When fixedHeight is nonzero, composeBackground scales offsetX into the vertical shift of the
	 * first drawn bitmap and offsetY into that of the others.
	 */
	public int offsetX;
	public int offsetY;

	protected boolean ready;

	/**
	 * isPaused starts true and is only cleared by onResume; started becomes true on the first
	 * onResume and nothing in this class clears it; appSoftPaused is true while softPause holds
	 * the game for a soft view.
	 */
	public boolean isPaused = true;
	public boolean appSoftPaused = false;
	public boolean started = false;

	protected W3iSessionManager sessionManager;

	/**
	 * Created in onCreate on the UI thread; the ad runnables and postAndWait run their work
	 * through it.
	 */
	public Handler mainHandler;

	public float scaledDensity;

	/**
	 * Set by calcRatio. After its second pass fitScale holds the design-unit scale, while
	 * uniformScale keeps the scale that fits the animation pixels.
	 */
	public float scaleFactor;
	public float fitScale;
	public float widthRatio;

	public float baseScale;
	public float designRatio;

	public float uniformScale;
	/**
	 * translateX and translateY end up as the design-unit offsets, rounded to whole pixels; the
	 * Alt fields keep the unrounded offsets computed for the animation pixels.
	 */
	public float translateX;
	public float translateXAlt;
	public float translateY;
	public float translateYAlt;

	public DisplayMetrics displayMetrics;

	/**
	 * Animation pixels to screen: scaled by the animation fit, then moved by the offsets truncated
	 * to int. baseMatrixCopy holds the same scale without that move.
	 */
	public Matrix backgroundMatrix;

	/**
	 * Design units to screen, built from the second pass of calcRatio.
	 */
	public Matrix scaledMatrix;

	/**
	 * Uniform scale of imageWidth / 320, so a 640-pixel-wide animation gives 2.
	 */
	public Matrix baseMatrix;
	public Matrix baseMatrixCopy;

	/**
	 * originalWidth and originalHeight keep the animation's pixel size from setupImgDim;
	 * imageWidth and imageHeight are reset to the design size at the end of calcRatio.
	 */
	public float imageWidth;
	public float imageHeight;
	public float originalWidth;
	public float originalHeight;

	/**
	 * When nonzero it replaces the height used to fit the first drawn bitmap in composeBackground
	 * and switches the vertical shift to offsetX and offsetY.
	 */
	public int fixedHeight;

	public InfoWebViewHelper infoWebHelper;
	public PurchaseManager purchaseManager;
	public EventTracker eventTracker;
	public SoftNewsManager newsManager;
	public SoftHTMLNewsViewHelper newsHelper;
	public GridSoftViewHelper gridHelper;
	protected IapPackManager iapPackManager;

	/**
	 * Set by showSoftView and cleared by checkAndCloseSoftView; back presses and
	 * closeCurrentSoftView go to it.
	 */
	public SoftViewHelper currentSoftView;

	public VcaManager vcaManager;

	protected ChildModeOffView childModeOffView;
	/**
	 * A null layout id means initParentViews skips creating that view, and its getter returns
	 * null.
	 */
	protected Integer childModeOffLayoutId;
	protected VideoSharingGalleryView videoSharingGalleryView;
	protected Integer videoGalleryLayoutId;
	protected RecorderMenuView recorderMenuView;
	protected Integer recorderLayoutId;

	public CommonDialogManager dialogManager;

	protected ClipManager clipManager;

	protected Map<String, List<String>> requestHeaders;

	private UiLifecycleHelper uiLifecycleHelper;

	/**
	 * Nesting count from incMenuDisabled and decMenuDisabled; the options menu is offered only
	 * while it is zero or below and child mode is off.
	 */
	private int menuDisabledCount;

	/**
	 * Incremented by onStart and decremented by onStop; a positive value means the activity is
	 * started, which the callback registration methods check.
	 */
	private int startedCount;
	private boolean backgroundVisible;

	/**
	 * adShowCount is the net of showAds minus hideAds calls; ads appear when it rises to 1 and
	 * hide when it falls to 0, and only once adResumeCount is nonzero.
	 */
	int adShowCount;
	/**
	 * Resumes counted by MainProxy$16 minus those undone by disableAds; the ad manager is resumed
	 * on the rise to 1 and paused on the fall to 0.
	 */
	int adResumeCount;
	/**
	 * Incremented by disableAds and never decremented here, so the layout is hidden with GONE only
	 * the first time.
	 */
	private int adDisableCount;

	public AddOnManager addOnManager;


	/**
	 * Gates for full-page ads: any nonzero count blocks interstitials in canShowInterstitial.
	 * onNewIntent resets the interstitial and premium counts, and postitialShown resets the
	 * postitial count.
	 */
	protected int postitialRetrievedCount;
	public int interstitialShownCount;
	protected int premiumShownCount;

	/**
	 * Zero means no time was recorded; otherwise onPause logs the time since it as the exit
	 * duration.
	 */
	protected long newsShownTime;

	protected Interstitial interstitial;

	public ReportingAPI reportingApi;

	public ViewGroup softViewContainer;

	private SoftVideoSharingGalleryView videoGalleryView;

	@Override
	public Interstitial getInterstitial()
	{
		return interstitial;
	}

	@Override
	public void interstitialLoaded()
	{
	}

	/**
	 * Reused by every composeBackground call and replaced only when the wanted size changes;
	 * bitmapWidth and bitmapHeight override the engine canvas size when positive.
	 */
	protected Bitmap backgroundBitmap;
	protected int bitmapWidth;
	protected int bitmapHeight;

	public final boolean isReady()
	{
		return ready;
	}

	/**
	 * Delay for every ad runnable posted to mainHandler; with one delay value they run in the
	 * order they were posted, which keeps the counters' rises and falls in call order.
	 */
	protected int adDelayMs;

	protected boolean adsEnabled = true;

	protected boolean recorderMenuFlag = false;

	/**
	 * Switches that startEngine checks in addition to its own listen and microphone arguments.
	 */
	protected boolean listenerEnabled = true;
	protected boolean microphoneEnabled = true;

	/**
	 * Added to and removed from only inside runOnUiThread tasks and iterated by onStart and
	 * onStop, so all access happens on the UI thread.
	 */
	private List<Runnable> startCallbacks = new LinkedList<Runnable>();
	private List<Runnable> stopCallbacks = new LinkedList<Runnable>();

	protected Runnable o7RewardCallback;
	/**
	 * One background looper thread shared by all instances; every background composition is queued
	 * on it and runs one at a time.
	 */
	private static Handler backgroundHandler;


	/**
	 * Runs once when the class loads; the thread is never quit, so it lives for the whole process.
	 */
	static
	{
		HandlerThread bgndImageThread = new HandlerThread("BgndImageThread");
		bgndImageThread.start();

		Looper backgroundLooper = bgndImageThread.getLooper();
		backgroundHandler = new Handler(backgroundLooper);
	}

	/**
	 * Registers as the age gate callback at construction, before onCreate has run.
	 */
	public MainProxy()
	{
		AgeGateState.setAgeGateCallback(this);
	}

	@Override
	public void onCreate(Bundle savedInstanceState)
	{
		super.onCreate(savedInstanceState);

		// Counts onCreate calls, so an activity that is recreated counts again.
		SharedPreferences.Editor editor = getAppPrefs().edit();
		editor.putInt("appStartedCount", getAppPrefs().getInt("appStartedCount", 0) + 1);
		editor.apply();

		// Records the UI thread for the Util thread checks used by calcRatio, softPause,
		// softResume and composeBackground.
		Util.uiThread = Thread.currentThread();

		mainHandler = new Handler();
		Engine.getInstance().runGUIOnUIThread(mainHandler);

		TalkingFriendsApplication.prefToData(this, "gridData");
		TalkingFriendsApplication.prefToData(this, "jsonResponse");
		TalkingFriendsApplication.prefToData(this, "grid.addOnList");
		TalkingFriendsApplication.prefToData(this, "grid.addOnListH");
		TalkingFriendsApplication.prefToData(this, "videoLists");
		TalkingFriendsApplication.prefToData(this, "videoLists");

		TalkingFriendsApplication.setMainActivity(this);
		FunNetworks.setServerUrl(TalkingFriendsApplication.getSettings().getServerUrl(this));
		FunNetworks.setChildMode(TalkingFriendsApplication.isChildMode());

		// Created before the thread starts so that startEngine always has a latch to wait on.
		soundReadyLatch = new CountDownLatch(1);
		MainProxy$15 soundInit = new MainProxy$15();
		soundInit.proxy = this;
		soundInit.start();

		// The link's host chooses the action (purchase, info or video); a null link, a null host
		// or any other host does nothing.
		FunNetworks.setOpenTalkingAppLinkInterface(new FunNetworks.OpenTalkingAppLinkInterface()
		{

			@Override
			public void openTalkingAppLink(String link)
			{
				if (link == null)
				{
					return;
				}

				Uri uri = Uri.parse(link);

				if (uri == null)
				{
					return;
				}

				String host = uri.getHost();
				if (host == null)
				{
					return;
				}

				List<String> pathSegments = uri.getPathSegments();

				if (host.equals("purchase"))
				{
					// A single path segment names the item; a dash splits it at its first
					// occurrence, so "pack-gold-2" becomes purchase("pack", "gold-2"). Purchase
					// errors are printed and dropped. Without exactly one segment the purchase
					// screen opens instead.
					if (pathSegments != null && pathSegments.size() == 1)
					{
						String package_ = pathSegments.get(0);
						try
						{
							if (package_.contains("-"))
							{
								purchaseManager.purchase(package_.substring(0, package_.indexOf("-")),
										package_.substring(package_.indexOf("-") + 1));

							}
							else
							{
								purchaseManager.purchase(package_);
							}
						}
						catch (Exception e)
						{
							e.printStackTrace();
						}
					}
					else
					{
						openPurchaseScreen();
					}
				}
				else if (host.equals("info"))
				{
					// showSoftView may refuse (for example while paused); the page button is still
					// pressed if the info view already exists.
					showSoftView(-1);
					if (pathSegments != null && pathSegments.size() == 1)
					{
						String page = pathSegments.get(0);
						if (page != null && infoWebHelper != null && infoWebHelper.infoWebView != null
								&& infoWebHelper.infoWebView.getMainView() != null)
						{
							if (page.equals("shop"))
							{
								infoWebHelper.infoWebView.getMainView().handleButtonClick(
										InfoWebActions.BUTTON_URL_SHOP);
							}
							else if (page.equals("web"))
							{
								infoWebHelper.infoWebView.getMainView().handleButtonClick(
										InfoWebActions.BUTTON_URL_WEBSITE);
							}
							else if (page.equals("howtoplay"))
							{
								infoWebHelper.infoWebView.getMainView().handleButtonClick(
										InfoWebActions.BUTTON_HOW_TO_PLAY);
							}
						}
					}
				}
				else if (host.equals("video"))
				{
					if (VideoGallery.isEnabled(MainProxy.this))
					{

						// The video plays only if the gallery is actually shown, with the link's
						// query string passed as the reference id.
						showSoftView(-10);
						if (pathSegments != null && pathSegments.size() == 1)
						{
							String videoId = pathSegments.get(0);
							if (videoId != null && videoGalleryView != null && videoGalleryView.shown)
							{
								String refId = uri.getQuery();
								videoGalleryView.play(videoId, refId);
							}
						}
					}

				}

			}

		});

		reportingApi = new ReportingAPI(this);
		eventTracker = new EventTracker(this);
		PushHandler.setObserver(new EventFiringPushRegistrationObserver(eventBus));
		InstallSource.execute(this, new InstallSource.OnSourceRetrievedCallback()
		{
			@Override
			public void onSourceRetrieved(String source, String preciseSource, String medium, String campaign)
			{
				eventTracker.logEvent(TrackerEventTypes.userSource, "p1", source, "p2", preciseSource, "p3", medium,
						"p4", campaign);
			}
		});

		// Hiding either helper goes through checkAndCloseSoftView with the matching id, so the
		// game resumes.
		newsHelper = new SoftHTMLNewsViewHelper(this, R.id.softViewPlaceholder)
		{
			@Override
			public void hideImpl()
			{
				checkAndCloseSoftView(-2);
			}
		};
		newsManager = new SoftNewsManager(this, newsHelper);
		gridHelper = new GridSoftViewHelper(this, R.id.softViewPlaceholder)
		{
			@Override
			public void hideImpl()
			{
				checkAndCloseSoftView(-3);
			}
		};

		sessionManager = new W3iSessionManager(this);

		// Too-young users put the ad manager into age gate state 2 from the first launch on.
		if (AgeGateUtil.checkAge(this) == AgeGateUtil.AgeCheckResult.NOT_OLD_ENOUGH)
		{
			AdManager.setAgeGateState(this, 2);
		}

		// The Facebook helper exists only when the manifest carries an application id; any
		// failure, such as missing metaData, leaves appId null. Every later use checks
		// uiLifecycleHelper for null.
		String appId = null;
		try
		{
			ApplicationInfo ai = getPackageManager().getApplicationInfo(getPackageName(), PackageManager.GET_META_DATA);
			appId = ai.metaData.getString("com.facebook.sdk.ApplicationId");
		}
		catch (Exception e)
		{
		}
		if (appId != null)
		{
			uiLifecycleHelper = new UiLifecycleHelper(this, this);
			uiLifecycleHelper.onCreate(savedInstanceState);
		}
	}

	@Override
	public W3iSessionManager getW3iSessionManager()
	{
		return sessionManager;
	}

	public void setupClips()
	{
		clipManager.setup();
	}

	/**
	 * Creates the interstitial, builds and sets up the clips, reads the animation size, and then
	 * sets up postitials.
	 */
	public final void onCreateExit()
	{
		interstitial = new Interstitial(this);

		clipManager = new ClipManager();
		setupClips();

		setupImgDim();

		O7Postitial.setupCallback(this);
		O7Postitial.setup(this);
	}

	@Override
	public void incMenuDisabled()
	{
		menuDisabledCount += 1;
	}

	@Override
	public void decMenuDisabled()
	{
		menuDisabledCount -= 1;
	}

	/**
	 * Returning false keeps the options menu from showing.
	 */
	@Override
	public boolean onPrepareOptionsMenu(Menu menu)
	{
		if (menuDisabledCount > 0 || TalkingFriendsApplication.isChildMode())
		{
			return false;
		}

		return super.onPrepareOptionsMenu(menu);
	}

	@Override
	public boolean onCreateOptionsMenu(Menu menu)
	{
		MenuInflater inflater = getMenuInflater();

		inflater.inflate(R.menu.settings, menu);
		return true;
	}

	@Override
	public boolean onOptionsItemSelected(MenuItem item)
	{
		if (item.getItemId() == R.id.settings)
		{
			launchSettingsActivity();
			return true;
		}
		return super.onOptionsItemSelected(item);
	}

	public void showRecorderMenu()
	{
		recorderMenuView.showView();
	}

	@Deprecated
	public void hardResume()
	{
		softResume();
	}

	@Override
	public void gotPoints(OfferProvider provider, int points)
	{
	}

	public void promoFree()
	{
	}

	@Deprecated
	public void registerViewHandler(ViewHandler handler)
	{
		synchronized (viewHandlers)
		{
			if (!viewHandlers.contains(handler))
			{
				viewHandlers.add(handler);
			}
		}
	}

	@Deprecated
	public void unregisterViewHandler(ViewHandler handler)
	{
		synchronized (viewHandlers)
		{
			viewHandlers.remove(handler);
		}
	}

	public static boolean isSoundReady()
	{
		return sSoundReady;
	}

	public static boolean sSoundReady;
	CountDownLatch soundReadyLatch;

	/**
	 * Reads only the image header, so no pixels are allocated; with inScaled off, outWidth and
	 * outHeight are the file's own pixel size, not density-scaled. If opening the asset throws,
	 * there is no stream to close.
	 */
	private static BitmapFactory.Options decodeAnimationBounds() throws IOException
	{
		BitmapFactory.Options opts = new BitmapFactory.Options();
		opts.inScaled = false;
		opts.inJustDecodeBounds = true;

		InputStream is = com.ixtenix.util.Util.openAssetStream(TalkingFriendsApplication.getAssetsDirectory(),
				TalkingFriendsApplication.getAppAssets(), "animations/" + TalkingFriendsApplication.getAnimationFileName());
		try
		{
			BitmapFactory.decodeStream(is, null, opts);
		}
		finally
		{
			is.close();
		}

		return opts;
	}

	/**
	 * On any failure the fields keep their old values and Engine.pixelWidth may stay 0, which
	 * makes calcRatio try again.
	 */
	public void setupImgDim()
	{
		try
		{
			BitmapFactory.Options opts = decodeAnimationBounds();

			originalWidth = imageWidth = (float) opts.outWidth;
			originalHeight = imageHeight = (float) opts.outHeight;

			Engine.pixelWidth = (int) originalWidth;
			Engine.pixelHeight = (int) originalHeight;
		}
		catch (Exception e)
		{
		}
	}

	/**
	 * Must run on the UI thread. A zero dimension, or assets that are neither marked with ".sd"
	 * nor flagged as SD card assets, return early with nothing computed. For a 640x960 animation
	 * on a 720x1280 surface: 0.5625 < 0.667, so height is fitted with fitScale = 1280 / 960 =
	 * 1.333 and translateX = (720 - 853.3) / 2 = -66.7, cropping both sides. The design pass gives
	 * fitScale = 1280 / 480 = 2.667 and translateX rounded to -67.
	 */
	public void calcRatio(int w, int h)
	{
		Util.ensureUiThread();

		if (w == 0 || h == 0)
		{
			return;
		}

		File f = TalkingFriendsApplication.getAssetsDirectory();
		if (!new File(f, ".sd").exists() && !TalkingFriendsApplication.sdCardAssets)
		{
			return;
		}

		if (Engine.pixelWidth == 0)
		{
			setupImgDim();
		}

		imageWidth = (float) Engine.pixelWidth;
		imageHeight = (float) Engine.pixelHeight;

		displayMetrics = new DisplayMetrics();
		getWindowManager().getDefaultDisplay().getMetrics(displayMetrics);
		displayMetrics.widthPixels = w;
		displayMetrics.heightPixels = h;

		// The scale factor is a numeric string resource; a value that does not parse throws.
		String scaleString = getString(R.string.scaleFactor);
		scaleFactor = Float.parseFloat(scaleString);
		scaledDensity = displayMetrics.density * scaleFactor;

		baseScale = imageWidth / 320;
		baseMatrix = new Matrix();
		baseMatrix.preScale(baseScale, baseScale);

		float imageAspect = imageWidth / imageHeight;
		float displayAspect = (float) displayMetrics.widthPixels / (float) displayMetrics.heightPixels;

		// A display narrower than the image fits the height and centres horizontally (a negative
		// offset crops); otherwise it fits the width and centres vertically. AdManager is told
		// which axis was fitted.
		if (displayAspect < imageAspect)
		{
			AdManager.fitHeight(true);

			fitScale = (float) displayMetrics.heightPixels / imageHeight;
			uniformScale = fitScale;
			widthRatio = (float) displayMetrics.heightPixels / designHeight;
			designRatio = imageHeight / designHeight;

			translateX = (float) (displayMetrics.widthPixels - fitScale * imageWidth) / 2f;
			translateXAlt = translateX;
			translateY = 0;
			translateYAlt = 0;
		}
		else
		{
			AdManager.fitHeight(false);

			fitScale = (float) displayMetrics.widthPixels / imageWidth;
			uniformScale = fitScale;
			widthRatio = (float) displayMetrics.widthPixels / designWidth;
			designRatio = imageWidth / designWidth;

			translateX = 0;
			translateXAlt = translateX;
			translateY = (float) (displayMetrics.heightPixels - fitScale * imageHeight) / 2f;
			translateYAlt = translateY;
		}

		backgroundMatrix = new Matrix();
		backgroundMatrix.preScale(fitScale, fitScale);

		// Copied before the translation, so the copy holds only the scale.
		baseMatrixCopy = new Matrix(backgroundMatrix);
		backgroundMatrix.postTranslate((int) translateX, (int) translateY);

		// From here on the fields describe design units; the next call reloads the pixel size from
		// Engine.
		imageWidth = designWidth;
		imageHeight = designHeight;

		if (displayAspect < imageAspect)
		{
			fitScale = (float) displayMetrics.heightPixels / imageHeight;
			translateX = (float) (displayMetrics.widthPixels - fitScale * imageWidth) / 2f;
			translateX = (float) Math.round(translateX);
		}
		else
		{
			fitScale = (float) displayMetrics.widthPixels / imageWidth;
			translateY = (float) (displayMetrics.heightPixels - fitScale * imageHeight) / 2f;
			translateY = (float) Math.round(translateY);
		}

		scaledMatrix = new Matrix();
		scaledMatrix.preScale(fitScale, fitScale);
		scaledMatrix.postTranslate(translateX, translateY);

		// Only one axis is refitted on each call; the other static field keeps whatever value it
		// already had.
		if (MMSParams.designAspect < imageAspect)
		{
			MMSParams.fittedHeight = (int) (MMSParams.designWidth / imageAspect);
			MMSParams.offsetYPx = (MMSParams.designHeight - MMSParams.fittedHeight) / 2;
		}
		else
		{
			MMSParams.fittedWidth = (int) (MMSParams.designHeight * imageAspect);
			MMSParams.offsetXPx = (MMSParams.designWidth - MMSParams.fittedWidth) / 2;
		}
	}

	/**
	 * Once the surface has its size, the animation is fitted to it, and what is placed in design
	 * units (the touch zones) is laid out again.
	 */
	@Override
	protected void onPostCreate(Bundle savedInstanceState)
	{
		super.onPostCreate(savedInstanceState);

		View surface = findViewById(R.id.surface);
		if (surface != null)
		{
			surface.addOnLayoutChangeListener(new View.OnLayoutChangeListener()
			{
				@Override
				public void onLayoutChange(View v, int left, int top, int right, int bottom, int oldLeft, int oldTop,
						int oldRight, int oldBottom)
				{
					// Only a real size change recomputes the fit; posting requestLayout lets the
					// current layout pass finish before the content view is laid out again.
					if (right - left != oldRight - oldLeft || bottom - top != oldBottom - oldTop)
					{
						calcRatio(right - left, bottom - top);
						mainHandler.post(new Runnable()
						{
							@Override
							public void run()
							{
								findViewById(android.R.id.content).requestLayout();
							}
						});
					}
				}
			});
		}
	}

	public Listener.ListenerLoop getListenerLoop()
	{
		return null;
	}

	@Deprecated
	public void initInfoView(boolean l, String toyName, String packId)
	{
		infoWebHelper = new InfoWebViewHelper(this);
	}

	/**
	 * The info helper is always created; the recorder, gallery and child mode views only when
	 * their layout ids were set.
	 */
	public final void initParentViews(boolean legacy)
	{
		initInfoView(false, null, null);

		if (recorderLayoutId != null)
		{
			recorderMenuView = new RecorderMenuView(this, recorderLayoutId, recorderMenuFlag)
			{
				@Override
				public final synchronized boolean hide()
				{
					boolean ret = super.hide();
					return ret;
				}
			};
		}

		if (videoGalleryLayoutId != null)
		{
			videoSharingGalleryView = new VideoSharingGalleryView(this, videoGalleryLayoutId)
			{
				@Override
				public final synchronized boolean hide()
				{
					boolean ret = super.hide();
					return ret;
				}
			};
		}

		if (childModeOffLayoutId != null)
		{
			childModeOffView = new ChildModeOffView(this, childModeOffLayoutId);
		}
	}

	public void startEngine()
	{
		startEngine(true, true, true);
	}

	/**
	 * Blocks the caller until the sound init thread has counted down; an interrupt is ignored and
	 * startup goes on. With playSound, 1600 zero samples, which are silence, are played through a
	 * throwaway animation right after the player starts. The microphone and listener start only
	 * when the state manager is ready and both the argument and the matching field allow it.
	 */
	public void startEngine(boolean listen, boolean playSound, boolean microphone)
	{
		if (soundReadyLatch != null)
		{
			try
			{
				soundReadyLatch.await();
			}
			catch (InterruptedException e)
			{
			}
		}

		Engine.getInstance().begin();

		if (playSound)
		{
			Engine.getInstance().initSoundPlayer();
			AddOnLessAnimation dummy = new AddOnLessAnimation()
			{

			};

			short[] notes = new short[1600];
			WavSound s = new WavSound(notes);
			dummy.playSound(s);
		}

		if (StateManager.getInstance().isReady())
		{
			if (microphone && microphoneEnabled)
			{
				Engine.getInstance().acquireMicrophone();
			}

			if (listen && listenerEnabled)
			{
				Engine.getInstance().initListener();
			}
		}
	}

	public void stopEngine()
	{
		stopEngine(true);
	}

	/**
	 * softPause passes false here to keep the microphone while the engine stops.
	 */
	public void stopEngine(boolean microphone)
	{
		if (microphone)
		{
			Engine.getInstance().releaseMicrophone();
		}

		Engine.getInstance().stop();
	}

	/**
	 * ANDs the answers of every handler; with no handlers the result is true.
	 */
	@Deprecated
	public final boolean allHandlersPrepared()
	{
		boolean ret = true;

		synchronized (viewHandlers)
		{
			List<ViewHandler> handlers = new LinkedList<ViewHandler>(viewHandlers);

			for (ViewHandler v : handlers)
			{
				final boolean b = v.isPrepared();
				ret &= b;
			}
		}
		return ret;
	}

	@Deprecated
	public final boolean allHandlersResumed()
	{
		boolean ret = true;

		synchronized (viewHandlers)
		{
			List<ViewHandler> handlers = new LinkedList<ViewHandler>(viewHandlers);

			for (ViewHandler v : handlers)
			{
				final boolean b = v.isResumed();
				ret &= b;
			}
		}
		return ret;
	}

	@Deprecated
	public final boolean dispatchViewHandlerResult(int requestCode, int resultCode, Intent data)
	{
		boolean ret = true;

		synchronized (viewHandlers)
		{
			List<ViewHandler> handlers = new LinkedList<ViewHandler>(viewHandlers);

			for (ViewHandler v : handlers)
			{
				final boolean b = v.handleResult(requestCode);
				ret &= b;
			}
		}
		return ret;
	}

	@Deprecated
	public final boolean allHandlersDismissed()
	{
		boolean ret = true;

		synchronized (viewHandlers)
		{
			List<ViewHandler> handlers = new LinkedList<ViewHandler>(viewHandlers);

			for (ViewHandler v : handlers)
			{
				final boolean b = v.isDismissed();
				ret &= b;
			}
		}
		return ret;
	}

	/**
	 * The first handler that can close wins; with no handlers the result is false.
	 */
	@Deprecated
	public final boolean anyHandlerCanClose()
	{
		synchronized (viewHandlers)
		{
			List<ViewHandler> handlers = new LinkedList<ViewHandler>(viewHandlers);

			for (ViewHandler v : handlers)
			{
				final boolean b = v.canClose();
				if (b)
				{
					return true;
				}
			}

			return false;
		}
	}

	/**
	 * Acts only while soft-paused, so a second call is harmless; unlike start it also calls
	 * start(-2) on the state manager.
	 */
	@Override
	public void softResume()
	{
		Util.ensureUiThread();

		if (appSoftPaused)
		{
			appSoftPaused = false;

			startEngine();
			StateManager.getInstance().unblock();

			StateManager.getInstance().start(-2);
		}
	}

	public void checkO7Rewards()
	{
		new O7Rewards(this).checkRewards();
	}

	/**
	 * Clears the soft pause unconditionally and starts the engine, without the start(-2) call made
	 * by softResume.
	 */
	public void start()
	{
		Util.ensureUiThread();

		appSoftPaused = false;

		startEngine();
		StateManager.getInstance().unblock();
	}

	/**
	 * Only the first call acts: it stops and blocks the game, stops the engine while keeping the
	 * microphone, and shows the last frames dimmed as the background.
	 */
	@Override
	public void softPause()
	{
		Util.ensureUiThread();

		if (!appSoftPaused)
		{
			appSoftPaused = true;

			StateManager.getInstance().stop();
			StateManager.getInstance().block();

			stopEngine(false);

			setupBackground(true);
		}
	}

	/**
	 * If a soft view already paused the game, the state, queue and background are left as
	 * softPause set them, and only the engine and microphone are stopped here.
	 */
	public void stop()
	{
		if (!appSoftPaused)
		{
			StateManager.getInstance().stop();

			messageQueue.clear();

			StateManager.getInstance().block();

			setupBackground(true);
		}

		stopEngine(true);
	}

	public static void hideBackground()
	{
		TalkingFriendsApplication.getBackgroundView().setVisibility(View.GONE);
	}

	/**
	 * The composition runs on the background thread and reads the engine's last bitmaps there;
	 * only setting the image and showing the view run on the UI thread.
	 */
	@Override
	public void setupBackground(final boolean dim)
	{
		backgroundHandler.post(new Runnable()
		{
			@Override
			public void run()
			{
				final Bitmap bmp = composeBackground(Engine.getInstance().lastBitmaps, dim);
				runOnUiThread(new Runnable()
				{
					@Override
					public void run()
					{
						TalkingFriendsApplication.getBackgroundView().setImageBitmap(bmp);
						TalkingFriendsApplication.getBackgroundView().setVisibility(View.VISIBLE);
					}
				});
			}
		});
	}

	/**
	 * Composes the single proxy, always dimmed, and changes the image without touching the view's
	 * visibility.
	 */
	public void setupBackground(final BitmapProxy bitmapProxy)
	{
		backgroundHandler.post(new Runnable()
		{
			@Override
			public void run()
			{
				List<BitmapProxy> bitmaps = new ArrayList<BitmapProxy>(1);
				bitmaps.add(bitmapProxy);
				final Bitmap bmp = composeBackground(bitmaps, true);
				runOnUiThread(new Runnable()
				{
					@Override
					public void run()
					{
						TalkingFriendsApplication.getBackgroundView().setImageBitmap(bmp);
					}
				});
			}
		});
	}

	/**
	 * An IOException yields null, and composeBackground skips that proxy.
	 */
	private Bitmap loadProxyBitmap(BitmapProxy b)
	{
		Bitmap bmp = null;
		try
		{
			bmp = b.getBitmap(this, true);
		}
		catch (IOException ioe)
		{
		}
		return bmp;
	}

	/**
	 * Returns null without proxies or before calcRatio has set displayMetrics. Otherwise it draws
	 * into the one shared backgroundBitmap and returns it, so the next call draws over what an
	 * earlier caller received.
	 */
	public final Bitmap composeBackground(List<BitmapProxy> bitmapProxies, boolean dim)
	{
		if (bitmapProxies == null)
			return null;

		if (displayMetrics == null)
			return null;

		int w = (bitmapWidth > 0) ? bitmapWidth : Engine.getInstance().canvasWidth;
		int h = (bitmapHeight > 0) ? bitmapHeight : Engine.getInstance().canvasHeight;

		if (backgroundBitmap == null)
		{
			backgroundBitmap = Bitmap.createBitmap(w, h, Bitmap.Config.RGB_565);
		}
		else
		{
			if (backgroundBitmap.getWidth() != w || backgroundBitmap.getHeight() != h)
			{
				final Object o = new Object();
				// The monitor is taken before posting, so the UI task cannot notify before this
				// thread waits. On the UI thread runOnUiThread runs the task at once, so the old
				// bitmap is already recycled when the new one is created.
				synchronized (o)
				{
					runOnUiThread(new Runnable()
					{
						@Override
						public void run()
						{
							TalkingFriendsApplication.getBackgroundView().setImageBitmap(null);
							backgroundBitmap.recycle();
							synchronized (o)
							{
								o.notify();
							}
						}
					});
					// waiting on the UI thread itself would never be woken up
					if (!Util.isUiThread())
					{
						try
						{
							o.wait();
						}
						catch (InterruptedException e)
						{
						}
					}
				}
				backgroundBitmap = Bitmap.createBitmap(w, h, Bitmap.Config.RGB_565);
			}
		}

		Canvas cnv = new Canvas(backgroundBitmap);

		Matrix gridMatrix = null;
		Matrix animationFrameMatrix = null;
		int counter = 0;
		for (BitmapProxy b : bitmapProxies)
		{
			counter++;
			Bitmap bitmap = loadProxyBitmap(b);
			if (bitmap == null)
			{
				continue;
			}
			// The first bitmap that loads sets the fit for every drawing: originX and originY
			// replace its size when nonzero, and fixedHeight replaces the height. For a 320x480
			// bitmap on a 720x1280 display, 0.5625 < 0.667 gives fitScale = 2.667 and translateX =
			// -66.7.
			if (gridMatrix == null)
			{
				gridMatrix = new Matrix();
				animationFrameMatrix = new Matrix();
				float origWidth, origHeight;

				if (b.originX == 0)
				{
					origWidth = bitmap.getWidth();
				}
				else
				{
					origWidth = b.originX;
				}

				if (fixedHeight != 0)
				{
					origHeight = fixedHeight;
				}
				else if (b.originY == 0)
				{
					origHeight = bitmap.getHeight();
				}
				else
				{
					origHeight = b.originY;
				}

				float dw = TalkingFriendsApplication.getMainActivity().displayMetrics.widthPixels;
				float dh = TalkingFriendsApplication.getMainActivity().displayMetrics.heightPixels;

				float fitScale, translateX, translateY;

				if (dw / dh < origWidth / origHeight)
				{
					fitScale = dh / origHeight;
					translateX = (dw - fitScale * origWidth) / 2;
					translateY = 0;
				}
				else
				{
					fitScale = dw / origWidth;
					translateX = 0;
					translateY = (dh - fitScale * origHeight) / 2;
				}

				gridMatrix.preScale(fitScale, fitScale);
				animationFrameMatrix.preScale(fitScale, fitScale);

				float translateY1 = (fixedHeight == 0) ? translateY : fitScale * offsetX;
				float translateY2 = (fixedHeight == 0) ? translateY : fitScale * offsetY;
				gridMatrix.postTranslate(translateX, translateY1);
				animationFrameMatrix.postTranslate(translateX, translateY2);
			}

			// A proxy's own transform wins. Otherwise the first entry in the list gets the grid
			// matrix and all the others the frame matrix; the counter also counts proxies that
			// failed to load, so if the first fails, none gets the grid matrix.
			Matrix animationMatrix = new Matrix(b.transform != null ? b.transform : (counter == 1 ? gridMatrix
					: animationFrameMatrix));

			// The source offsets and scaleX are applied in bitmap space before the base transform;
			// the frame offsets and scaleY are applied in screen space after it.
			animationMatrix.preTranslate(b.sourceWidth, b.sourceHeight);
			animationMatrix.postTranslate(b.frameWidth, b.frameHeight);

			animationMatrix.preScale(b.scaleX, b.scaleX);
			animationMatrix.postScale(b.scaleY, b.scaleY);

			// An extra scale of originalHeight / frameOffset, so 960 / 480 doubles the bitmap.
			if (b.frameOffset != 0)
			{
				float scaleFoNumeration = originalHeight / b.frameOffset;
				animationMatrix.preScale(scaleFoNumeration, scaleFoNumeration);
			}
			cnv.drawBitmap(bitmap, animationMatrix, null);

			// Only enabled, uncached bitmaps are recycled after drawing; the others are left to
			// their proxies.
			if (b.enabled && !b.cached)
			{
				bitmap.recycle();
			}
		}

		// Covers the frame with black at alpha 119 of 255, about 47 percent.
		if (dim)
		{
			cnv.drawARGB(119, 0, 0, 0);
		}

		return backgroundBitmap;
	}

	public final Dialog openDialog(int dialogId)
	{
		return showDialogWith(dialogId, null);
	}

	/**
	 * Requires setDialogManager to have run first; only closeAllDialogs checks dialogManager for
	 * null.
	 */
	public final Dialog showDialogWith(int dialogId, Dialog dialog)
	{
		return dialogManager.createDialog(dialogId, dialog);
	}

	public void checkAndCloseDialog(int id)
	{
		checkAndCloseDialog(id, null);
	}

	/**
	 * With no dialog passed in, it is looked up by id in shownDialogs. Cancel errors are
	 * swallowed, and the id is removed only when a dialog was found.
	 */
	public final void checkAndCloseDialog(int id, DialogInterface dialog)
	{
		if (dialog == null)
		{
			dialog = dialogManager.shownDialogs.get(id);
		}

		if (dialog != null)
		{
			try
			{
				dialog.cancel();
			}
			catch (Throwable t)
			{
			}

			dialogManager.shownDialogs.remove(id);
		}
	}

	public void onDialogAnswered(int id)
	{
		dialogManager.onDialogAnswered(id);
	}

	public void onDialogCanceled(int id)
	{
		dialogManager.onDialogCanceled(id);
	}

	public final void closeAllDialogs()
	{
		if (dialogManager != null)
		{
			// Each pass closes the first remaining id, which removes it, until the map is empty.
			while (!dialogManager.shownDialogs.isEmpty())
			{
				checkAndCloseDialog(dialogManager.shownDialogs.keySet().iterator().next());
			}
		}
	}

	/**
	 * Refuses before the first resume, while paused, or while another soft view holds the soft
	 * pause, so only one is shown this way at a time. The game is soft-paused before the view
	 * appears.
	 */
	public SoftViewHelper showSoftView(int id)
	{
		if (!started || isPaused || appSoftPaused)
		{
			return null;
		}

		SoftViewHelper softViewHelper = getSoftViewHelper(id);
		if (softViewHelper == null)
		{
			return null;
		}

		if (!softViewHelper.canShow())
		{
			return null;
		}

		softPause();

		softViewHelper.show();
		currentSoftView = softViewHelper;

		return softViewHelper;
	}

	/**
	 * After hiding, a running activity restores the subclass's game state and soft-resumes. A
	 * paused one only clears the flag, so the next onResume calls start(); before the first resume
	 * the flag is left set.
	 */
	public void checkAndCloseSoftView(int id)
	{
		SoftViewHelper softViewHelper = getSoftViewHelper(id);
		if (softViewHelper != null)
		{
			softViewHelper.hide();

			currentSoftView = null;
			if (!started)
			{
				return;
			}

			if (!isPaused)
			{
				com.ixtenix.gamelogic.State gameState = getGameState();
				if (gameState != null)
				{
					StateManager.getInstance().changeState(gameState);
				}
				softResume();
				afterSoftViewHidden(id);
			}
			else
			{
				appSoftPaused = false;
			}
		}
	}

	public final void afterSoftViewHidden(int id)
	{
		switch (id)
		{
			case -1 :
				getSoftViewHelper(id);
				break;
		}
	}

	/**
	 * Ids: -10 video gallery, -1 info, -2 news, -3 grid, -11 secondary grid; any other id gives
	 * null. The gallery is created on first use inside softViewContainer, so
	 * setSoftViewPlaceholder must run first. The two grid ids share one helper and only reset its
	 * URL, so the last lookup decides which grid loads.
	 */
	public SoftViewHelper getSoftViewHelper(int id)
	{
		SoftViewHelper softViewHelper;
		switch (id)
		{
			case -10 :
				if (videoGalleryView == null)
				{
					videoGalleryView = new SoftVideoSharingGalleryView(this, softViewContainer, eventBus)
					{
						@Override
						public final void showInternal()
						{
							super.showInternal();
							TalkingFriendsApplication.getSurface().setVisibility(View.GONE);
						}

						@Override
						public final void hideImpl()
						{
							checkAndCloseSoftView(-10);
							TalkingFriendsApplication.getSurface().setVisibility(View.VISIBLE);
						}
					};
				}
				softViewHelper = videoGalleryView;
				break;
			case -1 :
				softViewHelper = infoWebHelper;
				break;
			case -2 :
				softViewHelper = newsHelper;
				break;
			case -3 :
				gridHelper.setLoadUrl(GridManager.getGridUrl(MainProxy.this));
				softViewHelper = gridHelper;
				break;
			case -11 :
				gridHelper.setLoadUrl(GridManager.getSecondaryGridUrl(MainProxy.this));
				softViewHelper = gridHelper;
				break;
			default :
				softViewHelper = null;
				break;
		}
		return softViewHelper;
	}

	/**
	 * The default null means closing a soft view changes no game state.
	 */
	public com.ixtenix.gamelogic.State getGameState()
	{
		return null;
	}

	public final void closeCurrentSoftView()
	{
		if (currentSoftView != null)
		{
			currentSoftView.cancel();
		}
	}

	public final boolean isPausedState()
	{
		return isPaused;
	}

	@Override
	public boolean isAppSoftPaused()
	{
		return appSoftPaused;
	}

	public final boolean isStarted()
	{
		return started;
	}

	/**
	 * Runs the task on the main handler and blocks the caller until it has finished. Holding the
	 * lock while posting keeps the signal from coming before the await, which releases the lock so
	 * the wrapper can take it. The signal sits in finally, so a throwing task still wakes the
	 * caller. Must not be called on the main thread: the task could never run while that thread
	 * waits. An interrupt returns early while the task may still run.
	 */
	public void postAndWait(final Runnable task)
	{
		final Lock lock = new ReentrantLock();
		final Condition condition = lock.newCondition();

		lock.lock();
		try
		{
			final Runnable wrapper = new Runnable()
			{
				@Override
				public void run()
				{
					lock.lock();
					try
					{
						task.run();
					}
					finally
					{
						condition.signal();
						lock.unlock();
					}
				}
			};

			mainHandler.post(wrapper);
			try
			{
				condition.await();
			}
			catch (InterruptedException e)
			{
			}
		}
		finally
		{
			lock.unlock();
		}
	}

	@Override
	public String getPreferencesName()
	{
		// The same name Android uses for an app's default shared preferences.
		return getPackageName() + "_preferences";
	}

	public static StateManager getStateManager()
	{
		return StateManager.getInstance();
	}

	@Deprecated
	public static boolean isLegacyMode()
	{
		return false;
	}

	public static boolean isKidsMode()
	{
		return false;
	}

	public static String getPaddingAnimationPath()
	{
		return "animations/padding/padding.jpg";
	}

	public static String getPaddingName()
	{
		return "padding";
	}

	public static int getDefaultZero()
	{
		return 0;
	}

	public static String getAudioBitrate()
	{
		return "448k";
	}

	public static interface BackPressListener
	{
		public boolean handleBackPress();
	}

	public List<BackPressListener> backPressListeners = new LinkedList<MainProxy.BackPressListener>();

	/**
	 * Replaces every registered listener with this one.
	 */
	public void setOnBackPressedListener(BackPressListener listener)
	{
		backPressListeners.clear();
		backPressListeners.add(listener);
	}

	/**
	 * Facebook sees the result first, then the view handlers, then bus listeners through event -9.
	 */
	@Override
	public void onActivityResult(int requestCode, int resultCode, Intent data)
	{
		super.onActivityResult(requestCode, resultCode, data);
		if (uiLifecycleHelper != null) {
			uiLifecycleHelper.onActivityResult(requestCode, resultCode, data);
		}
		dispatchViewHandlerResult(requestCode, resultCode, data);
		eventBus.fireEvent(-9, new ActivityResult(requestCode, resultCode, data));
	}

	/**
	 * Views are looked up on the calling thread. The UI task removes at most one child other than
	 * the top-level view per call.
	 */
	@Override
	public void removeOtherViews()
	{
		final View topLevelViewToKeep = findViewById(R.id.topLevel);

		final ViewGroup contentView = (ViewGroup) findViewById(android.R.id.content);

		runOnUiThread(new Runnable()
		{

			@Override
			public void run()
			{
				for (int i = 0; i < contentView.getChildCount(); i++)
				{
					View topLevelViewToRemove = contentView.getChildAt(i);

					if (topLevelViewToRemove != topLevelViewToKeep)
					{
						contentView.removeView(topLevelViewToRemove);
						break;
					}
				}
			}
		});
	}

	public void enterVideoGallery()
	{
	}

	public void launchSettingsActivity()
	{
		startActivity(new Intent(this, CommonPreferences.class));
	}

	public void launchSettingsActivity(boolean isOnSettingChange)
	{
	}

	@Override
	public void clipLoaded()
	{
	}

	@Override
	public void forceGridCheck()
	{
	}

	public void microphoneAcquireDelay()
	{
	}

	public void microphoneReleaseDelay()
	{
	}

	@Override
	public void interstitialShown()
	{
		interstitialShownCount++;
	}

	/**
	 * Interstitials need the resource flag and no interstitial, premium or retrieved postitial
	 * counted since the last reset.
	 */
	@Override
	public boolean canShowInterstitial()
	{
		return getResources().getBoolean(R.bool.useInterstitials) && premiumShownCount == 0
				&& interstitialShownCount == 0 && postitialRetrievedCount == 0;
	}

	@Override
	public void premiumShown()
	{
		premiumShownCount++;
	}

	/**
	 * Premium ads are also held back while the recorder is recording.
	 */
	@Override
	public boolean canShowPremium()
	{
		return getResources().getBoolean(R.bool.useInterstitials) && !Engine.getInstance().recorder.recording
				&& premiumShownCount == 0 && interstitialShownCount == 0;
	}

	public final double getAdRatio()
	{
		return adRatio;
	}

	@Override
	public final ReportingAPI getReportingApi()
	{
		return reportingApi;
	}

	@Override
	public void setNewsShownTime(long shownTime)
	{
		this.newsShownTime = shownTime;
	}

	public final SharedPreferences getAppPrefs()
	{
		return getSharedPreferences(getPreferencesName(), MODE_PRIVATE);
	}

	public void openPurchaseScreen()
	{
	}

	public final boolean isXLargeLayout()
	{
		return getResources().getBoolean(R.bool.xlargeLayout);
	}

	public abstract void hideInterstitial();

	@Override
	public void gotClipPoints(ClipProvider provider, int points)
	{
	}

	@Override
	public abstract void houseAdClicked();

	@Override
	public AdManager getAdManager()
	{
		return adManager;
	}

	@Override
	public Activity getActivity()
	{
		return this;
	}

	public AdManager adManager;

	protected double adRatio = 0.9;

	/**
	 * Example: two showAds calls raise the count to 2, and only the first shows ads; it takes two
	 * hideAds calls to reach 0 and hide them. If ads are not resumed yet, MainProxy$16 shows them
	 * on the first resume.
	 */
	public void showAds()
	{
		mainHandler.postDelayed(new Runnable()
		{
			@Override
			public void run()
			{
				MainProxy.isAdDebugMode();

				if (adManager != null)
				{
					adShowCount++;

					if (adResumeCount != 0 && adShowCount == 1)
					{
						View adLayout = findViewById(R.id.adLayout);
						if (adLayout != null)
						{
							adLayout.setVisibility(View.VISIBLE);
						}
						adManager.showAds();
					}
				}
			}
		}, adDelayMs);
	}

	public void hideAds()
	{
		hideAds(View.INVISIBLE);
	}

	/**
	 * The given visibility is applied to the ad layout only on the fall to 0.
	 */
	public void hideAds(final int visibility)
	{
		mainHandler.postDelayed(new Runnable()
		{
			@Override
			public void run()
			{
				MainProxy.isAdDebugMode();

				if (adManager != null)
				{
					adShowCount--;

					if (adResumeCount != 0 && adShowCount == 0)
					{
						View adLayout = findViewById(R.id.adLayout);
						if (adLayout != null)
						{
							adLayout.setVisibility(visibility);
						}
						adManager.hideAds();
					}
				}
			}
		}, adDelayMs);
	}

	public void onChildModeToggle(boolean newChildMode)
	{
	}

	/**
	 * Posts two runnables in order: the first undoes one resume and pauses the ad manager at 0;
	 * the second counts the disable and hides the layout only on the first one.
	 */
	public void disableAds()
	{
		mainHandler.postDelayed(new Runnable()
		{
			@Override
			public void run()
			{
				if (adManager != null)
				{
					adResumeCount--;

					if (adResumeCount == 0)
					{
						adManager.onPause();
					}
				}
			}
		}, adDelayMs);

		mainHandler.postDelayed(new Runnable()
		{
			@Override
			public void run()
			{
				if (adManager != null)
				{
					adDisableCount++;

					if (adDisableCount == 1)
					{
						View adLayout = findViewById(R.id.adLayout);
						if (adLayout != null)
						{
							adLayout.setVisibility(View.GONE);
						}
						adManager.hideAds();
					}
				}
			}
		}, adDelayMs);
	}

	public static boolean isAdDebugMode()
	{
		return false;
	}

	public static boolean isDebugOff()
	{
		return !TalkingFriendsApplication.isInDebugMode();
	}

	public boolean isSoundEnabled()
	{
		return true;
	}

	/**
	 * The superstar toys' own asset lists by asset path, looked up before the packaged assets;
	 * null when there are none.
	 */
	public Map<String, List<String>> isSuperStarMode()
	{
		return null;
	}

	@Override
	public boolean shouldStartAdsImmediately()
	{
		return true;
	}

	public final void setSoftViewPlaceholder(ViewGroup softView)
	{
		softViewContainer = softView;
	}

	@Override
	public void setBackgroundVisible(boolean visible)
	{
		backgroundVisible = visible;
	}

	@Override
	public final boolean isBackgroundVisible()
	{
		return backgroundVisible;
	}

	/**
	 * Every stop callback runs after the count drops, so a callback added later while stopped also
	 * runs at once.
	 */
	@Override
	public void onStop()
	{
		super.onStop();

		startedCount--;

		for (Runnable r : stopCallbacks)
		{
			r.run();
		}

		if (interstitial != null)
		{
			interstitial.onStop(this);
		}
	}

	@Override
	public void onStart()
	{
		super.onStart();

		startedCount++;

		for (Runnable r : startCallbacks)
		{
			r.run();
		}

		if (interstitial != null)
		{
			interstitial.onStart(this);
		}
	}

	@Override
	protected void onRestart()
	{
		super.onRestart();
	}

	public void onRecStart(Recorder recorder)
	{
	}

	public void onRecStop(Recorder recorder)
	{
	}

	/**
	 * A callback added while the activity is started runs at once, and again on every later
	 * onStart.
	 */
	public void addOnStartCallback(final Runnable callback)
	{
		runOnUiThread(new Runnable()
		{
			@Override
			public void run()
			{
				startCallbacks.add(callback);
				if (startedCount > 0)
				{
					callback.run();
				}
			}
		});
	}

	public void removeOnStartCallback(final Runnable callback)
	{
		runOnUiThread(new Runnable()
		{
			@Override
			public void run()
			{
				startCallbacks.remove(callback);
			}
		});
	}

	/**
	 * A callback added while not started, including before the first onStart, runs at once, and
	 * again on every later onStop.
	 */
	public void addOnStopCallback(final Runnable callback)
	{
		runOnUiThread(new Runnable()
		{
			@Override
			public void run()
			{
				stopCallbacks.add(callback);
				if (startedCount == 0)
				{
					callback.run();
				}
			}
		});
	}

	public void removeOnStopCallback(final Runnable callback)
	{
		runOnUiThread(new Runnable()
		{
			@Override
			public void run()
			{
				stopCallbacks.remove(callback);
			}
		});
	}

	@Override
	public boolean isRecording()
	{
		return Engine.getInstance().recorder.recording;
	}

	public void recorderHasStopped(Recorder recorder)
	{
		recorder.audioRecord.stop();
	}

	public int getRecorderTimeoutMs()
	{
		return 45000;
	}

	public void setSilenceCountMax()
	{
	}

	public static float toPixelScale(float pixelCount)
	{
		return pixelCount;
	}

	@Override
	public void setOnBackPressedListener(final AdManager.OnBackPressedListener listener)
	{
		setOnBackPressedListener(new BackPressListener()
		{
			@Override
			public final boolean handleBackPress()
			{
				return listener.onBackPressed();
			}
		});
	}

	@Override
	public void addOnBackPressedListener(AdManager.OnBackPressedListener listener)
	{
	}

	@Override
	public void removeOnBackPressedListener(AdManager.OnBackPressedListener listener)
	{
	}

	@Override
	public void stopDrawing()
	{
		Engine.getInstance().stopDrawing();
	}

	@Override
	public void startDrawing()
	{
		Engine.getInstance().startDrawing();
	}

	/**
	 * setIntent makes getIntent return the new intent; clearing the two counts lets interstitials
	 * and premium ads show again.
	 */
	@Override
	public void onNewIntent(Intent intent)
	{
		super.onNewIntent(intent);

		setIntent(intent);

		interstitialShownCount = 0;
		premiumShownCount = 0;
	}

	@Override
	public void gotMiscPoints(String point, int point1)
	{
	}

	@Override
	public int offersPointsDivisor()
	{
		return 1;
	}

	public void onRecorderMenuShown()
	{
	}

	/**
	 * Returns -1 when there is no pack manager, it has not loaded, or it has no coin rate for the
	 * country.
	 */
	@Override
	public int getExchangeRate(String countryCode)
	{
		int result = -1;

		IapPackManager manager = iapPackManager;
		if (manager != null && manager.isLoaded())
		{
			Integer rate = manager.getRate(countryCode, "coins");
			if (rate != null)
			{
				result = rate;
			}
		}

		return result;
	}

	public void startClip()
	{
	}

	public void gotO7Reward(String tokens)
	{
	}

	@Override
	public void onBackPressed()
	{
		// The topmost taker goes first: ad overlays, then the shown soft view, then the views
		// with a handler, which keep the press while they are up.
		for (BackPressListener listener : new ArrayList<BackPressListener>(backPressListeners))
		{
			if (listener.handleBackPress())
			{
				return;
			}
		}
		if (currentSoftView != null && currentSoftView.handleBackPress())
		{
			return;
		}
		List<ViewHandler> handlers = copyViewHandlers();
		// While any view handlers are registered the press is consumed, whether or not one of them
		// took it.
		if (!handlers.isEmpty())
		{
			boolean taken = false;
			for (ViewHandler v : handlers)
			{
				taken |= v.onBackPressed();
			}
			if (!taken)
			{
				anyHandlerCanClose();
			}
			return;
		}

		// In this mode the app goes to the home screen instead of finishing.
		if (O7Postitial.beAndroidCompliant)
		{
			Intent intent = new Intent(Intent.ACTION_MAIN);
			intent.addCategory(Intent.CATEGORY_HOME);
			startActivity(intent);
		}
		else
		{
			super.onBackPressed();
		}
	}

	public final Map<String, List<String>> getRequestHeaders()
	{
		return requestHeaders;
	}

	public void talkAnimationOnExit(boolean toBeAnimated)
	{
	}

	public void setupHeightOverrides()
	{
	}

	public void hasPromoLaunchedAnything(boolean launched)
	{
	}

	/**
	 * Filled from the stored "jsonResponse" data; missing fields keep these defaults, so no
	 * interval means postitials stay off.
	 */
	private static class GridPostitial implements NonObfuscatable
	{
		public long postitialIntervalSeconds = -1;
		public boolean dontShowFullPageAdsOnSlowConnection = true;
	}

	@Override
	public boolean ignoreInterstitialLoadInterval()
	{
		return false;
	}

	/**
	 * Debug mode always allows postitials. Otherwise it needs the JSON, an interval of zero or
	 * more, a fast connection unless that check is switched off, no interstitial or premium since
	 * the last reset, and the interval elapsed since the stored time, which defaults to 0. With an
	 * interval of 300 the wait is 300000 ms, so one shown 120 s ago blocks it.
	 */
	@Override
	public boolean canShowPostitial()
	{
		if (isInDebugMode())
		{
			return true;
		}

		GridPostitial gridPostitial = null;
		try
		{
			gridPostitial = Util.readJson(this, "jsonResponse", GridPostitial.class);
		}
		catch (IOException e)
		{
		}

		if (gridPostitial == null)
		{
			return false;
		}
		else if (gridPostitial.postitialIntervalSeconds < 0)
		{
			return false;
		} 
		else if (gridPostitial.dontShowFullPageAdsOnSlowConnection && !Connectivity.isFastConnection(this))
		{
			return false;
		} 
		else if (interstitialShownCount != 0 || premiumShownCount != 0)
		{
			return false;
		}

		SharedPreferences appPrefs = getSharedPreferences("com.ixtenix.postitials", MODE_PRIVATE);

		long lastPostitialShownTs = appPrefs.getLong("lastPostitialShown", 0);
		long nowTs = System.currentTimeMillis();

		long intervalMs = gridPostitial.postitialIntervalSeconds * 1000l;
		if (nowTs - lastPostitialShownTs < intervalMs)
		{
			return false;
		}

		return true;
	}

	@Override
	public void postitialShown()
	{
		// commit writes synchronously, so the next canShowPostitial sees the new time; clearing
		// the retrieved count lets interstitials show again.
		SharedPreferences appPrefs = getSharedPreferences("com.ixtenix.postitials", MODE_PRIVATE);
		SharedPreferences.Editor editor = appPrefs.edit();
		editor.putLong("lastPostitialShown", System.currentTimeMillis());
		editor.commit();

		postitialRetrievedCount = 0;
	}

	@Override
	public void postitialRetrieved()
	{
		// Each retrieval blocks interstitials until postitialShown clears the count.
		postitialRetrievedCount++;

		if (isInDebugMode())
		{
			runOnUiThread(new Runnable()
			{
				@Override
				public void run()
				{
					if (isInDebugMode())
					{
						Toast.makeText(getApplicationContext(), "Loaded Postitials", Toast.LENGTH_LONG).show();
					}
				}
			});
		}
	}

	public void cantRecord()
	{
		runOnUiThread(new Runnable()
		{
			@Override
			public void run()
			{
				Toast.makeText(getApplicationContext(), getResources().getString(R.string.cantRecord),
						Toast.LENGTH_SHORT).show();
			}
		});
	}

	public void setDialogManager(CommonDialogManager dialogManager)
	{
		this.dialogManager = dialogManager;
	}

	@Override
	public void ageGateStateAction(int ageGateState)
	{
		AdManager.setAgeGateState(this, ageGateState);
	}

	@Override
	public void onDestroy()
	{
		// Bus listeners get event -6 before the activity tears down.
		eventBus.fireEvent(-6);
		super.onDestroy();

		if (uiLifecycleHelper != null) {
			uiLifecycleHelper.onDestroy();
		}

		if (interstitial != null)
		{
			interstitial.onDestroy(this);
		}

		if (reportingApi != null)
		{
			reportingApi.quit();
		}
	}

	public void toggleBubble(boolean show)
	{
	}

	public void openAchievements() {
	}

	@Override
	public void onResume()
	{
		super.onResume();

		if (interstitial != null)
		{
			interstitial.onResume(this);
		}

		if (newsManager != null)
		{
			newsManager.onResume();
		}

		sessionManager.onResume();

		Offers.onResume();

		clipManager.onResume();

		Session activeSession = Session.getActiveSession();
		// An already opened or closed Facebook session is reported again through call on every
		// resume.
		if (activeSession != null && (activeSession.isOpened() || activeSession.isClosed())) {
			call(activeSession, activeSession.getState(), null);
		}

		if (uiLifecycleHelper != null) {
			uiLifecycleHelper.onResume();
		}

		O7Postitial.onResume(this);

		eventTracker.startSession();

		NotificationManager notificationManager = (NotificationManager) getSystemService(NOTIFICATION_SERVICE);
		notificationManager.cancel(1232);

		// The paused flags are cleared before start() and the view handlers run. The engine starts
		// only if no soft view holds the game, and the ad resume is queued after adDelayMs, so it
		// follows any ad runnables posted before it.
		started = true;
		isPaused = sPaused = false;
		checkO7Rewards();
		for (ViewHandler v : copyViewHandlers())
		{
			v.onResume();
		}
		if (!appSoftPaused)
		{
			start();
		}
		MainProxy$16 adResume = new MainProxy$16();
		adResume.proxy = this;
		mainHandler.postDelayed(adResume, adDelayMs);
		eventBus.fireEvent(-1);
	}

	private List<ViewHandler> copyViewHandlers()
	{
		synchronized (viewHandlers)
		{
			return new LinkedList<ViewHandler>(viewHandlers);
		}
	}

	public void afterSoundProcessingInit(SoundProcessing soundProcessing)
	{
	}

	@Override
	public void onPause()
	{
		super.onPause();

		// Exit is logged only when the news manager reports an impression; the duration is in
		// milliseconds since newsShownTime.
		if (newsManager != null && newsManager.checkImpression(false, true, true))
		{
			if (newsShownTime != 0)
			{
				long shownDuration = System.currentTimeMillis() - newsShownTime;
				reportingApi.logEvent("exit", "duration", "" + shownDuration);
			}
			else
			{
				reportingApi.logEvent("exit");
			}
		}

		if (uiLifecycleHelper != null) {
			uiLifecycleHelper.onPause();
		}

		if (interstitial != null)
		{
			interstitial.onPause(this);
		}

		if (newsManager != null)
		{
			newsManager.onPause();
		}

		eventTracker.endSession();

		sessionManager.onPause();

		clipManager.onPause();

		O7Postitial.onPause(this);

		// The paused flags are set before stop(), so a soft view cannot open while stopping;
		// disableAds queues after any pending ad runnables.
		isPaused = sPaused = true;
		for (ViewHandler v : copyViewHandlers())
		{
			v.onPause();
		}
		eventBus.fireEvent(-2);
		eventBus.fireEvent(-7);
		stop();
		disableAds();
	}

	/**
	 * An intercept returning true takes the launch and the activity is never started; the set's
	 * order decides which intercept is asked first.
	 */
	@Override
	public void startActivityForResult(Intent intent, int requestCode)
	{
		for (AdManager.StartActivityIntercept intercept : startActivityIntercepts)
		{
			if (intercept.startActivityForResult(intent, requestCode))
			{
				return;
			}
		}
		super.startActivityForResult(intent, requestCode);
	}

	/**
	 * Any exception during dispatch is swallowed and the event counts as consumed.
	 */
	@Override
	public boolean dispatchTouchEvent(MotionEvent event)
	{
		boolean ret;
		try
		{
			ret = super.dispatchTouchEvent(event);
		}
		catch (IllegalArgumentException e)
		{
			ret = true;
		}
		catch (Exception e)
		{
			ret = true;
		}
		return ret;
	}

	@Override
	public boolean isFloater(Set<String> keywords)
	{
		return false;
	}

	@Override
	public boolean isInDebugMode()
	{
		return TalkingFriendsApplication.isInDebugMode();
	}

	@Override
	public String getAppName()
	{
		return TalkingFriendsApplication.getAppName();
	}

	@Override
	public void logEvent(String eventName, Object... eventData)
	{
		Analytics.logEvent(eventName, eventData);
	}

	@Override
	public int getPremiumID()
	{
		return R.id.premium;
	}

	@Override
	public int getFloaterID()
	{
		return R.id.floater;
	}

	@Override
	public void floaterShown()
	{
		hideAds();
	}

	@Override
	public void floaterHidden()
	{
		showAds();
	}

	@Override
	public boolean positionInKeywords(String position, Set<String> keywords)
	{
		return keywords.contains(position);
	}

	@Override
	protected void onSaveInstanceState(Bundle outState)
	{
		super.onSaveInstanceState(outState);

		if (uiLifecycleHelper != null) {
			uiLifecycleHelper.onSaveInstanceState(outState);
		}
	}

	public synchronized void registerO7RewardCallback(Runnable callback)
	{
		o7RewardCallback = callback;
	}

	@Override
	public String getSharedPreferencesName()
	{
		return "prefs";
	}

	@Override
	public String getUserAgent()
	{
		return TalkingFriendsApplication.getUserAgent();
	}

	@Override
	public boolean useOffers()
	{
		TalkingFriendsApplication.getSettings();
		return BaseSettings.isOffersEnabled();
	}

	@Override
	public SharedPreferences getPreferences()
	{
		return getAppPrefs();
	}

	private Set<AdManager.OnWindowFocusChangedListener> windowFocusListeners = new HashSet<AdManager.OnWindowFocusChangedListener>();

	private Set<AdManager.StartActivityIntercept> startActivityIntercepts = new HashSet<AdManager.StartActivityIntercept>();

	private Set<AdManager.FindContentIntercept> findContentIntercepts = new HashSet<AdManager.FindContentIntercept>();

	@Override
	public synchronized void addOnWindowFocusChangedListener(AdManager.OnWindowFocusChangedListener listener)
	{
		windowFocusListeners.add(listener);
	}

	@Override
	public synchronized void removeOnWindowFocusChangedListener(AdManager.OnWindowFocusChangedListener listener)
	{
		windowFocusListeners.remove(listener);
	}

	/**
	 * Synchronized with add and remove, so other threads cannot change the set during this pass.
	 */
	@Override
	public synchronized void onWindowFocusChanged(boolean hasFocus)
	{
		super.onWindowFocusChanged(hasFocus);

		for (AdManager.OnWindowFocusChangedListener listener : windowFocusListeners)
		{
			listener.onWindowFocusChanged(hasFocus);
		}
	}

	@Override
	public synchronized void addStartActivityIntercept(AdManager.StartActivityIntercept intercept)
	{
		startActivityIntercepts.add(intercept);
	}

	@Override
	public synchronized void removeStartActivityIntercept(AdManager.StartActivityIntercept intercept)
	{
		startActivityIntercepts.remove(intercept);
	}

	@Override
	public synchronized void addFindContentIntercept(AdManager.FindContentIntercept intercept) 
	{
		findContentIntercepts.add(intercept);
	}
	
	@Override
	public synchronized void removeFindContentIntercept(AdManager.FindContentIntercept intercept)
	{
		findContentIntercepts.remove(intercept);
	}

	/**
	 * Lookups of the content view go to the intercepts first, in set order, and the first non-null
	 * answer wins; removeOtherViews and the onPostCreate relayout both use this path.
	 */
	@Override
	public View findViewById(int id) 
	{
		View resultView = null;
		if (id == android.R.id.content)
		{
			for (AdManager.FindContentIntercept intercept : findContentIntercepts)
			{
				ViewGroup originalContentView = (ViewGroup) super.findViewById(id);
				View newContentView = intercept.findContentView(originalContentView);
				if (newContentView != null)
				{
					resultView = newContentView;
					break;
				}
			}
			if (resultView == null)
			{
				resultView = super.findViewById(id);
			}
		} 
		else
		{
			resultView = super.findViewById(id);
		}
		return resultView;
	}

	@Override
	public boolean wardrobeItemExists(String json) {
		return false;
	}

	public final SoftNewsManager getNewsManager()
	{
		return newsManager;
	}

	public final RecorderMenuView getRecorderMenuView()
	{
		return recorderMenuView;
	}

	public final ChildModeOffView getChildModeOffView()
	{
		return childModeOffView;
	}

	/**
	 * A null list does nothing. Each id within the name table stores the current time in seconds
	 * under "toy" plus its name, and ids past the table are skipped. Superstar mode is on exactly
	 * when the list is not empty.
	 */
	public void notifySSPresent(List<Integer> toyIdList)
	{
		if (toyIdList != null)
		{
			SharedPreferences prefs = getSharedPreferences("prefs", MODE_PRIVATE);

			SharedPreferences.Editor prefsEdit = prefs.edit();
			for (int toyId : toyIdList)
			{
				if (toyId < FunNetworks.TOY_NAMES.length)
				{
					String key = "toy" + FunNetworks.TOY_NAMES[toyId];
					prefsEdit.putLong(key, System.currentTimeMillis() / 1000);

				}
			}
			prefsEdit.commit();

			TalkingFriendsApplication.setSuperStarMode(!toyIdList.isEmpty());
		}
	}

	public void ssProgress(float amount)
	{
	}

	public final AddOnManager getAddOnManager()
	{
		return addOnManager;
	}

	public final PurchaseManager getPurchaseManager()
	{
		return purchaseManager;
	}

	public final EventTracker getEventTracker()
	{
		return eventTracker;
	}
	
	@Override
	public void call(Session session, SessionState state, Exception exception)
	{
		// Forwards each Facebook session state to bus listeners as event -700.
		eventBus.fireEvent(-700, state);
	}
	
}
