/*
 * Drives a share sheet for one image file. It builds an ACTION_SEND intent from a title, text,
 * file Uri and MIME type, asks the package manager which activities accept it, and matches them
 * against a stored list of sharing entries. Each match becomes a button in a full list or an item
 * in a compact icon row, alongside hardcoded gallery, MMS and Facebook entries. Presses are fired
 * as actions into a UiStateManager. Sharing is chained behind saving: the share step waits in a
 * Runnable until the media scanner reports the saved file, and an age check limits non-gallery
 * entries.
 */
package com.ixtenix.talkingfriends.gui.view.sharinglist;

import android.content.Intent;
import android.content.SharedPreferences;
import android.content.pm.PackageManager;
import android.content.pm.ResolveInfo;
import android.graphics.Color;
import android.graphics.drawable.BitmapDrawable;
import android.graphics.drawable.Drawable;
import android.net.Uri;
import android.os.Bundle;
import android.util.Pair;
import android.view.MotionEvent;
import android.view.View;
import android.view.ViewGroup;
import android.widget.LinearLayout;
import android.widget.ScrollView;

import com.facebook.Request;
import com.facebook.Response;
import com.facebook.Session;
import com.facebook.model.GraphObject;
import com.ixtenix.funnetworks.ui.AbstractSoftViewHelper;
import com.ixtenix.funnetworks.util.ActionUtils;
import com.ixtenix.funnetworks.util.Util;
import com.ixtenix.talkingfriends.Analytics;
import com.ixtenix.talkingfriends.MainProxy;
import com.ixtenix.talkingfriends.R;
import com.ixtenix.talkingfriends.gui.O7ImageButton;
import com.ixtenix.talkingfriends.gui.view.agegate.AgeGateAction;
import com.ixtenix.talkingfriends.gui.view.agegate.AgeGateDialog;
import com.ixtenix.talkingfriends.gui.view.agegate.AgeGateUtil;
import com.ixtenix.talkingfriends.gui.view.agegate.AgeGateUtil.AgeCheckResult;
import com.ixtenix.talkingfriends.ui.state.UiAction;
import com.ixtenix.talkingfriends.ui.state.UiState;
import com.ixtenix.talkingfriends.ui.state.UiStateManager;
import com.ixtenix.talkingfriends.vca.GoldCoinsPurchaseHelper;
import com.ixtenix.funnetworks.ui.event.ButtonOnActionTouchListener;
import com.ixtenix.util.MediaScannerNotifier;
import com.ixtenix.video.publish.GalleryPublisher;

import java.io.File;
import java.util.LinkedHashMap;
import java.util.LinkedList;

import org.springframework.util.Assert;

/**
 * Holds two state objects on one UiStateManager: the full-list state, started from showInternal,
 * and the icons state, started from initSharingIconsView; both receive a reference back to this
 * helper.
 */
public class ImageSharingListViewHelper extends AbstractSoftViewHelper {

	/**
	 * Request code passed to startActivityForResult when a resolved share app is launched, so its
	 * result differs from the MMS one.
	 */
	private static final int		SHARE_REQUEST_CODE	= 58272394;

	/**
	 * Request code handed to ActionUtils.sendViaVideoMessage for the MMS send.
	 */
	private static final int		MMS_SEND_REQUEST_CODE = 7;

	public static interface OnPostButtonClicked {
		public void onPostButtonClicked(UiAction action, Object params);
	}

	/**
	 * Returning true consumes the close press; returning false, or having no listener, lets the
	 * close button cancel the view.
	 */
	public static interface CloseButtonListener {
		public boolean onCloseButtonPressed();
	}

	public static interface PreButtonClickedListener {
		public boolean onPreButtonClicked();
	}

	/**
	 * Share step deferred until the image is saved; run and cleared by the scanner callback, run
	 * directly by saveImageToGallery when already saved, and dropped in showInternal.
	 */
	private Runnable				pendingShareAction;
	/**
	 * Created lazily on the first initSharingIconsView call and reused afterwards.
	 */
	private ImageSharingIconsState	iconsState;

	private String					shareTitle;
	private String					shareText;
	/**
	 * Its path is turned into a File for both the gallery save and the Facebook upload, so it must
	 * be a file-path Uri.
	 */
	private Uri						shareFileUri;
	private String					shareMimeType;

	private PackageManager			packageManager;
	/**
	 * Rebuilt by initShareIntent whenever the share fields may have changed, so queries and
	 * launches use current values.
	 */
	private Intent					shareIntent;

	private String					flurryShareEvent;
	private String					flurryShareEventKey;
	private String					flurryShareEventValue;

	private String					additionalEventKey;
	private String					additionalEventValue;
	/**
	 * Value -1 means fall back to the default string resource; setSaveSuccessStrings overrides
	 * both.
	 */
	private int						saveSuccessStringId	= -1;
	private int						facebookUploadedStringId = -1;

