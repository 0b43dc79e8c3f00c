/*
 * Shows and tears down an info overlay inside the main proxy's soft-view container, driving it
 * through a UiStateManager that starts in a main state and can move to a web state. showInternal
 * inflates the view, feeds it the URLs, achievement and child-mode settings stored on this helper,
 * and hides the rendering surface; hideInternal removes the view and shows the surface again.
 * Values given to the setters are kept in fields so they survive between shows and are applied on
 * the next showInternal, while onGridUpdate and setShowChildModeSwitch also push into a view that
 * is currently shown. Back and cancel are turned into state-manager actions rather than closing
 * directly.
 */
package com.ixtenix.talkingfriends.gui.view.infowebview;

import android.content.Context;
import android.content.SharedPreferences;
import android.view.MotionEvent;
import android.view.View;
import android.view.ViewGroup;

import com.ixtenix.funnetworks.game.GameCenter;
import com.ixtenix.funnetworks.ui.AbstractSoftViewHelper;
import com.ixtenix.talkingfriends.MainProxy;
import com.ixtenix.talkingfriends.R;
import com.ixtenix.talkingfriends.TalkingFriendsApplication;
import com.ixtenix.talkingfriends.ui.state.UiAction;
import com.ixtenix.talkingfriends.ui.state.UiState;
import com.ixtenix.talkingfriends.ui.state.UiStateManager;

public class InfoWebViewHelper extends AbstractSoftViewHelper {

	public InfoWebView infoWebView;
	private ViewGroup container;
	/**
	 * Kept even while no view exists so that showInternal can reapply the last value.
	 */
	boolean showChildModeSwitch = true;
	UiStateManager stateManager;

	private InfoWebMainState mainState;
	InfoWebWebState webState;
	private String websiteUrl;
	private String shopUrl;
	private boolean showAchievements;
	private GameCenter gameCenter;
	/**
	 * Set on every show; the web state clears it when it leaves for the settings activity.
	 */
	boolean active = true;
	/**
	 * Only its presence is checked here: when non-null, showInternal shows the no-ads button.
	 */
	Runnable noAdsCallback;
	MainProxy mainProxy;
	
	public InfoWebViewHelper(MainProxy mainProxy) {
		this.mainProxy = mainProxy;
		
		container = mainProxy.softViewContainer;

		stateManager = new UiStateManager();
		mainState = new InfoWebMainState(this);
		webState = new InfoWebWebState(this);
	}

	@Override
	protected final boolean isCancelable() {
		return true;
	}

	@Override
	protected final void showInternal() {
		active = true;
		stateManager.fireAction(mainState, InfoWebActions.START);

		infoWebView = (InfoWebView) View.inflate(mainProxy,
				R.layout.info_web, null);
		infoWebView.init(stateManager, mainProxy.getPreferencesName(), !mainProxy.isXLargeLayout());
		container.addView(infoWebView);
		container.setVisibility(View.VISIBLE);
		// Consuming every touch on the container keeps taps from reaching views beneath the
		// overlay.
		container.setOnTouchListener(new View.OnTouchListener() {
			@Override
			public boolean onTouch(View view, MotionEvent event) {
				return true;
			}
		});

		if (shopUrl != null) {
			infoWebView.getMainView().setUrlShop(shopUrl);
		}
		if (websiteUrl != null) {
			infoWebView.getMainView().setUrlWebsite(websiteUrl);
		}

        // The rendering surface stays hidden while the overlay is up and is made visible again in
        // hideInternal.
        TalkingFriendsApplication.getSurface().setVisibility(View.GONE);
        
        if(gameCenter != null) {
        	infoWebView.getMainView().updateButtonAchievements(gameCenter.areAchievementsAvailable());
        }
        
        if (noAdsCallback != null) {
			MainProxy.isDebugOff();
        	infoWebView.getMainView().showNoAdsButton(true);
        }
        
        refreshAchievementsButton();
        setShowChildModeSwitch(showChildModeSwitch);
	}

	@Override
	protected final void hideInternal() {
		stateManager.fireAction((UiState)null, (UiAction)null);
		container.removeView(infoWebView);
		container.setVisibility(View.GONE);
		// The view is destroyed after it leaves the container, and the field is then nulled, which
		// the null checks in the other methods rely on.
		infoWebView.destroyView();
		infoWebView = null;
		
        TalkingFriendsApplication.getSurface().setVisibility(View.VISIBLE);
	}

	@Override
	protected final void cancelInternal() {
		stateManager.fireAction(InfoWebActions.CLOSE);
	}

	@Override
	protected final boolean onBackPressed() {
		stateManager.fireAction(InfoWebActions.BACK);
		// Returning true marks the back press as handled; the overlay closes only if the current
		// state acts on BACK.
		return true;
	}

	public void close() {
		mainProxy.checkAndCloseSoftView(-1);
	}

	public void onGridUpdate() {
		// Only keys present in the preferences overwrite the stored URLs, so a missing key keeps
		// the previous value rather than clearing it; when the view is shown, both URLs and the
		// achievements button are pushed to it.
		SharedPreferences prefs = mainProxy
				.getSharedPreferences("prefs", Context.MODE_PRIVATE);
		if (prefs.contains("infoShopUrl")) {
			shopUrl = prefs.getString("infoShopUrl", null);
		}
		if (prefs.contains("infoWebsiteUrl")){
			websiteUrl = prefs.getString("infoWebsiteUrl", null);
		}
		if (infoWebView != null && infoWebView.getMainView() != null) {
			infoWebView.getMainView().setUrlShop(shopUrl);
			infoWebView.getMainView().setUrlWebsite(websiteUrl);
			refreshAchievementsButton();
		}
	}

	private void refreshAchievementsButton() {
		if (infoWebView != null && infoWebView.getMainView() != null) {
			if (showAchievements) {
				infoWebView.getMainView().showButtonAchievements(true);
				// With achievements shown and a shop URL known, the website URL is set to null in
				// the view; without a shop URL the website URL is left as it is.
				if (shopUrl != null) {
					infoWebView.getMainView().setUrlWebsite(null);
				}
			} else {
				infoWebView.getMainView().showButtonAchievements(false);
			}
		}
	}

	public void updateButtonAchievements(boolean show){
		if(infoWebView != null && infoWebView.getMainView() != null) {
			infoWebView.getMainView().updateButtonAchievements(show);
		}
	}
	
	public void setShowChildModeSwitch(boolean show) {
		showChildModeSwitch = show;
		if (infoWebView != null && infoWebView.getMainView() != null) {
			infoWebView.getMainView().setShowChildModeSwitch(show);
		}
	}

	/**
	 * Only stored; it takes effect at the next showInternal or onGridUpdate.
	 */
	public void setShowAchievements(boolean show){
		showAchievements = show;
	}

	public void setGameCenter(GameCenter gameCenter) {
		this.gameCenter = gameCenter;
	}

	public void setButtonNoAdsCallback(Runnable callback) {
		noAdsCallback = callback;
	}

	
}
