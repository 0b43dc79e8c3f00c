/*
 * Wires the info screen's main panel buttons to a UiStateManager. init binds each button to
 * handleButtonClick, which turns the three page buttons into an action carrying a title-and-URL
 * Pair and fires the others without data. The shop and website URLs live in fields that setUrlShop
 * and setUrlWebsite fill; these setters also show or hide their buttons. init resets both URLs to
 * null, so the owner must set URLs and show optional buttons after init. The child mode switch
 * starts from the "childMode" preference.
 */
package com.ixtenix.talkingfriends.gui.view.infowebview;

import android.content.Context;
import android.util.AttributeSet;
import android.util.Pair;
import android.view.View;
import android.widget.CompoundButton;
import android.widget.LinearLayout;

import com.ixtenix.talkingfriends.R;
import com.ixtenix.talkingfriends.ui.state.UiStateManager;

/**
 * Main panel of the info screen (layout info_web_main_view). Each button fires its InfoWebActions;
 * the page buttons hand over their title and URL, and a page button without a URL is hidden.
 */
public class InfoWebMainView extends LinearLayout {

	/**
	 * A bundled asset page, so the how-to-play action always has a URL and always fires.
	 */
	static final String HOW_TO_PLAY_URL = "file:///android_asset/info/howtoplay.html";

	/**
	 * Set by init; handleButtonClick fires every action through it.
	 */
	private UiStateManager stateManager;
	/**
	 * Null while the shop button is hidden; fireUrl then drops the click.
	 */
	private String urlShop;
	private String urlWebsite;

	public InfoWebMainView(Context context, AttributeSet attrs) {
		super(context, attrs);
	}

	/**
	 * Needs the layout already inflated, as it finds children by id; the switch state is read with
	 * mode 0 and defaults to false.
	 */
	void init(UiStateManager stateManager, String prefsName) {
		this.stateManager = stateManager;
		fireOnClick(R.id.infoWebButtonUrlShop, InfoWebActions.BUTTON_URL_SHOP);
		fireOnClick(R.id.infoWebButtonUrlWebsite, InfoWebActions.BUTTON_URL_WEBSITE);
		fireOnClick(R.id.infoWebButtonHowToPlay, InfoWebActions.BUTTON_HOW_TO_PLAY);
		fireOnClick(R.id.infoWebButtonAchievements, InfoWebActions.BUTTON_ACHIEVEMENTS);
		fireOnClick(R.id.infoWebButtonNoAds, InfoWebActions.BUTTON_NO_ADS);
		fireOnClick(R.id.infoWebButtonMoreSettings, InfoWebActions.BUTTON_MORE_SETTINGS);
		fireOnClick(R.id.infoWebButtonChildMode, InfoWebActions.BUTTON_CHILD_MODE);
		fireOnClick(R.id.infoWebButtonClose, InfoWebActions.CLOSE);
		((CompoundButton) findViewById(R.id.infoWebButtonChildModeSwitch))
				.setChecked(getContext().getSharedPreferences(prefsName, 0).getBoolean("childMode", false));
		// Hides the optional buttons until the owner knows the URLs and which features are on.
		setUrlShop(null);
		setUrlWebsite(null);
		showButtonAchievements(false);
		showNoAdsButton(false);
	}

	/**
	 * The action is final so the anonymous listener can capture it.
	 */
	private void fireOnClick(int buttonId, final InfoWebActions action) {
		findViewById(buttonId).setOnClickListener(new OnClickListener() {
			@Override
			public void onClick(View v) {
				handleButtonClick(action);
			}
		});
	}

	/**
	 * Page buttons go through fireUrl with their title resource; every other action, CLOSE
	 * included, is fired without data.
	 */
	public void handleButtonClick(InfoWebActions action) {
		switch (action) {
			case BUTTON_URL_SHOP:
				fireUrl(action, R.string.info_web_button_store, urlShop);
				break;
			case BUTTON_URL_WEBSITE:
				fireUrl(action, R.string.info_web_button_website, urlWebsite);
				break;
			case BUTTON_HOW_TO_PLAY:
				fireUrl(action, R.string.info_web_button_how_to_play, HOW_TO_PLAY_URL);
				break;
			default:
				stateManager.fireAction(action);
		}
	}

	/**
	 * Fires a Pair of localized title and URL, which InfoWebMainState passes on to the web state;
	 * with a null URL nothing is fired.
	 */
	private void fireUrl(InfoWebActions action, int titleRes, String url) {
		if (url != null) {
			stateManager.fireAction(action, new Pair<String, String>(getContext().getString(titleRes), url));
		}
	}

	/**
	 * Null both clears the URL and hides the button; GONE takes no layout space.
	 */
	public void setUrlShop(String url) {
		urlShop = url;
		findViewById(R.id.infoWebButtonUrlShop).setVisibility(url != null ? VISIBLE : GONE);
	}

	public void setUrlWebsite(String url) {
		urlWebsite = url;
		findViewById(R.id.infoWebButtonUrlWebsite).setVisibility(url != null ? VISIBLE : GONE);
	}

	/**
	 * Changes only whether the button is enabled; showButtonAchievements decides whether it
	 * appears at all.
	 */
	public void updateButtonAchievements(boolean available) {
		findViewById(R.id.infoWebButtonAchievements).setEnabled(available);
	}

	public void showButtonAchievements(boolean show) {
		findViewById(R.id.infoWebButtonAchievements).setVisibility(show ? VISIBLE : GONE);
	}

	public void showNoAdsButton(boolean show) {
		findViewById(R.id.infoWebButtonNoAds).setVisibility(show ? VISIBLE : GONE);
	}

	/**
	 * Toggles the button that opens the child mode screen (infoWebButtonChildMode), not the switch
	 * seeded in init.
	 */
	public void setShowChildModeSwitch(boolean show) {
		findViewById(R.id.infoWebButtonChildMode).setVisibility(show ? VISIBLE : GONE);
	}
}
