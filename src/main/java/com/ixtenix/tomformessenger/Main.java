/*
 * Builds the app's add-on, character, background, grid and billing managers and its states in a
 * fixed order in onCreate, and makes the main state current. It leaves the first start of the
 * StateManager to onResume. During a recording, the recorder callbacks add three clips in turn:
 * intro frames when recording starts, talk frames that the sound processor produces from the
 * voice, and end frames after the superclass has handled the stop. showScreen saves whatever video
 * GalleryPublisher has prepared to the gallery and reports the result in a toast.
 */
package com.ixtenix.tomformessenger;

import android.os.Bundle;
import android.view.ViewGroup;
import android.widget.Toast;

import com.ixtenix.engine.Engine;
import com.ixtenix.engine.Recorder;
import com.ixtenix.funnetworks.grid.GridManager;
import com.ixtenix.funnetworks.push.PushNotifications;
import com.ixtenix.funnetworks.ui.EulaDialog;
import com.ixtenix.funnetworks.ui.SoftViewHelper;
import com.ixtenix.gamelogic.State;
import com.ixtenix.gamelogic.StateManager;
import com.ixtenix.talkingfriends.CommonDialogManager;
import com.ixtenix.talkingfriends.MainProxy;
import com.ixtenix.talkingfriends.addon.StoreInventory;
import com.ixtenix.talkingfriends.billing.googleplay.GooglePlayPurchaseManager;
import com.ixtenix.talkingfriends.gui.view.videosharinggallery.VideoSharingGallery;
import com.ixtenix.talkingfriends.net.AddOnDownloader;
import com.ixtenix.talkingfriends.vca.VcaManager;
import com.ixtenix.tomformessenger.animation.CharacterEndAnimation;
import com.ixtenix.tomformessenger.animation.CharacterIntroAnimation;
import com.ixtenix.tomformessenger.animation.CharacterTalkAnimation;
import com.ixtenix.tomformessenger.gamelogic.CharacterBuyPreviewController;
import com.ixtenix.tomformessenger.gamelogic.MainState;
import com.ixtenix.tomformessenger.gamelogic.RecordingState;
import com.ixtenix.tomformessenger.gamelogic.background.BackgroundManager;
import com.ixtenix.tomformessenger.gamelogic.character.CharacterManager;
import com.ixtenix.tomformessenger.scene.MainScene;
import com.ixtenix.tomformessenger.sharing.gui.SharingViewHelper;
import com.ixtenix.tomformessengerfree.R;
import com.ixtenix.video.publish.GalleryPublisher;

/**
 * The launcher activity: creates the game's managers, states and scenes, and starts the game when
 * MainProxy has started the engine.
 */
public class Main extends MainProxy {

	/**
	 * Built and wired in onCreate; null before it.
	 */
	public CharacterManager characterManager;
	public BackgroundManager backgroundManager;
	public GridManager gridManager;
	public CharacterBuyPreviewController characterBuyPreviewController;
	public MainState mainState;
	public RecordingState recordingState;
	/**
	 * Set to the same MainState object as mainState.
	 */
	public MainState characterReadinessListener;

	/**
	 * Frames the intro clip puts at the start of the recording; the talk frames follow them.
	 */
	public int introFrameCount;

	/**
	 * Created on the first request for soft view 1, then reused for every later request.
	 */
	private SharingViewHelper sharingViewHelper;
	/**
	 * Lets onResume tell the first start from a resume, so start is passed -1 once and -2 every
	 * time after.
	 */
	private boolean gameStarted;

	@Override
	public void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		setContentView(R.layout.main);
		EulaDialog.showEulaMain(this);
		setSoftViewPlaceholder((ViewGroup) findViewById(R.id.softViewPlaceholder));
		setDialogManager(new CommonDialogManager(this));
		dialogManager.setPushNotifications(new PushNotifications(this));
		PushNotifications.reRegister(this, false);
		Engine.getInstance().setHideSplashOnNextDraw(true);

		// The store's preview images come in the animation's height.
		setupImgDim();
		// The same StoreInventory goes to the VCA manager, the add-on manager and its downloader,
		// so all three see one store.
		StoreInventory storeInventory = new StoreInventory(this);
		storeInventory.setup();
		vcaManager = new VcaManager(this);
		vcaManager.setEventBus(eventBus);
		vcaManager.setStoreInventory(storeInventory);
		// Each manager gets its collaborators through setters before afterPropertiesSet, and only
		// then its setup call.
		vcaManager.afterPropertiesSet();
		vcaManager.setup();
		vcaManager.sendStateToBackend();
		purchaseManager = new GooglePlayPurchaseManager(this, eventBus, null);
		CharacterBasedAddOnManager characterBasedAddOnManager = new CharacterBasedAddOnManager(this);
		addOnManager = characterBasedAddOnManager;
		characterBasedAddOnManager.setEventBus(eventBus);
		characterBasedAddOnManager.setPurchaseManager(purchaseManager);
		characterBasedAddOnManager.setVcaManager(vcaManager);
		characterBasedAddOnManager.setStoreInventory(storeInventory);
		characterBasedAddOnManager.setAddOnDownloader(new AddOnDownloader(this, storeInventory));
		// The character manager is built with the add-on manager, then handed back to it, so each
		// refers to the other before either runs afterPropertiesSet.
		characterManager = new CharacterManager(this, addOnManager, purchaseManager);
		characterBasedAddOnManager.setCharacterManager(characterManager);
		characterBasedAddOnManager.afterPropertiesSet();
		characterManager.afterPropertiesSet();
		// Add-ons are set up before characters.
		characterBasedAddOnManager.setupAddOns();
		characterManager.setupCharacters();
		purchaseManager.checkBillingSupported(null);
		backgroundManager = new BackgroundManager(this);

