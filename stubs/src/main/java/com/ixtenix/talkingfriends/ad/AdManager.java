/*
 * Stand-in for the ad service's banner manager (ad services are not rebuilt): it shows no ads.
 * The nested interfaces are the ones the main activity implements for the ad code.
 */
package com.ixtenix.talkingfriends.ad;

import android.app.Activity;
import android.content.Context;
import android.content.Intent;
import android.content.SharedPreferences;
import android.view.View;
import android.view.ViewGroup;


public class AdManager {

	public static final String[] availableProviders = {"None available"};

	public interface OnBackPressedListener {
		boolean onBackPressed();
	}

	public interface OnWindowFocusChangedListener {
		void onWindowFocusChanged(boolean hasFocus);
	}

	public interface StartActivityIntercept {
		boolean startActivityForResult(Intent intent, int requestCode);
	}

	public interface FindContentIntercept {
		View findContentView(ViewGroup contentView);
	}

	public interface AdManagerCallback {
		Interstitial getInterstitial();

		void interstitialLoaded();

		void interstitialShown();

		boolean canShowInterstitial();

		void premiumShown();

		boolean canShowPremium();

		boolean ignoreInterstitialLoadInterval();

		void houseAdClicked();

		AdManager getAdManager();

		Activity getActivity();

		boolean shouldStartAdsImmediately();

		boolean isRecording();

		void setOnBackPressedListener(OnBackPressedListener listener);

		void addOnBackPressedListener(OnBackPressedListener listener);

		void removeOnBackPressedListener(OnBackPressedListener listener);

		void stopDrawing();

		void startDrawing();

		boolean isInDebugMode();

		String getAppName();

		void logEvent(String eventName, Object... eventData);

		void addOnWindowFocusChangedListener(OnWindowFocusChangedListener listener);

		void removeOnWindowFocusChangedListener(OnWindowFocusChangedListener listener);

		void addStartActivityIntercept(StartActivityIntercept intercept);

		void removeStartActivityIntercept(StartActivityIntercept intercept);

		void addFindContentIntercept(FindContentIntercept intercept);

		void removeFindContentIntercept(FindContentIntercept intercept);

		void incMenuDisabled();

		void decMenuDisabled();

		void softPause();

		void softResume();

		boolean isAppSoftPaused();

		void setupBackground(boolean dim);

		void removeOtherViews();

		String getPreferencesName();

		String getSharedPreferencesName();

		SharedPreferences getPreferences();

		void forceGridCheck();
	}

	public static void fitHeight(boolean fit) {
	}

	public static void setAgeGateState(Context context, int state) {
	}

	public void showAds() {
	}

	public void hideAds() {
	}

	public void onPause() {
	}

	public void onResume() {
	}
}
