package com.ixtenix.talkingfriends.settings;

import android.content.Context;
import android.os.Environment;

/**
 * The build's settings: store channel, which prompts and features are on, and the server the app
 * talks to.
 */
public class BaseSettings {

	public String getChannel() {
		return "";
	}

	public boolean isPushDialogEnabled() {
		return true;
	}

	public boolean arePushNotificationsEnabled() {
		return true;
	}

	public static boolean isOffersEnabled() {
		return false;
	}

	public static boolean isFreeButtonEnabled() {
		return true;
	}

	public static boolean isSdCardAvailable() {
		return Environment.MEDIA_MOUNTED.equals(Environment.getExternalStorageState());
	}

	public static String getRateThisAppUrl(Context context) {
		return "market://details?id=" + context.getPackageName();
	}

	/**
	 * A server that stands in for the real hosts (preferences "prefs", key "serverUrl"), e.g.
	 * "http://host:port"; null when the real hosts are used.
	 */
	public String getServerUrl(Context context) {
		return context.getSharedPreferences("prefs", Context.MODE_PRIVATE).getString("serverUrl", null);
	}
}