		recorderLayoutId = R.id.container;
		videoGalleryLayoutId = R.id.topSoftViewPlaceholder;
		childModeOffLayoutId = R.id.childModeDialogLayout;
		// The three layout ids are assigned before initParentViews runs.
		initParentViews(false);
		// the last grid's shop and website pages, for a link that opens them before the grid is ready
		infoWebHelper.onGridUpdate();

		// Final so the grid callback can refresh the scene when the grid arrives.
		final MainScene mainScene = new MainScene(this);
		gridManager = new GridManager(this, R.id.gridButton, new GridManager.OnGridReadyCallback() {
			@Override
			public void onGridReady() {
				// When the grid is ready, this refreshes the scene from preferences, reloads the
				// shared-video list and the info pages, and preloads the news.
				mainScene.afterPreferencesChange();
				VideoSharingGallery.getInstance().loadVideoList(Main.this);
				infoWebHelper.onGridUpdate();
				newsManager.preloadNewsAsync();
			}
		});
		characterBuyPreviewController = new CharacterBuyPreviewController(this);
		mainState = new MainState(this, mainScene, backgroundManager, characterManager);
		recordingState = new RecordingState(this, backgroundManager, characterManager);
		characterReadinessListener = mainState;
		new AdditionalBackgroundLoader(this, backgroundManager).loadAndSaveAdditionalBackgrounds();
		// Made current here but not started; onResume starts it.
		StateManager.getInstance().setCurrentState(mainState);
		onCreateExit();
	}

	/**
	 * MainProxy has started the engine; the game starts once and resumes after every later pause,
	 * unless a soft view is still open.
	 */
	@Override
	public void onResume() {
		super.onResume();
		// While a soft view keeps the app paused, the state is not started and gameStarted stays
		// as it was, so the first real start still passes -1.
		if (!appSoftPaused) {
			StateManager.getInstance().start(gameStarted ? -2 : -1);
			gameStarted = true;
		}
		// Runs on every resume, whether or not the game was started.
		gridManager.checkGrid(false);
	}

	@Override
	public SoftViewHelper getSoftViewHelper(int id) {
		// Only id 1 is handled here; every other id goes to MainProxy.
		if (id != 1) {
			return super.getSoftViewHelper(id);
		}
		if (sharingViewHelper == null) {
			sharingViewHelper = new SharingViewHelper(this, softViewContainer);
		}
		return sharingViewHelper;
	}

	@Override
	public State getGameState() {
		return mainState;
	}

	/**
	 * The recording opens with the intro clip; the talk frames follow as the voice is processed.
	 */
	@Override
	public void onRecStart(Recorder recorder) {
		// The intro clip is written into the recorder first, so the recorder's endFrame marks
		// where it ends.
		new CharacterIntroAnimation(backgroundManager.currentBackground, characterManager.getCurrentCharacter())
				.recorderHasStarted(recorder);
		introFrameCount = recorder.endFrame;
		// From here on, the sound processor calls this animation as it updates frames, so the talk
		// frames follow the intro.
		Engine.getInstance().listener.soundProcessor.setUpdateFramesCallback(new CharacterTalkAnimation(recorder,
				backgroundManager.currentBackground, characterManager.getCurrentCharacter()));
	}

	@Override
	public void recorderHasStopped(Recorder recorder) {
		// The superclass handles the stop first; the end clip is then added with the background
		// and character of the take.
		super.recorderHasStopped(recorder);
		new CharacterEndAnimation(backgroundManager.currentBackground, characterManager.getCurrentCharacter())
				.recorderHasStopped(recorder);
	}

	/**
	 * Screen 1 saves the video that the sharing menu handed to the gallery publisher.
	 */
	public void showScreen(int id) {
		// The id is not used. The file is the one prepared in GalleryPublisher, and it is
		// published without a notifier, so no media scan result is reported back.
		boolean saved = GalleryPublisher.publish(this, GalleryPublisher.getInstance().file, null);
		Toast.makeText(this, saved ? R.string.play_message_toast_video_saved_to_gallery
				: R.string.play_message_toast_video_saved_to_gallery_error, Toast.LENGTH_SHORT).show();
	}

	@Override
	public void hideInterstitial() {
	}

	@Override
	public void houseAdClicked() {
	}
}
