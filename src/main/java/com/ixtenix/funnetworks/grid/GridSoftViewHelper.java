/*
 * Shows a grid web page in a container view. setLoadUrl makes canShow true. showInternal inflates
 * grid_html into an empty container, blocks touches behind it, loads the page with landscape and
 * timestamp parameters, and wires the close button. hideInternal undoes any forced portrait,
 * empties and hides the container, and notifies GridManager. A link tapped in the page hides the
 * view and then either opens the URL, or, when a subclass enables auto-hide, stores it and calls
 * showInstruction so that openUrl can open it later.
 */
package com.ixtenix.funnetworks.grid;

import android.app.Activity;
import android.content.pm.ActivityInfo;
import android.content.res.Configuration;
import android.net.Uri;
import android.os.Build;
import android.view.MotionEvent;
import android.view.View;
import android.view.ViewGroup;
import android.webkit.WebView;
import android.webkit.WebViewClient;

import com.ixtenix.funnetworks.R;
import com.ixtenix.funnetworks.ui.AbstractSoftViewHelper;
import com.ixtenix.funnetworks.ui.event.ButtonOnActionTouchListener;
import com.ixtenix.funnetworks.util.ActionUtils;

public abstract class GridSoftViewHelper extends AbstractSoftViewHelper {
	
    protected Activity activity;
    /**
     * Set when showInternal forced portrait; hideInternal switches back to landscape and clears
     * it.
     */
    private boolean landscapeForced = false;
    private int containerId;
    /**
     * While null, canShow is false and showInternal does nothing.
     */
    private String loadUrl = null;
    /**
     * Held by the auto-hide path until openUrl is called.
     */
    private String urlToOpen;

    public GridSoftViewHelper(Activity activity, int containerId) {
        this.activity = activity;
        this.containerId = containerId;
    }

	@Override
	public final boolean canShow() {
		return loadUrl != null;
	}
	
	@Override
	protected final boolean handleHideRequest() {
		// Delegates to the subclass's hideImpl and reports the request as handled.
		hideImpl();
		return true;
	}

	@Override
	protected final void cancelInternal() {
		/* do nothing */
	}

    /**
     * Default hooks: no-op init and instruction, and auto-hide off, so tapped links open
     * immediately.
     */
    public void init() {
    }

    public void showInstruction() {
    }

    public boolean isAutoHideEnabled() {
        return false;
    }

    public void setUrlToOpen(String urlToOpen) {
        this.urlToOpen = urlToOpen;
    }

    public void openUrl() {
        openUrlInApp(urlToOpen);
    }

    /**
     * Parses the string with Uri.parse, hands it to ActionUtils.openUri, and returns true whatever
     * that call does.
     */
    public final boolean openUrlInApp(String uri) {
        ActionUtils.openUri(activity, Uri.parse(uri));
        return true;
    }

    public void setLoadUrl(String loadUrl) {
        this.loadUrl = loadUrl;
    }
	