	private O7ImageButton			galleryButton;
	/**
	 * Content Uri reported by the media scanner for the saved copy; once known it replaces the
	 * file Uri as EXTRA_STREAM.
	 */
	private Uri						scannedUri;

	private int						textShareToHeight					= 40;
	private Runnable				uploadSuccessRunnable;
	/**
	 * Written on the upload callback before uploadSuccessRunnable is posted, which then reads its
	 * reward flag.
	 */
	private Bundle					facebookUploadResult;

	private boolean					externalAppLaunched					= false;
	/**
	 * Keeps a showing from saving the same image twice; showInternal resets it.
	 */
	private boolean					imageSaved							= false;

	/**
	 * Loaded lazily from preferences and kept across showings until exitView clears it.
	 */
	private LinkedList<SharingListObject> sharingListObjects;

	FacebookSharingFeedback			facebookSharingFeedback;

	private boolean																					showAndHideParentGroup	= false;

	UiStateManager					stateManager;
	private ImageSharingState		imageSharingState;
	private SharingIconsView		sharingIconsView;

	SharingListStatusView statusView;

	private View					sharingListMainView;
	private ScrollView				sharingListScrollView;

	private SharingListView			sharingListView;
	private LinearLayout					buttonsListView;
	private MediaScannerNotifier	mediaScannerNotifier;

	/**
	 * Starts true; populateSharingList recomputes it, while initSharingIconsView and the age
	 * dialog only ever lower it.
	 */
	boolean							ageGatePassed						= true;
	/**
	 * Action held back by the age gate, replayed or converted once the dialog answers.
	 */
	private Pair<UiAction, Object>	pendingStateAction;

	protected MainProxy				mainProxy;
	private ViewGroup				parentView;
	private SharedPreferences		preferences;

	private CloseButtonListener closeButtonListener;
	PreButtonClickedListener preButtonClickedListener;
	OnPostButtonClicked				postButtonClickedListener;

	/**
	 * statusView stays null until populateSharingList runs, so the runnables built here must not
	 * run before the view is first shown.
	 */
	public ImageSharingListViewHelper(MainProxy mainProxy, ViewGroup parentView, GoldCoinsPurchaseHelper purchaseHelper) {
		this.mainProxy = mainProxy;
		this.parentView = parentView;

		preferences = mainProxy.getSharedPreferences("prefs", 0);
		packageManager = mainProxy.getPackageManager();
		textShareToHeight = mainProxy.getResources().getDimensionPixelSize(R.dimen.sharing_list_text_share_to_height);

		stateManager = new UiStateManager();
		imageSharingState = new ImageSharingState();
		imageSharingState.setImageSharingListViewHelper(this);

		// Fields are still null here, so this first intent carries null extras and a null type
		// until rebuilt.
		initShareIntent();

		// Posted to the UI thread after a successful upload; it only updates the status view if it
		// is still visible, and notifies onShared only when the upload was marked as rewarded.
		uploadSuccessRunnable = new Runnable() {

			@Override
			public void run() {
				if (statusView.isShown()) {
					statusView.showIndeterminateProgressBar(false);
					statusView.setStatusText((facebookUploadedStringId != -1) ? facebookUploadedStringId : R.string.image_uploaded_to_facebook);
					statusView.showView();

					if (facebookUploadResult.getBoolean("reward")) {
						if (facebookSharingFeedback != null) {
							facebookSharingFeedback.onShared();
						}
					}
				}
			}
		};

		// After a gallery save is scanned, the scanned Uri is stored and patched into the intent,
		// then any pending share runs once and is cleared so a later scan cannot launch it again.
		mediaScannerNotifier = new MediaScannerNotifier(this.mainProxy, null) {
			@Override
			public void onScanCompleted(String path, Uri uri) {
				super.onScanCompleted(path, uri);
				scannedUri = uri;
				shareIntent.putExtra(Intent.EXTRA_STREAM, scannedUri);
				if (pendingShareAction != null) {
					pendingShareAction.run();
					pendingShareAction = null;
				}
			}
		};
	}

	/**
	 * True only when all four share fields are set; for example, a title, file and MIME type with
	 * null text give false.
	 */
	@Override
	protected final boolean hasRequiredShareData() {
		boolean b = shareTitle != null;
		b &= shareText != null;
		b &= shareFileUri != null;
		b &= shareMimeType != null;
		return b;
	}

	@Override
	protected final void cancelInternal() {
		// Closing goes through the state manager so the current state decides how to tear down.
		stateManager.fireAction(ImageSharingAction.CLOSE);
	}

	@Override
	protected final boolean handleBackAction() {
		// Always reports the back press as handled and lets the current state react to it.
		stateManager.fireAction(ImageSharingAction.BACK);
		return true;
	}

