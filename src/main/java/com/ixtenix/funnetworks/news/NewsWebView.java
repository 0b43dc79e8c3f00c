/*
 * A WebView that shares SoftHTMLNewsViewHelper's layoutDone flag, so when showInternal resets that
 * flag, the next layout calls Init() again.
 */
package com.ixtenix.funnetworks.news;

import android.content.Context;
import android.webkit.WebView;

// Calls Init() in the page after the first layout or any layout change.
final class NewsWebView extends WebView {

    final SoftHTMLNewsViewHelper helper;

    NewsWebView(final SoftHTMLNewsViewHelper helper, final Context context) {
		super(context);
		this.helper = helper;
	}
	
	@Override
	protected final void onLayout(final boolean changed, final int l, final int t, final int r, final int b) {
		super.onLayout(changed, l, t, r, b);
		if (changed || !helper.layoutDone) {
			helper.layoutDone = true;
			// Posting defers the JavaScript call until after onLayout returns, and any exception
			// from it is ignored.
			post(new Runnable() {
				public void run() {
					try {
						loadUrl("javascript:Init();");
					} catch (Exception ignore) {
					}
				}
			});
		}
	}
}
