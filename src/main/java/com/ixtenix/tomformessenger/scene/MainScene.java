/*
 * Runs the app's main scene: its touch zones, buttons, hint arrows and a timed update popup. On
 * first entry the scene calls init, which builds a TouchZoneManager and binds the buttons.
 * onStartAction defers the visible setup to the engine's next draw, and that setup starts the
 * message queue that onExit stops. afterPreferencesChange derives every button's enabled state and
 * visibility from the current character and background, and the change callbacks reuse it. The
 * update popup is shown only while the scene is entered and the network is up; otherwise
 * pendingUpdatePopup stores the request until the next onEnter.
 */
package com.ixtenix.tomformessenger.scene;

import android.content.Intent;
import android.content.pm.PackageManager;
import android.net.Uri;
import android.view.MotionEvent;
import android.view.View;
import android.view.ViewGroup;
import android.view.ViewStub;
import android.view.animation.AnimationUtils;
import android.widget.ImageView;
import android.widget.LinearLayout;

import com.ixtenix.engine.Engine;
import com.ixtenix.engine.touchzone.TouchZone;
import com.ixtenix.engine.touchzone.TouchZoneManager;
import com.ixtenix.funnetworks.FunNetworks;
import com.ixtenix.funnetworks.grid.GridManager;
import com.ixtenix.funnetworks.ui.event.ButtonOnActionTouchListener;
import com.ixtenix.talkingfriends.MainProxy;
import com.ixtenix.talkingfriends.scenes.Scene;
import com.ixtenix.tomformessenger.Main;
import com.ixtenix.tomformessenger.TouchZones;
import com.ixtenix.tomformessenger.gamelogic.background.BackgroundInfo;
import com.ixtenix.tomformessenger.gamelogic.background.UserBackgroundInfo;
import com.ixtenix.tomformessenger.gamelogic.character.AddOnCharacterInfo;
import com.ixtenix.tomformessenger.gamelogic.character.CharacterInfo;
import com.ixtenix.tomformessenger.gamelogic.character.UserCharacterInfo;
import com.ixtenix.tomformessengerfree.R;
import com.ixtenix.util.Util;

import org.springframework.util.Assert;

public class MainScene extends Scene {

	/**
	 * Created in init, so it is null until the first onEnter or an explicit init call.
	 */
	private TouchZoneManager touchZoneManager;

	/**
	 * Makes init run only once; a second call fails the Assert.state check with
	 * IllegalStateException.
	 */
	private boolean initialized = false;

	private ImageView recordingArrow;
	private ImageView backgroundArrow;
	private View gridButtonLayout;
	/**
	 * Inflated from its ViewStub the first time the popup is shown, and null until then.
	 */
	View updateAppView;
	
	private long lastUpdateCheck = -1L;
	
	/**
	 * Set when an update URL exists but the scene is not entered or the network is down; onEnter
	 * then retries the popup.
	 */
	private boolean pendingUpdatePopup = false;
	
	final Main main;

	/**
	 * Each hide task is created once and reused, so removeCallbacks can cancel a pending hide
	 * before a new one is posted.
	 */
	private Runnable recordingHideTask;
	private Runnable backgroundHideTask;
	Runnable updateAppHideTask;
	private final ViewGroup sceneView;
	private ImageView backgroundButton; 
	private ImageView recorderButton;
	private ViewGroup backgroundTray;
	private ImageView cameraButton;
	private ImageView galleryButton;
	
	private long lastSeenTime = -1L;
	
	private View buttonInfo;

	/**
	 * The scene view is found here, so Main's layout must already be set when the scene is
	 * constructed.
	 */
	public MainScene(Main main) {
		this.main = main;
		sceneView = (ViewGroup) main.findViewById(R.id.mainScene);
	}

