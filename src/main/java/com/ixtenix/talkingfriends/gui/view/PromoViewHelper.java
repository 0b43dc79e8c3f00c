/*
 * Displays a promo overlay with a looping slideshow built from asset images, a paid button that
 * opens a link or starts a purchase, a free button and a close button. onShow inflates the layout
 * only into an empty container, picks button visibility from linkUrl, upgradeId and the purchase
 * inventory, and routes both action buttons through a parental gate when child mode is on. Each
 * action button first sets promoLaunched and closes the overlay. onHide clears the container and
 * posts promoLaunched back to mainProxy. promoImages and frameDurations are parallel arrays read
 * by the same index.
 */
package com.ixtenix.talkingfriends.gui.view;

import android.app.Dialog;
import android.content.Intent;
import android.graphics.Bitmap;
import android.graphics.drawable.AnimationDrawable;
import android.graphics.drawable.BitmapDrawable;
import android.graphics.drawable.Drawable;
import android.net.Uri;
import android.view.MotionEvent;
import android.view.View;
import android.view.ViewGroup;
import android.view.animation.AnimationUtils;
import android.view.animation.RotateAnimation;
import android.widget.ImageView;
import android.widget.TextView;

import com.ixtenix.engine.animation.BitmapProxy;
import com.ixtenix.funnetworks.ui.ViewHelper;
import com.ixtenix.funnetworks.ui.dialog.O7ParentalGateDialog;
import com.ixtenix.funnetworks.ui.dialog.O7ParentalGateDialogView;
import com.ixtenix.funnetworks.ui.event.ButtonOnActionTouchListener;
import com.ixtenix.talkingfriends.Analytics;
import com.ixtenix.talkingfriends.DefaultViewHandler;
import com.ixtenix.talkingfriends.MainProxy;
import com.ixtenix.talkingfriends.R;
import com.ixtenix.talkingfriends.TalkingFriendsApplication;
import com.ixtenix.talkingfriends.settings.BaseSettings;

import java.io.IOException;
import java.util.HashMap;
import java.util.Map;

public class PromoViewHelper extends ViewHelper {

	private DefaultViewHandler viewHandler;
	private int containerId; 
	private View promoView;
	protected MainProxy mainProxy;
	/**
	 * Image names without folder or extension, each resolved to "promo/<name>.jpg"; frameDurations
	 * must be at least as long.
	 */
	private String promoImages[];
	private int frameDurations[];
	/**
	 * Reset on each show and set by either action button; onHide reports it to mainProxy.
	 */
	boolean promoLaunched;
	
	String linkUrl;
	String upgradeId;
	private TextView paidButton;
	private TextView freeButton;

	private String promoText;

	private String sashText;

	private String freeButtonText;
	
	boolean freeEnabled = true;
	
	private static final String TAG = PromoViewHelper.class.getName();
	
	public PromoViewHelper(MainProxy mainProxy, int containerId, String[] promoImages, int[] frameDurations, String promoText, 
			String upgradeLinkUrl, String upgradeId, String sashText, String freeButtonText) {
		this.mainProxy = mainProxy;
		this.containerId = containerId;
		this.promoImages = promoImages;
		this.frameDurations = frameDurations;
		this.linkUrl = upgradeLinkUrl;
		this.upgradeId = upgradeId;
		this.promoText = promoText;
		this.sashText = sashText;
		this.freeButtonText = freeButtonText;
		// Unlike the panel's handler, this one is created once and reused across shows.
		this.viewHandler = new DefaultViewHandler(this);
	}
	
