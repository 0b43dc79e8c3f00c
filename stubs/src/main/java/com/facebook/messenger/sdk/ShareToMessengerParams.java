/*
 * Stand-in for the Messenger SDK's share parameters (the SDK is not served in this form): the
 * content to share and its mime type.
 */
package com.facebook.messenger.sdk;

import android.net.Uri;

public class ShareToMessengerParams {

	public final Uri uri;
	public final String mimeType;

	public ShareToMessengerParams(Uri uri, String mimeType) {
		this.uri = uri;
		this.mimeType = mimeType;
	}
}
