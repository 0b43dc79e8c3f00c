/*
 * Shows the purchase preview and the buy or install controls for a character that is not ready
 * yet. showPreview plays a preview animation with an image from the cache, or shows a spinner and
 * queues a download that replaces the image later. showControls and add-on change events (id -302)
 * both go through onAddOnChanged, which picks the button view from the add-on's state. The
 * characterInfo field is shared by the preview and the controls, and each deferred callback
 * compares against it so results for a character no longer shown are dropped.
 */
package com.ixtenix.tomformessenger.gamelogic;

import android.view.View;
import android.view.ViewGroup;
import android.widget.ProgressBar;
import android.widget.Toast;

import com.ixtenix.funnetworks.util.QueueDispatcher;
import com.ixtenix.funnetworks.util.Util;
import com.ixtenix.talkingfriends.addon.AddOn;
import com.ixtenix.talkingfriends.addon.AddOnChangeEvent;
import com.ixtenix.talkingfriends.addon.StoreInventory;
import com.ixtenix.talkingfriends.event.EventListener;
import com.ixtenix.tomformessenger.Main;
import com.ixtenix.tomformessenger.animation.CharacterBuyPreviewAnimation;
import com.ixtenix.tomformessenger.gamelogic.background.BackgroundInfo;
import com.ixtenix.tomformessenger.gamelogic.character.AddOnCharacterInfo;
import com.ixtenix.tomformessenger.scene.CharacterBuyPreviewView;
import com.ixtenix.tomformessengerfree.R;

import java.net.MalformedURLException;
import java.net.URL;
import java.util.List;

import org.springframework.util.Assert;

public class CharacterBuyPreviewController implements EventListener {
	
	private static final String className = CharacterBuyPreviewController.class.getName();

	final Main main;
	final ViewGroup layout;
	
	private final CharacterBuyPreviewView previewView;

	private final ProgressBar progressBar;
	
	/**
	 * The character currently shown by either the preview or the controls. Null means nothing is
	 * shown, and onAddOnChanged then ignores every event.
	 */
	AddOnCharacterInfo characterInfo;
	private BackgroundInfo background;
	
	/**
	 * Holds the latest queued download so a later showPreview or hidePreview can remove it from
	 * the dispatcher before it runs.
	 */
	private Runnable pendingPreviewTask;
	
	public CharacterBuyPreviewController(Main main) {
		this.main = main;
		layout = (ViewGroup) main.findViewById(R.id.characterBuyPreviewLayout);
		progressBar = (ProgressBar) main.findViewById(R.id.characterBuyPreviewProgressBar);
		previewView = (CharacterBuyPreviewView) main
			.findViewById(R.id.characterBuyPreviewInclude);
		
		// onEvent throws for any other id, so -302 is the only id this listener may be registered
		// for.
		main.eventBus.addListener(-302, this);
	}

	public void showPreview(AddOnCharacterInfo characterInfo, BackgroundInfo background) {
		this.characterInfo = characterInfo;
		this.background = background;
		
		StoreInventory storeInventory = main.getAddOnManager().storeInventory;
		URL url = null;
		try {
			// If the built URL is malformed, url stays null. No download is tried, and
			// setPreviewImage(null) leaves the spinner showing.
			url = new URL(storeInventory.buildOnUrl(characterInfo.addOn));
		} catch (MalformedURLException e) {
			
		}
		byte[] imageBytes = null;
		if (url != null) {
			// check if cached
			imageBytes = Util.getCachedContent(main, url);
			if (imageBytes == null) {
				// Captured at scheduling time. The UI callback compares it by reference with the
				// current field, so an image arriving after a character switch or hidePreview
				// (field now null) is discarded.
				final AddOnCharacterInfo pending = this.characterInfo;
				final URL finalUrl = url;
				// Only one download is kept pending: an earlier one that has not started yet is
				// removed.
				if (pendingPreviewTask != null) {
					QueueDispatcher.getInstance().removeCallbacks(pendingPreviewTask);
				}
				pendingPreviewTask = new Runnable() {
					
					@Override
					public void run() {
						final byte[] bytes = Util.downloadContent(main, finalUrl);
						if (bytes != null) {
							// The download runs on the dispatcher thread, and posting to the
							// layout brings setPreviewImage back to the UI thread. A null download
							// result posts nothing, so the spinner stays.
							layout.post(new Runnable() {
								
								@Override
								public void run() {
									if (pending == characterInfo) {
										setPreviewImage(bytes);
									}
								}
							});
						}
					}
				};
				QueueDispatcher.getInstance().post(pendingPreviewTask);
			}
		}
	
		// This runs in every case: cached bytes show the image at once, while null shows the
		// progress bar and an image-less animation until the download finishes.
		setPreviewImage(imageBytes);
	}
	
	public void hidePreview() {
		characterInfo = null;
		background = null;
		if (pendingPreviewTask != null) {
			QueueDispatcher.getInstance().removeCallbacks(pendingPreviewTask);
		}
	}
	