	@Override
	protected final void showInternal() {
		// Must run first because it assigns statusView and the scroll view used below.
		populateSharingList();
		statusView.hideView();

		sharingListScrollView.scrollTo(0, 0);
		pendingShareAction = null;
		imageSaved = false;
		externalAppLaunched = false;
		// State is null on the first show or after exitView, so the full-list state is started
		// only then, not on every show.
		if (stateManager.state == null) {
			stateManager.fireAction(imageSharingState, ImageSharingAction.START);
		}
		// The view is inflated anew for each showing because hideInternal drops it after removal.
		parentView.addView(sharingListView);
	}

	@Override
	protected final void hideInternal() {
		// Removing and nulling the view makes the next populateSharingList inflate a fresh one.
		parentView.removeView(sharingListView);
		hideStatusView();
		additionalEventKey = null;
		additionalEventValue = null;

		// Share data is cleared only when the full-list state is current; with the icons state
		// active, fields survive the hide.
		if (stateManager.state instanceof ImageSharingState) {
			exitView();
		}

		sharingListView = null;
	}

	@Override
	@Deprecated
	public void show() {
		super.show();
	}

	public void show(String shareTitle, String shareText, Uri fileUri) {
		// Defaults the MIME type to image/jpeg.
		show(shareTitle, shareText, fileUri, "image/jpeg");
	}

	public void show(String shareTitle, String shareText, Uri fileUri, String sharingMime) {
		show(shareTitle, shareText, fileUri, sharingMime, null, null);
	}

	public void show(String shareTitle, String shareText, Uri fileUri, String sharingMime, String flurryShareEvent, String flurryShareEventValue) {
		// Leaves the analytics key null, which lets onButtonRelease fill it with the chosen
		// package name.
		show(shareTitle, shareText, fileUri, sharingMime, flurryShareEvent, null, flurryShareEventValue);
	}

	public void show(String shareTitle, String shareText, Uri fileUri, String sharingMime, String flurryShareEvent, String flurryShareEventKey, String flurryShareEventValue) {
		this.shareTitle = shareTitle;
		this.shareText = shareText;
		this.shareFileUri = fileUri;
		this.shareMimeType = sharingMime;

		this.flurryShareEvent = flurryShareEvent;
		this.flurryShareEventKey = flurryShareEventKey;
		this.flurryShareEventValue = flurryShareEventValue;

		// Spring's Assert.isTrue throws IllegalArgumentException when false; the message lists
		// which of the four inputs were null.
		Assert.isTrue(canShow(),
					  "Image sharing view can't be shown; "
							  + "title == null: " + (shareTitle == null)
							  + ", text == null: " + (shareText == null)
							  + ", fileUri == null: " + (fileUri == null)
							  + ", mimeType == null: " + (sharingMime == null));

		super.show();
	}

	/**
	 * Clears share and analytics data and drops the icons view and cached entry list, so the next
	 * population reloads from preferences; nulling the state makes the next showInternal fire
	 * START again.
	 */
	public void exitView() {
		shareTitle = null;
		shareText = null;
		shareFileUri = null;
		shareMimeType = null;
		flurryShareEvent = null;
		flurryShareEventKey = null;
		flurryShareEventValue = null;

		sharingIconsView = null;
		sharingListObjects = null;
		stateManager.fireAction((UiState) null, (UiAction) null);
	}

	/*
	 * State/menu actions.
	 */

