/*
 * A layout holding a header, close and settings buttons, a progress bar and a WebView that shows
 * pages for the info overlay. onFinishInflate looks up the child views, init wires the state
 * manager, sizing, touch listeners and web client, and destroyView tears the WebView down; init
 * must run after inflation and before the other methods, and none of them may be called after
 * destroyView. Button releases become CLOSE or BUTTON_MORE_SETTINGS actions on the state manager,
 * and only while onActivate has left the buttons enabled.
 */
package com.ixtenix.talkingfriends.gui.view.infowebview;

import android.content.Context;
import android.content.Intent;
import android.graphics.Bitmap;
import android.graphics.Color;
import android.net.Uri;
import android.os.Build;
import android.text.method.LinkMovementMethod;
import android.util.AttributeSet;
import android.view.MotionEvent;
import android.view.View;
import android.webkit.WebChromeClient;
import android.webkit.WebSettings;
import android.webkit.WebView;
import android.webkit.WebViewClient;
import android.widget.LinearLayout;
import android.widget.TextView;

import com.ixtenix.funnetworks.ui.event.ActivateListener;
import com.ixtenix.funnetworks.ui.event.ButtonOnActionTouchListener;
import com.ixtenix.talkingfriends.R;
import com.ixtenix.talkingfriends.ui.state.UiStateManager;

public class InfoWebWebView extends LinearLayout implements ActivateListener {

	private UiStateManager stateManager;

	private View closeButton;
	private TextView headerTitle;
	private View loadingProgressBar;
	private WebView webView;
	private View moreSettingsButton;

    private TextView linkText;
    private TextView privacyPolicyLink;

	public InfoWebWebView(Context context) {
		super(context);
	}

	public InfoWebWebView(Context context, AttributeSet attrs) {
		super(context, attrs);
	}

	@Override
	protected void onFinishInflate() {
		super.onFinishInflate();
		closeButton = findViewById(R.id.infoWebButtonClose);
		headerTitle = (TextView) findViewById(R.id.infoWebHeaderTitle);
		loadingProgressBar = findViewById(R.id.infoWebWebViewLoadingProgresBar);
		webView = (WebView) findViewById(R.id.infoWebWebView);
		moreSettingsButton = findViewById(R.id.infoWebButtonMoreSettingsWebState);
        linkText = (TextView) findViewById(R.id.infoWebLinkLink);
        privacyPolicyLink = (TextView) findViewById(R.id.infoWebLinkPrivacyPolicyAndEULA);
	}