	@Override
	protected final boolean onShow() {
		viewHandler.showView();
		promoLaunched = false;
		
		ViewGroup container = (ViewGroup) this.mainProxy.findViewById(containerId);
		// Existing children mean the promo is already shown; returning false leaves it as is.
		if (container.getChildCount() > 0) {
			return false;
		}

		// inflate with a non-null root attaches the layout and returns the root, so promoView
		// refers to the container itself.
		promoView = this.mainProxy.getLayoutInflater().inflate(R.layout.promo, container);
		container.setVisibility(View.VISIBLE);
		promoView.setVisibility(View.VISIBLE);
		
		// Consuming every touch keeps taps on the overlay background from reaching anything else.
		container.setOnTouchListener(new View.OnTouchListener() {
			
			public boolean onTouch(View v, MotionEvent event) {
				return true;
			}
		});
		
		paidButton = (TextView) promoView.findViewById(R.id.promoPaidBtn);
		freeButton = (TextView) promoView.findViewById(R.id.promoFreeBtn);
		
		//Construct slideshow
		final AnimationDrawable slideshow = new AnimationDrawable();
		
		// Caches drawables by name, so repeated names share one load; for example, ["a","b","a"]
		// loads two files but adds three frames.
		Map<String, Drawable> bitmaps = new HashMap<String, Drawable>();
		
		for(int i=0;i<promoImages.length;++i) {
			
			if(!bitmaps.containsKey(promoImages[i])) {
				String filename = "promo/"+promoImages[i]+".jpg";
				BitmapProxy bitmapProxy = new BitmapProxy(filename);
				try {
					Bitmap bm = bitmapProxy.getBitmap(mainProxy, false);
					bitmaps.put(promoImages[i], new BitmapDrawable(mainProxy.getResources(), bm));
				} catch(IOException e) {
					// On IOException the name stays uncached. That frame is skipped, and later
					// occurrences of the same name retry the load.
					new StringBuilder("Cannot load bitmap from ").append(filename);
				}	
			}
			
			Drawable frame = bitmaps.get(promoImages[i]);
			if (frame != null) {
				// Each frame's duration comes from the same index i, so a frame keeps its own
				// timing even when it reuses a cached drawable.
				slideshow.addFrame(frame, frameDurations[i]);
			}
		}
		
		slideshow.setOneShot(false);
		
		ImageView slide = (ImageView) mainProxy.findViewById(R.id.slide);
		slide.setImageDrawable(slideshow);
	    // Starting is posted to the view's queue so the animation begins after the drawable has
	    // been set on the view.
	    slide.post(new Runnable() {
			
			@Override
			public void run() {
				slideshow.start();
			}
		});
		
		
		//Add OnTouchListeners to Buttons
		//In child mode, a button will open up the ParentalGate first
		
		if((linkUrl != null || upgradeId != null) && (mainProxy.getPurchaseManager() != null && mainProxy.getPurchaseManager().isInventoryLoaded())) {
			// The paid button appears only when there is a target (link or upgrade) and the
			// purchase manager has loaded its inventory.
			paidButton.setVisibility(View.VISIBLE);
		} else {
			paidButton.setVisibility(View.GONE);
		}	
		
		if(freeEnabled) {
			TalkingFriendsApplication.getSettings();
			BaseSettings.isFreeButtonEnabled();
			freeButton.setVisibility(View.VISIBLE);
		} else {
			freeButton.setVisibility(View.GONE);
		}

		// If both buttons would be hidden and a link or upgrade exists, the paid button is forced
		// visible so the promo does not offer only the close button.
		if(paidButton.getVisibility() == View.GONE && freeButton.getVisibility() == View.GONE
				&& (linkUrl != null || upgradeId != null)) {
			paidButton.setVisibility(View.VISIBLE);
		}
		
		final ImageView close = (ImageView) promoView.findViewById(R.id.promoMenuButtonClose);
		close.setOnTouchListener(new ButtonOnActionTouchListener() {
			@Override
			public void onRelease(View view, MotionEvent event) {
				super.onRelease(view, event);
				close();
			}	
		});
		
		ButtonOnActionTouchListener actionButtonOnTouchListener = new ButtonOnActionTouchListener() {
			@Override
			public void onRelease(View view, MotionEvent event) {
				super.onRelease(view, event);
				
				// Set before close() so the value that onHide posts is already true.
				promoLaunched = true;
				close();
				// The parental gate is shown whenever child mode is on.
				// Otherwise the paid action runs directly.
				if(TalkingFriendsApplication.isChildMode()) {
					O7ParentalGateDialog dialog = new O7ParentalGateDialog(mainProxy);
		        	dialog.dialogView.setOnInputFinishedListener(new O7ParentalGateDialogView.OnInputFinishedListener() {
						
						@Override
						public void onInputFinished(Dialog dialog, boolean success) {
							if (success) {
								// A null upgradeId opens linkUrl in a view intent and finishes the
								// activity; otherwise the purchase starts only when
								// openDialog(-11) and openDialog(-14) both return null.
								if(upgradeId == null) {
									Intent launch = new Intent(Intent.ACTION_VIEW, Uri.parse(linkUrl));
									mainProxy.startActivity(launch);
									mainProxy.finish();
								}else if(mainProxy.openDialog(-11) == null && mainProxy.openDialog(-14) == null) { 
									mainProxy.getPurchaseManager().purchase(upgradeId);
									Analytics.logEvent("UpgradeStarted");
								}
							}
							dialog.dismiss();
						}
					});
					// -23 is the parental gate dialog id
					mainProxy.showDialogWith(-23, dialog);
				} else {
					// Same choice as after the gate, run at once when child mode is off.
					if(upgradeId == null) {
						Intent launch = new Intent(Intent.ACTION_VIEW, Uri.parse(linkUrl));
						mainProxy.startActivity(launch);
						mainProxy.finish();
					}else if(mainProxy.openDialog(-11) == null && mainProxy.openDialog(-14) == null) { 
						mainProxy.getPurchaseManager().purchase(upgradeId);
						Analytics.logEvent("UpgradeStarted");
					}
				}
			}

		};
		
		ButtonOnActionTouchListener freeButtonTouchListener = new ButtonOnActionTouchListener() {
			@Override
			public void onRelease(View view, MotionEvent event) {
				super.onRelease(view, event);

				promoLaunched = true;
				close();
				// The free action goes through the same gate as the paid one when child mode is
				// on.
				if(TalkingFriendsApplication.isChildMode()) {
					O7ParentalGateDialog dialog = new O7ParentalGateDialog(mainProxy);
		        	dialog.dialogView.setOnInputFinishedListener(new O7ParentalGateDialogView.OnInputFinishedListener() {
						
						@Override
						public void onInputFinished(Dialog dialog, boolean success) {
							if (success) {
								mainProxy.promoFree();
							} 
							dialog.dismiss();
						}
					});
					mainProxy.showDialogWith(-23, dialog);
				} else {
					mainProxy.promoFree();
				}
			}
		};
		
		paidButton.setOnTouchListener(actionButtonOnTouchListener);
		freeButton.setOnTouchListener(freeButtonTouchListener);

		RotateAnimation rotateAnimation = (RotateAnimation)AnimationUtils.loadAnimation(mainProxy, R.anim.noads);
		// fillAfter keeps the sash at its end angle after the rotation finishes.
		rotateAnimation.setFillAfter(true);
		TextView noadsSashTextView = (TextView) mainProxy.findViewById(R.id.noadsSashText);
		if (sashText != null) {
			noadsSashTextView.setText(sashText);
		}
		noadsSashTextView.setAnimation(rotateAnimation);
		
		if (freeButtonText != null) {
			freeButton.setText(freeButtonText);
		}
		
		if(upgradeId != null && mainProxy.getPurchaseManager()!=null) {
			
			// The store price replaces the literal "$0.99" in the promo_paid string; a null price
			// leaves the button text unchanged.
			String price = mainProxy.getPurchaseManager().getPrice(upgradeId);
			if(price != null) {
				paidButton.setText(
						mainProxy.getString(R.string.promo_paid)
						.replace("$0.99", price));
			}
			
		}
		
		((TextView)mainProxy.findViewById(R.id.promotextview)).setText(promoText);

		return true;
	}
	
	@Override
	protected final boolean onHide() {
		viewHandler.hideView();
		// The container is looked up again rather than kept, as in the panel view.
		ViewGroup container = (ViewGroup) this.mainProxy.findViewById(containerId);
		
		container.setOnTouchListener(null);
		container.setVisibility(View.GONE);
		if (container.getChildCount() > 0) {
			container.removeAllViews();
		}
		promoView.setVisibility(View.GONE);
		promoView = null;

		// Posting defers the report until after the hide completes, and it carries the
		// promoLaunched value current at that time.
		container.post(new Runnable() {
			
			@Override
			public void run() {
				mainProxy.hasPromoLaunchedAnything(promoLaunched);
			}
		});
		
		return true;
	}

}