	/**
	 * Registers one large touch zone as both a click zone and a slide zone, then binds each button
	 * view to a button zone. init must not be called twice.
	 */
	public void init() {
		Assert.state(!initialized, "Already initialized");
    	
    	touchZoneManager = new TouchZoneManager(Main.getStateManager(), sceneView);
    	TouchZone tz = new TouchZone(main);
    	touchZoneManager.addTouchZone(tz, TouchZones.largeZone);
    	touchZoneManager.addClickZone(tz, 1);
    	touchZoneManager.addHorizontalAndVerticalSlideZone(tz, 1);

    	gridButtonLayout = main.findViewById(com.ixtenix.talkingfriends.R.id.gridButtonLayout);
    	buttonInfo = main.findViewById(com.ixtenix.talkingfriends.R.id.buttonInfo);

    	
    	backgroundButton = (ImageView)main.findViewById(R.id.backgroundButton);
    	
    	recordingArrow = (ImageView) main.findViewById(R.id.recordingArrow);
    	recorderButton = (ImageView) main.findViewById(com.ixtenix.talkingfriends.R.id.recorderButton);
    	cameraButton = (ImageView) main.findViewById(R.id.cameraButton);
    	galleryButton = (ImageView) main.findViewById(R.id.galleryButton);
    	backgroundTray = (ViewGroup)main.findViewById(R.id.backgroundTray);
    	backgroundArrow = (ImageView)main.findViewById(R.id.backgroundArrow);
    	
    	// Pressing the info button hands a fixed app link to FunNetworks.
    	touchZoneManager.addButtonZone(buttonInfo.getId(), new ButtonOnActionTouchListener() {
    		@Override
    		public void onPress(View view, MotionEvent event) {
				super.onPress(view, event);
    			FunNetworks.openTalkingAppLink("o7talkingapp://info/howtoplay");
    		}
		});
        
    	touchZoneManager.addButtonZone(gridButtonLayout.getId(), new ButtonOnActionTouchListener() {
    		@Override
    		public void onPress(View view, MotionEvent event) {
				super.onPress(view, event);

				// The grid view opens only online, with grid data and the grid not disabled;
				// otherwise the no-internet dialog, which shows only offline.
				if (GridManager.getGridData(main) != null && !com.ixtenix.funnetworks.util.Util.isGridDisabled(main)
						&& Util.isNetworkAvailable(main)) {
					main.showSoftView(-3);
				} else {
					main.openDialog(-8);

				}
    		}
		});
		
		// These button zones take integer codes instead of a listener, and the touch zone manager
		// handles their presses.
		touchZoneManager.addButtonZone(R.id.characterButton, -4, 2);

		touchZoneManager.addButtonZone(backgroundButton.getId(),
				-4, 3);
		
		touchZoneManager.addButtonZone(recorderButton.getId(),
				-4, 5);
		
		// The camera button is registered only on devices that report a camera; on other devices
		// it is hidden so it cannot be tapped.
		if (main.getPackageManager().hasSystemFeature(
				PackageManager.FEATURE_CAMERA)) {
			touchZoneManager.addButtonZone(cameraButton.getId(),
					-4, 6);
		} else {
			cameraButton.setVisibility(View.GONE);
		}
		
		touchZoneManager.addButtonZone(galleryButton.getId(),
				-4, 7);

    	initialized = true;
    }

	/**
	 * Initialization is lazy, and a popup request deferred while the scene was not entered or was
	 * offline is retried here.
	 */
	@Override
	public void onEnter() {
		super.onEnter();
		if (!initialized) {
			init();
		}
		if(pendingUpdatePopup) {
			checkAndShowUpdateAppPopUp();
		}
	}
	
