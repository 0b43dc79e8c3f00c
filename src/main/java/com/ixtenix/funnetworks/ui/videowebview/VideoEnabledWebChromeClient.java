/*
 * Swaps the page for the full-screen video view that the WebView offers. onShowCustomView stores
 * the view and its callback, hides the page and adds the video to videoLayout. onHideCustomView
 * undoes this and tells the WebView through the stored callback. A non-null videoView marks full
 * screen, and each change is reported to the optional fullscreen callback.
 */
package com.ixtenix.funnetworks.ui.videowebview;

import android.view.View;
import android.view.ViewGroup;
import android.webkit.WebChromeClient;

/**
 * Full-screen HTML5 video for a VideoEnabledWebView: the video view that the WebView hands over
 * is shown in videoLayout while nonVideoLayout (the page) is hidden, and put back when the video
 * leaves full screen. loadingView is shown while a video loads.
 */
public class VideoEnabledWebChromeClient extends WebChromeClient {

	public interface ToggledFullscreenCallback {
		void toggledFullscreen(boolean fullscreen);
	}

	private final View nonVideoLayout;
	private final ViewGroup videoLayout;
	private final View loadingView;

	private View videoView;
	private CustomViewCallback videoViewCallback;
	private ToggledFullscreenCallback toggledFullscreenCallback;

	public VideoEnabledWebChromeClient(View nonVideoLayout, ViewGroup videoLayout, View loadingView, VideoEnabledWebView webView) {
		this.nonVideoLayout = nonVideoLayout;
		this.videoLayout = videoLayout;
		this.loadingView = loadingView;
	}

	public void setOnToggledFullscreen(ToggledFullscreenCallback callback) {
		this.toggledFullscreenCallback = callback;
	}

	@Override
	public void onShowCustomView(View view, CustomViewCallback callback) {
		// Only one video can be full screen. A second offer is refused at once by telling the
		// WebView its view was hidden.
		if (videoView != null) {
			callback.onCustomViewHidden();
			return;
		}
		videoView = view;
		videoViewCallback = callback;
		// INVISIBLE rather than GONE keeps the page's place in the layout while the video covers
		// it.
		nonVideoLayout.setVisibility(View.INVISIBLE);
		videoLayout.addView(view, new ViewGroup.LayoutParams(ViewGroup.LayoutParams.MATCH_PARENT, ViewGroup.LayoutParams.MATCH_PARENT));
		videoLayout.setVisibility(View.VISIBLE);
		if (toggledFullscreenCallback != null) {
			toggledFullscreenCallback.toggledFullscreen(true);
		}
	}

	@Override
	public void onHideCustomView() {
		// With no video in full screen there is nothing to undo, so a repeated hide is ignored.
		if (videoView == null) {
			return;
		}
		videoLayout.setVisibility(View.INVISIBLE);
		videoLayout.removeView(videoView);
		nonVideoLayout.setVisibility(View.VISIBLE);
		// Clearing videoView lets the next onShowCustomView be accepted.
		videoView = null;
		if (videoViewCallback != null) {
			videoViewCallback.onCustomViewHidden();
			videoViewCallback = null;
		}
		if (toggledFullscreenCallback != null) {
			toggledFullscreenCallback.toggledFullscreen(false);
		}
	}

	@Override
	public View getVideoLoadingProgressView() {
		// Without a loadingView, the WebView's default progress view is used.
		if (loadingView == null) {
			return super.getVideoLoadingProgressView();
		}
		loadingView.setVisibility(View.VISIBLE);
		return loadingView;
	}
}