	@Override
    public void showInternal() {
        if (loadUrl != null) {
            ViewGroup viewRoot;

            // find desired container view
            if (host == null) {
                // The container is looked up in host when one is set, otherwise in the activity.
                viewRoot = (ViewGroup) activity.findViewById(containerId);
            } else {
                viewRoot = (ViewGroup) host.findViewById(containerId);
            }

            // check if container is full
            if (viewRoot.getChildCount() <= 0) {

                // make whole screen un-touchable
                viewRoot.setOnTouchListener(new View.OnTouchListener() {
                    public final boolean onTouch(View v, MotionEvent event) {
                        // return true to consume all touch events
                        return true;
                    }
                });
                // Portrait is forced only in landscape when scaleFactor is "1.0"; landscapeForced
                // then also keeps "&landscape=true" out of the URL.
                if (activity.getResources().getConfiguration().orientation == Configuration.ORIENTATION_LANDSCAPE
                        && activity.getString(R.string.scaleFactor).equals("1.0")) {
                    landscapeForced = true;
                    activity.setRequestedOrientation(ActivityInfo.SCREEN_ORIENTATION_PORTRAIT);
                }

                // inflate view
                if (host == null) {
                    activity.getLayoutInflater().inflate(R.layout.grid_html, viewRoot);
                } else {
                    host.getLayoutInflater().inflate(R.layout.grid_html, viewRoot);
                }

                WebView webView = (WebView) viewRoot.findViewById(R.id.gridWebView);

                webView.setWebViewClient(new O7WebViewClient());

                // Software layer type is set on API 11 and later.
                if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.HONEYCOMB) {
                    webView.setLayerType(View.LAYER_TYPE_SOFTWARE, null);
                }

                // JavaScript is needed for the Init() call after the first page. The URL below
                // appends "&landscape=true" only in unforced landscape, plus requestTs set to the
                // current millis; both begin with "&", so loadUrl is expected to carry a query
                // already.
                webView.getSettings().setJavaScriptEnabled(true);

                // load url
                webView.loadUrl(loadUrl
                        + (activity.getResources().getConfiguration().orientation == Configuration.ORIENTATION_LANDSCAPE
                        && !landscapeForced ? "&landscape=true" : "")
                        + "&requestTs=" + System.currentTimeMillis());

                // close button
                View closeGridHtml = viewRoot.findViewById(R.id.closeGridHtml);

                // The touch listener reacts on release by hiding through the subclass and logging
                // GridClose.
                closeGridHtml
                    .setOnTouchListener(new ButtonOnActionTouchListener() {
                        public void onRelease(View v, MotionEvent event) {
                            super.onRelease(v, event);
                            hideImpl();
                            logEvent("GridClose");
                        }
                });

                // make visible
                viewRoot.setVisibility(View.VISIBLE);

            }
        }
    }

	@Override
	public void hideInternal() {
        // Undoes the portrait lock from showInternal, using sensor landscape on API 9 and later.
        if (landscapeForced) {
            landscapeForced = false;

            if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.GINGERBREAD) {
                activity.setRequestedOrientation(ActivityInfo.SCREEN_ORIENTATION_SENSOR_LANDSCAPE);
            } else {
                activity.setRequestedOrientation(ActivityInfo.SCREEN_ORIENTATION_LANDSCAPE);
            }
        }

        ViewGroup viewRoot;

        if (host == null) {
            viewRoot = (ViewGroup) activity.findViewById(containerId);
        } else {
            viewRoot = (ViewGroup) host.findViewById(containerId);
        }

        // Emptying the container lets the next showInternal pass its child-count check.
        viewRoot.setVisibility(View.GONE);
        if (viewRoot.getChildCount() > 0) {
            viewRoot.removeAllViews();
        }
        logEvent("GridClose");
        
        // GridManager is told the grid was hidden, with true as the flag.
        GridManager.onGridHidden(activity, true);
	}
	
	public abstract void hideImpl();

    /**
     * showInternal creates a new client each time, so pageInitialized starts false for every show.
     */
    private class O7WebViewClient extends WebViewClient {

        // Init() is invoked only for the first finished page
        private boolean pageInitialized = false;

        @Override
        public boolean shouldOverrideUrlLoading(WebView view, String urlString) {
            if (urlString.startsWith("o7urlhttp://")) {
                // replace special scheme prefix
                urlString = urlString.replace("o7urlhttp://", "http://");
            }

            // Every navigation the page starts is intercepted, and the grid is hidden first;
            // returning true keeps the WebView from loading it.
            if (isAutoHideEnabled()) {
                hideImpl();

                setUrlToOpen(urlString);
                showInstruction();
            } else {
                hideImpl();

                openUrlInApp(urlString);
            }

            return true;
        }

        @Override
        public void onPageFinished(WebView view, String url) {
            // Init() is called once per client, and any exception from the JavaScript call is
            // ignored.
            if (!pageInitialized) {
                pageInitialized = true;

                try {
                    view.loadUrl("javascript:Init();");
                } catch (Exception ignore) {
                }
            }
        }
    }

}
