/*
 * Stand-in for the Messenger SDK's share call (the SDK is not served in this form): it sends the
 * content to the Messenger app with ACTION_SEND, for a result.
 */
package com.facebook.messenger.sdk;

import android.app.Activity;
import android.content.Intent;

public class MessengerUtils {

	/**
	 * False, and nothing started, when no Messenger activity takes the content.
	 */
	public static boolean shareToMessenger(Activity activity, int requestCode, ShareToMessengerParams params) {
		Intent intent = new Intent(Intent.ACTION_SEND);
		intent.setPackage("com.facebook.orca");
		intent.setType(params.mimeType);
		intent.putExtra(Intent.EXTRA_STREAM, params.uri);
		if (intent.resolveActivity(activity.getPackageManager()) == null) {
			return false;
		}
		activity.startActivityForResult(intent, requestCode);
		return true;
	}
}