	public void init(UiStateManager stateManager, boolean stretch,
			final boolean openExternally, boolean useHwLayer) {
		this.stateManager = stateManager;

		// Without stretching, the view gets a fixed size of 540 by 810 density-independent pixels,
		// rounded to pixels: at density 2.0 that is 1080 by 1620. getLayoutParams must be non-null
		// here, so the view already has to sit in a parent.
		if (!stretch) {
			final float scale = getResources().getDisplayMetrics().density;
			getLayoutParams().width = (int) (540 * scale + 0.5f);
			getLayoutParams().height = (int) (810 * scale + 0.5f);
		}

        // Both link texts may be absent from the layout; LinkMovementMethod makes the links inside
        // them tappable.
        if(linkText != null){
            linkText.setMovementMethod(LinkMovementMethod.getInstance());
        }

        if(privacyPolicyLink != null){
            privacyPolicyLink.setMovementMethod(LinkMovementMethod.getInstance());
        }

		closeButton.setOnTouchListener(new ButtonOnActionTouchListener() {
			@Override
			public void onRelease(View v, MotionEvent event) {
				super.onRelease(v, event);
				// The enabled check means onDeactivate blocks closing even though the listener
				// stays attached.
				if (v.isEnabled()) {
					InfoWebWebView.this.stateManager
							.fireAction(InfoWebActions.CLOSE);
				}
			}
		});

        webView.setBackgroundColor(Color.TRANSPARENT);
        if (useHwLayer && Build.VERSION.SDK_INT >= 11) {
        	webView.setLayerType(View.LAYER_TYPE_SOFTWARE, null);
        }
        webView.setLongClickable(true);
        // Returning true swallows long presses, so the WebView's own long-press handling does not
        // run.
        webView.setOnLongClickListener(new OnLongClickListener() {
			@Override
			public boolean onLongClick(View v) {
				return true;
			}
		});
        webView.setWebChromeClient(new WebChromeClient());
		webView.setWebViewClient(new WebViewClient() {

			@Override
			public void onPageStarted(WebView view, String url, Bitmap favicon) {
				super.onPageStarted(view, url, favicon);
				// The progress bar field is nulled in destroyView, so each page callback checks it
				// first.
				if (loadingProgressBar != null) {
					loadingProgressBar.setVisibility(View.VISIBLE);
				}
			}

			@Override
			public void onPageFinished(WebView view, String url) {
				super.onPageFinished(view, url);
				if (loadingProgressBar != null) {
					loadingProgressBar.setVisibility(View.GONE);
				}
			}

			@Override
			public void onReceivedError(WebView view, int errorCode,
					String description, String failingUrl) {
				super.onReceivedError(view, errorCode, description, failingUrl);
				if (loadingProgressBar != null) {
					loadingProgressBar.setVisibility(View.GONE);
				}
			}

			@Override
			public boolean shouldOverrideUrlLoading(WebView view, String url) {
				// A URL goes to an external activity when it is not http or https, when
				// openExternally is set, or when it carries the o7browser flag; for example a
				// mailto link, or an https link with o7browser=true even when openExternally is
				// false. If no activity takes it, it loads in the WebView. Returning true keeps
				// the WebView from loading the URL by itself as well.
				if (!((url.startsWith("http://") || url.startsWith("https://")) && !openExternally)
						|| url.contains("o7browser=true")) {
					Intent intent = new Intent(Intent.ACTION_VIEW);
					intent.setData(Uri.parse(url));
					try {
						getContext().startActivity(intent);
					} catch (Exception e) {
						view.loadUrl(url);
					}
				} else {
					view.loadUrl(url);
				}
				return true;
			}
		});
		webView.getSettings().setJavaScriptEnabled(true);
		webView.getSettings().setPluginState(WebSettings.PluginState.ON);

		moreSettingsButton
				.setOnTouchListener(new ButtonOnActionTouchListener() {
					@Override
					public void onRelease(View v, MotionEvent event) {
						super.onRelease(v, event);
						if (v.isEnabled()) {
							InfoWebWebView.this.stateManager
									.fireAction(InfoWebActions.BUTTON_MORE_SETTINGS);
						}
					}
				});

		onActivate();
	}

	public void destroyView() {
		// onDeactivate must run first, as it uses the buttons that are nulled right after.
		onDeactivate();

		closeButton = null;
		moreSettingsButton = null;
		headerTitle = null;
		loadingProgressBar = null;

		webView.stopLoading();
		webView.destroy();
		webView = null;
	}

	public void loadUrl(String url) {
		webView.loadUrl(url);
	}

	public void setHeaderTitle(String title) {
		headerTitle.setText(title);
	}

	public void setHeaderTitle(int titleRsc) {
		headerTitle.setText(titleRsc);
	}

	@Override
	public void onActivate() {
		closeButton.setEnabled(true);
		moreSettingsButton.setEnabled(true);
	}

	public void setShowChildModeSwitch(boolean show) {
		// Title and settings button are shown alternately: with the child-mode switch on, the
		// title shows and the settings button is hidden.
		headerTitle.setVisibility(show ? VISIBLE : GONE);
		moreSettingsButton.setVisibility(show ? GONE : VISIBLE);
	}
	
	@Override
	public void onDeactivate() {
		closeButton.setEnabled(false);
		moreSettingsButton.setEnabled(false);
	}

	public void showLoadingProgressBar(boolean visible) {
		if (loadingProgressBar != null) {
			if (visible) {
				loadingProgressBar.setVisibility(View.VISIBLE);
			} else {
				loadingProgressBar.setVisibility(View.GONE);
			}
		}
	}
}