	/**
	 * Does nothing unless the grid manager reports an update URL; in that case pendingUpdatePopup
	 * is left unchanged. If the scene is entered and online, the popup fades in and is hidden
	 * again after 10 seconds; otherwise it is marked as pending.
	 */
	public void checkAndShowUpdateAppPopUp() {
		if (main.gridManager.getUpdateUrl(false) != null) {
			if (entered && Util.isNetworkAvailable(main)) {
				// The view is cached because a ViewStub removes itself from the hierarchy once
				// inflated, so looking up the stub again would find nothing.
				if (updateAppView == null) {
					updateAppView = ((ViewStub) main
							.findViewById(R.id.updateAppViewStub)).inflate();
					updateAppView.setOnClickListener(new View.OnClickListener() {

						@Override
						public void onClick(View v) {
							// A tap opens the update URL in an ACTION_VIEW intent and finishes the
							// activity.
							Intent i = new Intent(Intent.ACTION_VIEW);
							i.setData(Uri.parse(main.gridManager
									.getUpdateUrl(true)));
							main.startActivity(i);
							main.finish();
						}
					});

				}

				updateAppView.setAnimation(AnimationUtils.loadAnimation(main, com.ixtenix.ads.R.anim.fade_in));

				updateAppView.setVisibility(View.VISIBLE);

				// Hides the update popup again after a delay
				updateAppHideTask = new Runnable() {
					@Override
					public void run() {
						if (updateAppView != null
								&& updateAppView.getVisibility() == View.VISIBLE) {
							// The fade-out is applied only when the view is actually on screen;
							// visibility is set to GONE in either case.
							if (updateAppView.isShown()) {
								updateAppView.setAnimation(AnimationUtils
										.loadAnimation(main,
												com.ixtenix.ads.R.anim.fade_out));

							}
							updateAppView.setVisibility(View.GONE);
							if (updateAppHideTask != null) {
								updateAppView.removeCallbacks(updateAppHideTask);
								updateAppHideTask = null;
							}
						}
					}
				};

				// 10 * 1000 ms gives a display time of 10 seconds.
				updateAppView.postDelayed(updateAppHideTask, 10 * 1000);
				pendingUpdatePopup = false;
			} else {
				pendingUpdatePopup = true;
			}
		}
	}
	
	/**
	 * Hides the scene, stops the arrow animations, cancels pending hide tasks so they cannot run
	 * after exit, and stops the message queue that onStartAction started.
	 */
	@Override
	public void onExit() {
		super.onExit();
		sceneView.setVisibility(View.GONE);
		recordingArrow.clearAnimation();
		recordingArrow.setVisibility(View.GONE);
		recordingArrow.removeCallbacks(recordingHideTask);
		backgroundArrow.clearAnimation();
		backgroundArrow.setVisibility(View.GONE);
		backgroundArrow.removeCallbacks(backgroundHideTask);
		MainProxy.messageQueue.stop();
	}

	/**
	 * The work runs on the engine's next draw and only if the scene is still entered and
	 * openDialog(-1) returns null. If news can be shown, the news view opens instead and the scene
	 * setup is skipped.
	 */
	public void onStartAction() {
    	Runnable r = new Runnable() {
			public void run() {
				if (entered && main.openDialog(-1) == null) {
					if (main.getNewsManager().canShowNews(true)) {
						main.showSoftView(-2);
					} else {
						checkAndShowUpdateAppPopUp();
						touchZoneManager.setDebugBackgroundToAllButtons();
						touchZoneManager.setDebugBackgroundToAllTouchZones();
						sceneView.setVisibility(View.VISIBLE);

						// Button states are recomputed after the scene becomes visible, so they
						// match the current character and background.
						afterPreferencesChange();

						MainProxy.messageQueue.start(main);
					}
				}
			}
    	};
		Engine.getInstance().setOnNextDrawRunner(r);
	}

	/**
	 * A resume goes through the same deferred path as a start.
	 */
	public void onResumeAction() {
		onStartAction();
	}

