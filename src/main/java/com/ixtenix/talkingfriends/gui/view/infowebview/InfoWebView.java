/*
 * Holds the info screen's main panel and a web panel created on demand, both driven by one
 * UiStateManager. init must run before loadUrlWithTitle, which inflates the stub once and then
 * swaps visibility so only the web panel shows.
 */
package com.ixtenix.talkingfriends.gui.view.infowebview;

import android.content.Context;
import android.util.AttributeSet;
import android.view.ViewStub;
import android.widget.FrameLayout;

import com.ixtenix.talkingfriends.R;
import com.ixtenix.talkingfriends.ui.state.UiStateManager;

/**
 * Root of the info screen (layout info_web): the main panel with its buttons, and the web panel,
 * inflated from its stub the first time a page is loaded.
 */
public class InfoWebView extends FrameLayout {

	private UiStateManager stateManager;
	/**
	 * Passed to the web panel when it is inflated; a change after the first page has no effect.
	 */
	private boolean stretch;
	private InfoWebMainView mainView;
	/**
	 * Null until the first loadUrlWithTitle; package-private, so classes of this package can read
	 * it.
	 */
	InfoWebWebView webView;

	public InfoWebView(Context context, AttributeSet attrs) {
		super(context, attrs);
	}

	public void init(UiStateManager stateManager, String prefsName, boolean stretch) {
		this.stateManager = stateManager;
		this.stretch = stretch;
		mainView = (InfoWebMainView) findViewById(R.id.infoWebMainView);
		mainView.init(stateManager, prefsName);
	}

	public InfoWebMainView getMainView() {
		return mainView;
	}

	public void loadUrlWithTitle(String title, String url) {
		if (webView == null) {
			// ViewStub.inflate replaces the stub in the layout, so it can run only once; the null
			// check stops later calls from looking for it again.
			webView = (InfoWebWebView) ((ViewStub) findViewById(R.id.infoWebWebViewStub)).inflate();
			webView.init(stateManager, stretch, false, false);
		}
		webView.setHeaderTitle(title);
		webView.loadUrl(url);
		mainView.setVisibility(GONE);
		webView.setVisibility(VISIBLE);
	}

	/**
	 * Does nothing before any page has been loaded.
	 */
	public void showLoadingProgressBar(boolean visible) {
		if (webView != null) {
			webView.showLoadingProgressBar(visible);
		}
	}

	public void destroyView() {
		if (webView != null) {
			webView.destroyView();
		}
	}
}