	private void setPreviewImage(byte[] imageBytes) {
		// Null bytes mean the image is still loading.
		progressBar.setVisibility(imageBytes == null ? View.VISIBLE : View.GONE);
		CharacterBuyPreviewAnimation animation = new CharacterBuyPreviewAnimation(
				characterInfo, imageBytes, background);
		animation.playAnimation();
	}
	
	public void showControls(AddOnCharacterInfo characterInfo) {
		this.characterInfo = characterInfo;
		
		// Precondition: Assert.state throws IllegalStateException for a ready character. A null
		// previous state means BOUGHT_NOT_INSTALLED shows the download button instead of
		// installing automatically.
		Assert.state(!characterInfo.ready, "Character must not be ready");
		onAddOnChanged(characterInfo.addOn, null);
	}
	
	private void showDownloadButton(final AddOnCharacterInfo characterInfo) {
		View.OnClickListener installListener = new View.OnClickListener() {
			@Override
			public void onClick(View v) {
				// Installs only when openDialog(-8) returns null; a non-null result skips the
				// install.
				if (main.openDialog(-8) == null) {
					main.getAddOnManager().installAddOn(characterInfo.addOn);
				}
			}
		};
		
		previewView.showDownloadButtonView(characterInfo, installListener);
		layout.setVisibility(View.VISIBLE);
	}

	private void showInstallProgress(AddOnCharacterInfo characterInfo, boolean extracting) {
		previewView.showProgressBarView(characterInfo, characterInfo.addOn
				.getInstallProgress(), extracting);
		layout.setVisibility(View.VISIBLE);
	}
	
	public void hideControls() {
		characterInfo = null;
		layout.setVisibility(View.GONE);
	}
	
	@SuppressWarnings("unchecked")
	@Override
	public void onEvent(int eventId, Object data) {
		switch (eventId) {
		case -302:
			List<AddOnChangeEvent> events = (List<AddOnChangeEvent>) data;
			for (AddOnChangeEvent e : events) {
				onAddOnChanged(e.addOn, e.previousState);
			}
			break;

		default:
			throw new IllegalStateException("Unknown eventId=" + eventId);
		}
	}
	
	private void onAddOnChanged(AddOn addOn, AddOn.State previousState) {
		// Compared by reference, so only the add-on of the character currently shown is handled.
		if (characterInfo == null || addOn != characterInfo.addOn) {
			return;
		}
		
		new StringBuilder("Add-on change: ").append(addOn);
		AddOn.State state = addOn.getState();
		switch (state) {
		case NOT_BOUGHT:
		case PURCHASE_ERROR: {
			// The purchase targets the character shown when the button was built, even if the
			// field changes before the click.
			final AddOnCharacterInfo pending = characterInfo;
			View.OnClickListener buyListener = new View.OnClickListener() {
				
				@Override
				public void onClick(View v) {
					// Short-circuit: openDialog(-13) is tried only if openDialog(-10) returned
					// null, and the purchase starts only when both return null.
					if (main.openDialog(-10) == null && 
							main.openDialog(-13) == null) {
						main.getAddOnManager().purchaseAddOn(pending.addOn);
					}
				}
			};
			previewView.showBuyButtonView(characterInfo, buyListener);
			layout.setVisibility(View.VISIBLE);
			break;
		}
		case PENDING_PURCHASE:
		case PENDING_INSTALL:
			previewView.showWaitingForDownload(characterInfo);
			layout.setVisibility(View.VISIBLE);
			break;
		case BOUGHT_NOT_INSTALLED:
			// Installs automatically only right after a purchase while online. For example,
			// PENDING_PURCHASE to BOUGHT_NOT_INSTALLED while online installs; a null previous
			// state from showControls shows the button.
			if (previousState != null && !previousState.isPurchased() && Util.isOnline(main)) {
				final AddOnCharacterInfo pending = characterInfo;
				// Deferred and rechecked, so the install is skipped if another character was shown
				// before the runnable ran.
				layout.post(new Runnable() {
					@Override
					public void run() {
						if (pending == characterInfo) {
							main.getAddOnManager().installAddOn(characterInfo.addOn);
						}
					}
				});
			} else {
				showDownloadButton(characterInfo);
			}
			break;
		case TO_UPDATE:
			showDownloadButton(characterInfo);
			break;
		case DOWNLOADING:
			showInstallProgress(characterInfo, false);
			break;
		case EXTRACTING:
			showInstallProgress(characterInfo, true);
			break;
		case INSTALL_ERROR:
			Toast.makeText(main, R.string.character_install_error, Toast.LENGTH_LONG).show();
			// After the error toast, the download button lets the user retry.
			showDownloadButton(characterInfo);
			break;
		// Any other state leaves the layout as it is.
		default:
			break;
		}
	}
}