	/**
	 * Only works while entered. Example: the character is ready and not a user character, the
	 * background is a user background, and there are no user images. Then the background button is
	 * enabled and the tray is visible, and the recorder is disabled because false || (true &&
	 * true) is true.
	 */
	public void afterPreferencesChange() {
    	if (entered) {
    		CharacterInfo ch = main.characterManager.getCurrentCharacter();
    		BackgroundInfo bg = main.backgroundManager.currentBackground;
    		
    		boolean characterReady = ch.isReady();
    		boolean userCharacter = ch instanceof UserCharacterInfo;
    		boolean userBackground = bg instanceof UserBackgroundInfo;
    		boolean buttonGridVisible = main.gridManager.getGridSettings().isButtonVisible();
    		boolean backgroundButtonEnabled = characterReady && !userCharacter;
    		boolean backgroundTrayVisible = userBackground && characterReady && !userCharacter;
    		// && binds tighter than ||, so the recorder is disabled when the character is not
    		// ready, or when the tray is visible and there are no user images.
    		boolean recorderButtonDisabled = !characterReady || backgroundTrayVisible && !UserBackgroundInfo.hasUserImages();
    		
    		gridButtonLayout.setVisibility(buttonGridVisible? View.VISIBLE: View.GONE);
    		buttonInfo.setVisibility(View.VISIBLE);
    		LinearLayout.LayoutParams lp = (LinearLayout.LayoutParams) buttonInfo.getLayoutParams();
    		// Without the grid button, the info button gets a 10 dp right margin; with it, the
    		// margin is 0.
    		lp.rightMargin = buttonGridVisible ? 0 : com.ixtenix.funnetworks.util.Util.dpToPx(main, 10);
    		buttonInfo.setLayoutParams(lp);
    		
    		backgroundButton.setEnabled(backgroundButtonEnabled);
    		backgroundButton.setImageResource(backgroundButtonEnabled? R.drawable.background_button: R.drawable.background_button_disabled);
    		recorderButton.setEnabled(!recorderButtonDisabled);
    		recorderButton.setImageResource(recorderButtonDisabled? R.drawable.record_disabled: R.drawable.record);
    		
    		backgroundTray.setVisibility(backgroundTrayVisible? View.VISIBLE: View.GONE);
    		
    		// The recording arrow is removed whenever the recorder may be unusable, and the
    		// background arrow whenever the tray is hidden.
    		if (backgroundTrayVisible || !characterReady) {
    			recordingArrow.clearAnimation();
    			recordingArrow.setVisibility(View.GONE);
    			recordingArrow.removeCallbacks(recordingHideTask);
    		}
    		
    		if (!backgroundTrayVisible || !characterReady) {
    			backgroundArrow.clearAnimation();
    			backgroundArrow.setVisibility(View.GONE);
    			backgroundArrow.removeCallbacks(backgroundHideTask);
    		}
	    	// A character that is not ready is cast to AddOnCharacterInfo for the buy preview
	    	// controls, so any non-ready character must be an add-on character.
	    	if (characterReady) {
	    		main.characterBuyPreviewController.hideControls();
	    	} else {
				main.characterBuyPreviewController
						.showControls((AddOnCharacterInfo) ch);
	    	}
    	}
	}

	public void onCharacterChange() {
		afterPreferencesChange();
	}

    public void onBackgroundChange() {
    	afterPreferencesChange();
    }
    
    /**
     * Requires the background tray to be visible. Cancelling the earlier hide before posting a new
     * one means repeated calls keep the arrow up for 2000 ms after the latest call.
     */
    public void showBackgroundHint() {
    	Assert.state(backgroundTray.getVisibility() == View.VISIBLE, "Background tray is not visible");
    	backgroundArrow.setAnimation(AnimationUtils.loadAnimation(main, com.ixtenix.tomformessengerfree.R.anim.button_bounce));
    	backgroundArrow.setVisibility(View.VISIBLE);
    	backgroundArrow.removeCallbacks(backgroundHideTask);
    	if (backgroundHideTask == null) {
    		backgroundHideTask = new Runnable() {
    			@Override
    			public void run() {
    				backgroundArrow.clearAnimation();
    				backgroundArrow.setVisibility(View.GONE);
    			}
    		};
    	}
    	backgroundArrow.postDelayed(backgroundHideTask, 2000);
    }
    
    /**
     * Does nothing while the recorder button is disabled. Otherwise it restarts the 2000 ms
     * auto-hide in the same way as showBackgroundHint.
     */
    public void showRecordingHint() {
    	if (recorderButton.isEnabled()) {
    		recordingArrow.setAnimation(AnimationUtils.loadAnimation(main, com.ixtenix.tomformessengerfree.R.anim.button_bounce));
    		recordingArrow.setVisibility(View.VISIBLE);
    		recordingArrow.removeCallbacks(recordingHideTask);
    		if (recordingHideTask == null) {
    			recordingHideTask = new Runnable() {
    				@Override
    				public void run() {
    					recordingArrow.clearAnimation();
    					recordingArrow.setVisibility(View.GONE);
    				}
    			};
    		}
    		recordingArrow.postDelayed(recordingHideTask, 2000);
    	}
    }
}