	protected final void populateSharingList() {
		// Any result other than NOT_OLD_ENOUGH counts as passed, including ASK_FOR_AGE; the actual
		// prompt happens in handleActionWithAgeGate when a button is pressed.
		ageGatePassed = AgeGateUtil.getAgeCheckResult(mainProxy) != AgeCheckResult.NOT_OLD_ENOUGH;

		if (sharingListView == null) {
			sharingListView = (SharingListView) View.inflate(mainProxy, R.layout.sharing_list, null);
		}

		statusView = sharingListView.getStatusView();
		sharingListMainView = sharingListView.getSharingListMainView();
		buttonsListView = sharingListView.getButtonsListView();
		sharingListScrollView = sharingListView.getSharingListScrollView();

		if (sharingListObjects == null) {
			sharingListObjects = SharingListObject.loadImageShareList(preferences);
		}

		// Rebuilt so the activity query below uses the current MIME type.
		initShareIntent();

		// Cleared because this runs again after the age dialog rejects the user, rebuilding the
		// list without gated entries.
		buttonsListView.removeAllViews();

		// Key is a group id and app id pair; a null ResolveInfo value marks a hardcoded entry;
		// LinkedHashMap keeps the stored order for the buttons.
		LinkedHashMap<Pair<String, String>, ResolveInfo> appsToShow = SharingListObject.matchResolveInfos(sharingListObjects, packageManager.queryIntentActivities(shareIntent, 0));
		for (final Pair<String, String> p : appsToShow.keySet()) {
			final ResolveInfo resolveInfo = appsToShow.get(p);

			if (resolveInfo == null) {
				// Hardcoded button.
				final String groupId = p.first;
				String appId = p.second;
				// When the age gate fails only the gallery entry among hardcoded ones is built.
				if (ageGatePassed || groupId.equalsIgnoreCase("GALLERY")) {
					O7ImageButton btn = null;
					if (groupId.equalsIgnoreCase("GALLERY")) {
						btn = createIconButton(R.string.recorder_menu_button_gallery, R.drawable.recorder_menu_button_icon_gallery);
						btn.setOnTouchListener(new ButtonOnActionTouchListener(true, Color.LTGRAY) {
							@Override
							public void onRelease(View v, MotionEvent event) {
								super.onRelease(v, event);
								if (v.isEnabled()) {
									SharingAppItem appItem = new SharingAppItem();
									appItem.packageName = groupId;
									stateManager.fireAction(ImageSharingAction.BUTTON_HARDCODED_GALLERY, appItem);
								}
							}
						});
						galleryButton = btn;
					} else if (groupId.equalsIgnoreCase("MMS")) {
						// MMS button appears only when the device can send MMS, otherwise btn
						// stays null and nothing is added.
						if (Util.canSendMms(mainProxy)) {
							btn = createIconButton(R.string.recorder_menu_button_mms, R.drawable.menu_sharing_button_icon_mss);
							btn.setOnTouchListener(new ButtonOnActionTouchListener(true, Color.LTGRAY) {
								@Override
								public void onRelease(View v, MotionEvent event) {
									super.onRelease(v, event);
									if (v.isEnabled()) {
										SharingAppItem appItem = new SharingAppItem();
										appItem.packageName = groupId;
										stateManager.fireAction(ImageSharingAction.BUTTON_HARDCODED_MMS, appItem);
									}
								}
							});
						}
					} else if (groupId.equalsIgnoreCase("FB")) {
						// Facebook entries need an app id, and only the id "HC" yields a button;
						// others produce none.
						if (appId == null) {
							continue;
						}

						if (appId.equalsIgnoreCase("HC")) {
							// Forces the MIME type to JPEG for later intents, after the activity
							// query above already ran with the previous type.
							shareMimeType = "image/jpeg";
							btn = createIconButton(R.string.facebook, R.drawable.menu_sharing_button_icon_facebook);
							btn.setOnTouchListener(new ButtonOnActionTouchListener(true, Color.LTGRAY) {
								@Override
								public void onRelease(View v, MotionEvent event) {
									super.onRelease(v, event);
									if (v.isEnabled()) {
										SharingAppItem appItem = new SharingAppItem();
										appItem.packageName = groupId;
										stateManager.fireAction(ImageSharingAction.BUTTON_HARDCODED_FACEBOOK, appItem);
									}
								}
							});
						}
					}

					if (btn != null) {
						buttonsListView.addView(btn);
					}
				}

				continue;
			}

			/*
			 * Resolve info defined (not hardcoded button).
			 */
			if (!ageGatePassed) {
				continue;
			}

			String label = resolveInfo.loadLabel(packageManager).toString();
			Drawable icon = resolveInfo.loadIcon(packageManager);
			final SharingAppItem item = new SharingAppItem(label, icon, ImageSharingAction.BUTTON_DEFAULT);
			item.setResolveInfo(resolveInfo);
			// packageName holds the group id from the stored entry; the real target package is
			// read from the ResolveInfo in onButtonRelease.
			item.packageName = p.first;

			O7ImageButton btn = (O7ImageButton) mainProxy.getLayoutInflater().inflate(R.layout.o7_image_button, null);
			btn.init(label, icon);

			btn.setOnTouchListener(new ButtonOnActionTouchListener(true, Color.LTGRAY) {
				@Override
				public void onRelease(View v, MotionEvent event) {
					super.onRelease(v, event);

					if (v.isEnabled()) {
						/*
						 * Fire up default action.
						 */
						stateManager.fireAction(ImageSharingAction.BUTTON_DEFAULT, item);
					}
				}
			});
			buttonsListView.addView(btn);
		}

		sharingListView.getButtonClose().setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View v) {
				// Cancels unless a listener exists and returns true.
				if (closeButtonListener == null || !closeButtonListener.onCloseButtonPressed()) {
					cancel();
				}
			}
		});
	}

	private O7ImageButton createIconButton(int labelId, int iconId) {
		O7ImageButton btn = (O7ImageButton) mainProxy.getLayoutInflater().inflate(R.layout.o7_image_button, null);

		btn.init(labelId, iconId);
		return btn;
	}

	public void onButtonRelease(final SharingAppItem item) {
		// Defaults to saving the image before sharing.
		onButtonRelease(item, true);
	}

	/**
	 * The launch is wrapped in pendingShareAction; with shouldStoreImage true, saveImageToGallery
	 * either saves and waits for the scan callback, or runs it at once if already saved; with
	 * false it waits for a later scan or save call.
	 */
	public void onButtonRelease(final SharingAppItem item, boolean shouldStoreImage) {
		// Fire up intent with previous data.
		final String packageName = item.resolveInfo.activityInfo.packageName;
		final String className = item.resolveInfo.activityInfo.name;

		if (flurryShareEventKey == null) {
			// Once filled with the package name the key stays for later events in this showing
			// until exitView clears it.
			flurryShareEventKey = packageName;
		}
		logEventIfComplete(flurryShareEvent, flurryShareEventKey, flurryShareEventValue);

		pendingShareAction = new Runnable() {
			@Override
			public void run() {
				// Rebuilt because earlier launches set a class name and fields may have changed;
				// the scanned Uri, when present, replaces the raw file Uri.
				initShareIntent();
				if (scannedUri != null) {
					shareIntent.putExtra(Intent.EXTRA_STREAM, scannedUri);
				}
				shareIntent.setClassName(packageName, className);
				externalAppLaunched = true;
				mainProxy.startActivityForResult(shareIntent, SHARE_REQUEST_CODE);
			}
		};
		if (shouldStoreImage) {
			saveImageToGallery(false);
		}
	}

	/**
	 * Logs only when event name, key and value are all non-null; otherwise nothing is recorded.
	 */
	private static void logEventIfComplete(String flurryShareEvent, String key, String string) {
		if (flurryShareEvent != null && key != null && string != null) {
			Analytics.logEvent(flurryShareEvent, key, string);
		}
	}

	public void logImageSharedSuccessfullyEvent(String sharedVia) {
		logEventIfComplete("ShareImageSharedSuccessfully", "image", sharedVia);
	}

	public void logImageSharedAdditionalEvent() {
		// Logs only when setAdditionalEvent supplied both key and value; hideInternal clears them.
		if (additionalEventKey != null && additionalEventValue != null) {
			Assert.notNull("ShareImageAdditionalEvent", "Event param cannot be NULL!");
			Assert.notNull(additionalEventKey, "Event key cannot be NULL!");
			Assert.notNull(additionalEventValue, "Event value cannot be NULL!");

			Analytics.logEvent("ShareImageAdditionalEvent", additionalEventKey, additionalEventValue);
		}
	}

	public void logShareImageShared(String sharedVia) {
		logEventIfComplete(flurryShareEvent, sharedVia, flurryShareEventValue);
	}

	public void saveImageToGallery(boolean finish) {
		// Logged on every call, including when used as the save step before another share.
		logShareImageShared("library");
		// Three paths: not finishing and unsaved saves and leaves the share to the scan callback;
		// not finishing and already saved runs the pending share directly; finishing saves if
		// needed and shows the result.
		if (!imageSaved && !finish) {
			GalleryPublisher.getInstance();
			imageSaved = GalleryPublisher.saveToGallery(mainProxy, new File(shareFileUri.getPath()), mediaScannerNotifier);
		} else {
			if (finish) {
				if (!imageSaved) {
					GalleryPublisher.getInstance();
					imageSaved = GalleryPublisher.saveToGallery(mainProxy, new File(shareFileUri.getPath()), mediaScannerNotifier);
				}

				// On success the custom string is used when set, otherwise the default
				// save-success text; on failure a fixed failure text is shown.
				boolean result = imageSaved;
				if (result) {
					imageSaved = true;
					statusView.setStatusText((saveSuccessStringId != -1) ? saveSuccessStringId : R.string.sharing_list_postcard_save_success);
				} else {
					statusView.setStatusText(R.string.sharing_list_postcard_save_fail);
				}
				statusView.setStatusIcon(R.drawable.recorder_menu_button_icon_gallery);
				statusView.showView();
				// Status replaces the list so the user sees only the save outcome.
				hideSharingListMainView();
			} else {
				if (pendingShareAction != null) {
					pendingShareAction.run();
				}
			}
		}
	}

	/**
	 * The MMS send reads the Uri from the media scanner notifier, so it is queued until the saved
	 * image is scanned.
	 */
	public void sendViaMMS() {
		logShareImageShared("mms");
		pendingShareAction = new Runnable() {
			public void run() {
				String title = mainProxy.getResources().getString(R.string.publish_menu_mms_intent);
				ActionUtils.sendViaVideoMessage(mainProxy, shareText, mediaScannerNotifier.getScannedUri(), shareMimeType, title,
												MMS_SEND_REQUEST_CODE);
			}
		};
		saveImageToGallery(false);
	}

	/**
	 * Replaces the stored text and file before uploading, so later intents use these values too.
	 */
	public void shareViaFBBuiltIn(String shareText, Uri shareFileUri, final boolean reward) {
		this.shareText = shareText;
		this.shareFileUri = shareFileUri;
		shareViaFBBuiltIn(reward);
	}

	public void shareViaFBBuiltIn(final boolean reward) {
		logShareImageShared("facebook");
		// Shows the view first if needed, since the status view below exists only after
		// population.
		if (!shown) {
			show();
		}
		statusView.setStatusIcon(R.drawable.menu_sharing_button_icon_facebook_enabled);
		statusView.setStatusText(R.string.image_uploading);
		statusView.showIndeterminateProgressBar(true);
		hideSharingListMainView();
		statusView.showView();

		try {
			// Uploads with the active Facebook session; any exception while building or starting
			// the request is reported as an upload failure.
			Request request = Request.newUploadPhotoRequest(Session.getActiveSession(),
															new File(shareFileUri.getPath()),
															new Request.Callback() {
																@Override
																public void onCompleted(Response response) {
																	GraphObject graphObject = response.getGraphObject();
																	// Success requires no error, a graph object, and an
																	// id property; anything else counts as failure.
																	if (response.getError() == null && graphObject != null && graphObject.getProperty("id") != null) {
																		logImageSharedSuccessfullyEvent("facebook");
																		facebookUploadResult = new Bundle();
																		facebookUploadResult.putString("id", graphObject.getProperty("id") + "");
																		facebookUploadResult.putBoolean("reward", reward);
																		// The callback may not run on the UI thread, so the
																		// status update is posted there.
																		mainProxy.runOnUiThread(uploadSuccessRunnable);
																	} else {
																		showUploadFailed();
																	}
																}
															});
			Bundle params = request.getParameters();
			// The share text is sent as the photo's message parameter.
			params.putString("message", shareText);
			request.executeAsync();
		} catch (Exception e) {
			showUploadFailed();
		}
	}

	private void showUploadFailed() {
		// Posted to the UI thread because it may be called from the upload callback; also notifies
		// the feedback listener of the error.
		mainProxy.runOnUiThread(new Runnable() {
			@Override
			public void run() {
				statusView.showIndeterminateProgressBar(false);
				statusView.setStatusText(R.string.upload_failed);
				statusView.showView();
				if (facebookSharingFeedback != null) {
					facebookSharingFeedback.onError();
				}
			}
		});
	}

	/*
	 * Helper methods.
	 */

	private void initShareIntent() {
		// A fresh intent each time discards any class name set by a previous launch.
		shareIntent = new Intent(android.content.Intent.ACTION_SEND);
		shareIntent.putExtra(Intent.EXTRA_SUBJECT, shareTitle);
		shareIntent.putExtra(android.content.Intent.EXTRA_STREAM, shareFileUri);
		shareIntent.putExtra(Intent.EXTRA_TITLE, shareText);
		// The text goes into several extras because receiving apps read different keys, including
		// sms_body for messaging apps.
		shareIntent.putExtra(Intent.EXTRA_TEXT, shareText);
		shareIntent.putExtra("sms_body", shareText);
		shareIntent.setType(shareMimeType);
		shareIntent.addFlags(Intent.FLAG_ACTIVITY_CLEAR_WHEN_TASK_RESET);
	}

	private void hideSharingListMainView() {
		sharingListMainView.setVisibility(View.GONE);
	}

	/**
	 * Returns true only when the status view was visible; hiding it restores the main list.
	 */
	public final boolean hideStatusView() {
		boolean hidden = false;
		if (statusView.isShown()) {
			statusView.hideView();
			statusView.showSharingListStatusInviteLayout(false);
			sharingListMainView.setVisibility(View.VISIBLE);
			hidden = true;
		}
		return hidden;
	}

	public void setExternalAppLaunched() {
		externalAppLaunched = true;
	}

	/**
	 * Builds the compact icon row variant: it uses the fallback entry list when none is cached,
	 * applies the same age filtering, and caps the number of icons shown.
	 */
	public void initSharingIconsView(SharingIconsView iconsView, String sharingMime) {
		if (sharingIconsView != iconsView) {
			sharingIconsView = iconsView;
		}

		AgeCheckResult result = AgeGateUtil.getAgeCheckResult(mainProxy);
		if (result == AgeCheckResult.NOT_OLD_ENOUGH) {
			ageGatePassed = false;
		}
		// The icons view receives the shared state manager so its presses become actions like the
		// list buttons.
		iconsView.init(stateManager);

		if (sharingListObjects == null) {
			sharingListObjects = SharingListObject.loadImageShareFallbackList(preferences);
		}

		Assert.notNull(sharingMime, "Mime type must not be null here!");
		shareMimeType = sharingMime;

		initShareIntent();

		LinkedList<SharingAppItem> items = new LinkedList<SharingAppItem>();
		LinkedHashMap<Pair<String, String>, ResolveInfo> appsToShow = SharingListObject.matchResolveInfos(sharingListObjects, packageManager.queryIntentActivities(shareIntent, 0));
		for (final Pair<String, String> p : appsToShow.keySet()) {
			final ResolveInfo resolveInfo = appsToShow.get(p);

			// When the age gate fails, every entry except gallery is skipped, hardcoded or not.
			if (!ageGatePassed && !p.first.equalsIgnoreCase("GALLERY")) {
				continue;
			}
			SharingAppItem item = null;
			if (resolveInfo == null) {
				// Hardcoded button.
				if (p.first.equalsIgnoreCase("GALLERY")) {
					item = new SharingAppItem(mainProxy.getString(R.string.recorder_menu_button_gallery),
											  R.drawable.menu_sharing_button_icon_gallery, ImageSharingAction.BUTTON_HARDCODED_GALLERY);
				} else if (p.first.equalsIgnoreCase("MMS")) {
					item = new SharingAppItem(mainProxy.getString(R.string.recorder_menu_button_mms),
											  R.drawable.menu_sharing_button_icon_mss, ImageSharingAction.BUTTON_HARDCODED_MMS);
				} else if (p.first.equalsIgnoreCase("FB")) {
					item = new SharingAppItem(mainProxy.getString(R.string.recorder_menu_button_facebook),
											  R.drawable.menu_sharing_button_icon_facebook, ImageSharingAction.BUTTON_HARDCODED_FACEBOOK);
				} else {
					new StringBuilder().append("Unknown hardcoded sharing group ID: ").append(p.first).append(" (appID: ").append(p.second).append(")");
					// Unknown hardcoded group ids produce no item.
					continue;
				}
				item.packageName = p.first;
			} else {
				Drawable icon = resolveInfo.loadIcon(packageManager);
				item = new SharingAppItem(resolveInfo.loadLabel(packageManager).toString(), icon, ImageSharingAction.BUTTON_DEFAULT);
				item.setResolveInfo(resolveInfo);
				item.packageName = p.first;
			}
			items.add(item);
		}

		// Icons shown are capped by a resource count with one slot kept for gallery; for example a
		// cap of 5 with 7 items gives min(5,7)-1 = 4 others plus gallery; with no gallery item
		// only 4 appear.
		LinkedList<SharingAppItem> dynamicITems = new LinkedList<SharingAppItem>();
		SharingAppItem itemToPlace = null;

		// One slot is kept for the gallery item.
		int dynamicIconsToShow = Math.min(mainProxy.getResources().getInteger(R.integer.imageSharingIconsNumOfIcons), items.size()) - 1;

		// The gallery item always goes last.
		for (int i = 0; i < items.size(); i++) {
			final SharingAppItem item = items.get(i);

			// Gallery is held back during the scan and appended last; if several gallery entries
			// exist the last one wins.
			if (item.appUiAction == ImageSharingAction.BUTTON_HARDCODED_GALLERY) {
				itemToPlace = items.get(i);
			} else {
				if (dynamicITems.size() < dynamicIconsToShow) {
					dynamicITems.add(items.get(i));
				}
			}
		}

		if (itemToPlace != null) {
			dynamicITems.add(itemToPlace);
		}
		iconsView.setAppItems(dynamicITems);
		// Column count equals the item count, so all items sit in one row.
		iconsView.setNumColumns(dynamicITems.size());

		if (iconsState == null) {
			iconsState = new ImageSharingIconsState();
			iconsState.setImageSharingListViewHelper(this);
		}
		// START is fired on the icons state on every call, even when the state object is reused.
		stateManager.fireAction(iconsState, ImageSharingAction.START);
	}

	/**
	 * Passing -1 for either id keeps the default string for that message.
	 */
	public void setSaveSuccessStrings(int sucessId, int uploadSuccessId) {
		saveSuccessStringId = sucessId;
		facebookUploadedStringId = uploadSuccessId;
	}

	/**
	 * NOT_OLD_ENOUGH leaves the dialog open with an unavailable view and rebuilds whichever UI is
	 * active without gated entries; any other result replays the held action and dismisses the
	 * dialog.
	 */
	public void showAgeScreeningDialog() {
		AgeGateDialog ageGateDialog = new AgeGateDialog(mainProxy);
		ageGateDialog.setOnResultListener(new AgeGateDialog.OnResultListener() {

			@Override
			public void onResultListener(AgeCheckResult result, AgeGateDialog dialog) {
				switch (result) {
					case NOT_OLD_ENOUGH:
						dialog.ageGateView.showImageNotAvailableView();
						ageGatePassed = false;
						if (sharingIconsView == null) {
							populateSharingList();
							break;
						}
						initSharingIconsView(sharingIconsView, shareMimeType);
						break;
					case IS_OLD_ENOUGH:
					default:
						// Relies on handleActionWithAgeGate having stored pendingStateAction
						// before the user answers.
						stateManager.fireAction(pendingStateAction.first, pendingStateAction.second);
						pendingStateAction = null;
						dialog.dismiss();
						break;
				}

			}
		});

		ageGateDialog.setOnSharingButtonPressedListener(new AgeGateDialog.OnSharingButtonPressedListener() {

			@Override
			public void onSharingButtonPressedListener(AgeGateAction action, AgeGateDialog dialog) {
				switch (action) {
					case BUTTON_GALLERY:
						// Converts the held action into a gallery action with the same parameters,
						// the one entry not gated.
						stateManager.fireAction(ImageSharingAction.BUTTON_HARDCODED_GALLERY, pendingStateAction.second);
						pendingStateAction = null;
						break;
					default:
						break;
				}
				dialog.dismiss();
			}
		});

		ageGateDialog.show();
	}

	/**
	 * Returns true when the action is held back and false when it may proceed; gallery is never
	 * gated; NOT_OLD_ENOUGH holds the action without showing a dialog.
	 */
	protected final boolean handleActionWithAgeGate(UiAction action, Object params) {

		switch ((ImageSharingAction) action) {
			case BUTTON_HARDCODED_GALLERY:
				break;
			default:
				AgeCheckResult result = AgeGateUtil.getAgeCheckResult(mainProxy);
				switch (result) {
					case IS_OLD_ENOUGH:
						break;
					case NOT_OLD_ENOUGH:
						pendingStateAction = new Pair<UiAction, Object>(action, params);
						return true;
					case DONT_ASK_FOR_AGE:
						// Outside debug mode the action proceeds; in debug mode control falls
						// through to ASK_FOR_AGE and the dialog is shown.
						if (!mainProxy.isInDebugMode()) {
							return false;
						}
					case ASK_FOR_AGE:
						// The action is stored right after the dialog is created, before the user
						// can answer it.
						showAgeScreeningDialog();
						pendingStateAction = new Pair<UiAction, Object>(action, params);
						return true;
					default:
						return false;
				}
				break;
		}
		return false;
	}

	/**
	 * Only AgeGateAction.START passes; any other AgeGateAction throws IllegalStateException naming
	 * the action and this helper.
	 */
	protected final void validateAction(UiAction action) {
		switch ((AgeGateAction) action) {
			case START:
				break;
			default:
				if (action != null) {
					throw new IllegalStateException("Unknown action" + " = " + action.getClass().getSimpleName() + "." + action + ", state = " + this);
				}
				throw new IllegalStateException("Unknown action" + " = " + action + ", state = " + this);
		}
	}

	public void setText(String shareText) {
		// Takes effect on the next initShareIntent call, not on an intent already built.
		this.shareText = shareText;
	}

	public void setMimeType(String shareMimeType) {
		// Changes which activities match on the next population, since the query uses this type.
		this.shareMimeType = shareMimeType;
	}

	// Getters and setters.

	public void setTitle(String shareTitle) {
		this.shareTitle = shareTitle;
	}

	public void setFileUri(Uri shareFileUri) {
		this.shareFileUri = shareFileUri;
	}

	/**
	 * Both values must be non-null for logImageSharedAdditionalEvent to log anything.
	 */
	public void setAdditionalEvent(String key, String value) {
		additionalEventKey = key;
		additionalEventValue = value;
	}

	/**
	 * Receives onShared only after a rewarded successful upload while the status view is visible,
	 * and onError on any upload failure.
	 */
	public void setFacebookSharingFeedback(FacebookSharingFeedback feedback) {
		facebookSharingFeedback = feedback;
	}

	public void setShowAndHideParrentGroupAsWell(boolean b) {
		showAndHideParentGroup = b;
	}

	public final MainProxy getMainProxy() {
		return mainProxy;
	}

	/**
	 * Consulted by the close button before it cancels the view.
	 */
	public void setOnCloseButtonPressed(CloseButtonListener closeButtonListener) {
		this.closeButtonListener = closeButtonListener;
	}

	public void setOnPreButtonClicked(PreButtonClickedListener listener) {
		this.preButtonClickedListener = listener;
	}

	public void setOnPostButtonClicked(OnPostButtonClicked listener) {
		this.postButtonClickedListener = listener;
	}

	public void setFlurryShareEvent(String flurryShareEvent) {
		this.flurryShareEvent = flurryShareEvent;
	}

	/**
	 * A null key lets onButtonRelease substitute the chosen package name.
	 */
	public void setFlurryShareEventKey(String flurryShareEventKey) {
		this.flurryShareEventKey = flurryShareEventKey;
	}

	public void setFlurryShareEventValue(String flurryShareEventValue) {
		this.flurryShareEventValue = flurryShareEventValue;
	}
}
