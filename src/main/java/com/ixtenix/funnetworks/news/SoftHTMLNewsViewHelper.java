/*
 * Preloads a news page into a NewsWebView and later moves that view into a container inflated from
 * news_html_fullscreen, logging each outcome through the reporting client. The client's first
 * error-free finished page sets preloaded and fires NewsLoadedCallback. showInternal then checks
 * preloaded, an empty container, the placeholder and webView in turn, calling reportWontShow on
 * any failure. Closing or following a link destroys the WebView, clears preloaded, writes "shown"
 * true to "prefs" and marks the session complete; closing also sends a timing report to closeUrl.
 */
package com.ixtenix.funnetworks.news;

import android.app.Activity;
import android.content.Context;
import android.content.SharedPreferences;
import android.content.pm.ActivityInfo;
import android.content.res.Configuration;
import android.net.Uri;
import android.os.Build;
import android.util.DisplayMetrics;
import android.view.MotionEvent;
import android.view.View;
import android.view.ViewGroup;
import android.webkit.WebView;
import android.webkit.WebViewClient;
import android.widget.RelativeLayout;

import com.ixtenix.funnetworks.FunNetworks;
import com.ixtenix.funnetworks.R;
import com.ixtenix.funnetworks.ui.AbstractSoftViewHelper;
import com.ixtenix.funnetworks.ui.event.ButtonOnActionTouchListener;
import com.ixtenix.funnetworks.util.ActionUtils;
import com.ixtenix.funnetworks.util.QueueDispatcher;
import com.ixtenix.funnetworks.util.RESTClient;

/**
 * Displays an already preloaded news WebView in the container. loadUrl creates and loads webView,
 * which must have finished loading before showInternal.
 */
public abstract class SoftHTMLNewsViewHelper extends AbstractSoftViewHelper {

    private static final String LOG_TAG = SoftHTMLNewsViewHelper.class.getName();

    final Activity activity;
    private final SoftNewsManager.NewsReportingClient reportingClient;
    private final int containerId;
    private NewsState state;

    /**
     * Set to null after destroy, so loadUrl must run again before the next successful show.
     */
    WebView webView;
    String newsName;
    volatile boolean preloaded = false;
    NewsLoadedCallback loadedCallback;
    /**
     * preloadStartTime and loadFinishedTime give dtLoad in the close report.
     */
    long preloadStartTime;
    private long loadFinishedTime;
    /**
     * Shared with NewsWebView, which sets it true and calls Init() after layout.
     */
    boolean layoutDone = false;
    /**
     * Set when showInternal forces portrait; hideInternal restores landscape and clears it.
     */
    private boolean orientationLocked = false;

	public SoftHTMLNewsViewHelper(final Activity activity, final SoftNewsManager.NewsReportingClient reportingClient, final int containerId) {
		this.activity = activity;
        this.reportingClient = reportingClient;
        this.containerId = containerId;
	}
	
	public SoftHTMLNewsViewHelper(final Activity activity, final int containerId) {
		// The activity itself is cast to the reporting client, so an activity without that
		// interface throws ClassCastException.
		this(activity, (SoftNewsManager.NewsReportingClient) activity, containerId);
	}

	@Override
	public void showInternal() {
		if (!preloaded) {
            reportingClient.getReportingApi().logEvent("not-preloaded-yet");
            reportWontShow();
        } else {
			ViewGroup viewRoot;

            // find desired container view
            if (host == null) {
                viewRoot = (ViewGroup) activity.findViewById(containerId);
            } else {
                viewRoot = (ViewGroup) host.findViewById(containerId);
            }

            // check if container is full
            if (viewRoot.getChildCount() > 0) {
                reportingClient.getReportingApi().logEvent("container-full");
                reportWontShow();
            } else {
    			// Portrait is forced only in landscape when scaleFactor is "1.0".
    			if (activity.getResources().getConfiguration().orientation == Configuration.ORIENTATION_LANDSCAPE && activity.getString(R.string.scaleFactor).equals("1.0"))
    			{
    				orientationLocked = true;
    				activity.setRequestedOrientation(ActivityInfo.SCREEN_ORIENTATION_PORTRAIT);
    			}

                // inflate view
                if (host == null) {
                    activity.getLayoutInflater().inflate(R.layout.news_html_fullscreen, viewRoot);
                } else {
                    host.getLayoutInflater().inflate(R.layout.news_html_fullscreen, viewRoot);
                }

                // Show time, used for dtClose and dtWait.
                final long startTime = System.currentTimeMillis();
                // The close button starts hidden; the delayed runnable below reveals it after 1000
                // ms.
                viewRoot.findViewById(R.id.closeNewsHtml).setVisibility(View.GONE);
                viewRoot.findViewById(R.id.closeNewsHtml).setOnTouchListener(new ButtonOnActionTouchListener() {
                    public void onRelease(final View v, final MotionEvent event) {
                        super.onRelease(v, event);

                        hideImpl();

                        // Destroyed after hideImpl, so nothing shows this instance again.
                        webView.destroy();
                        webView = null;
                        preloaded = false;

                        final SharedPreferences prefs = activity.getSharedPreferences("prefs", Context.MODE_PRIVATE);

                        final SharedPreferences.Editor editor = prefs.edit();
                        editor.putBoolean("shown", true);
                        editor.commit();

                        reportingClient.getReportingApi().markSessionCompleted();
                        logEvent("NewsScreen", "selected", String.format("%s %s", "close", newsName));

                        // Example: a page that loaded in 800 ms, was shown 2000 ms after that and
                        // closed 5000 ms later gives "&dtClose=5000&dtWait=2000&dtLoad=800".
                        final String closeUrl = activity.getSharedPreferences("prefs", Context.MODE_PRIVATE).getString("closeUrl", null);
                        if (closeUrl != null) {
                            String query = "&dtClose=" + (System.currentTimeMillis() - startTime);
                            query += "&dtWait=" + (startTime - loadFinishedTime);
                            query += "&dtLoad=" + (loadFinishedTime - preloadStartTime);

                            final String finalQuery = query;

                            // The request is handed to QueueDispatcher, and a failure is only
                            // printed.
                            QueueDispatcher.getInstance().post(new Runnable() {
                                public void run() {
                                    try {
                                        RESTClient.get(FunNetworks.resolveUrl(closeUrl + finalQuery, false));
                                        new StringBuilder().append("NewsHtmlViewHelper: Close button callback success: ").append(closeUrl).append(finalQuery);
                                    } catch (Exception e) {
                                        e.printStackTrace();
                                    }
                                }
                            });
                        }

                    }
                });

    			final ViewGroup finalViewRoot = viewRoot;
    			viewRoot.postDelayed(new Runnable() {
    				@Override
    				public void run() {
    					// Checks that the helper is still showing and the button still exists,
    					// since a hide within the second may have emptied the container.
    					if (showing && finalViewRoot != null && finalViewRoot.findViewById(R.id.closeNewsHtml) != null) {
                            finalViewRoot.findViewById(R.id.closeNewsHtml).setVisibility(View.VISIBLE);
                        }
    				}
    			}, 1000L);
    			
    			// Cleared so NewsWebView calls Init() after its first layout inside the
    			// placeholder.
    			layoutDone = false;
    			ViewGroup webViewPlaceholder = (ViewGroup)viewRoot.findViewById(R.id.newsWebViewPlaceholder);
    			if (webViewPlaceholder == null) {
    				reportingClient.getReportingApi().logEvent("news-web-view-placeholder-null");
    				reportWontShow();
    			} else {
    			
    				if (activity.getResources().getConfiguration().orientation == Configuration.ORIENTATION_LANDSCAPE && !activity.getString(R.string.scaleFactor).equals("1.0")) {
    					RelativeLayout.LayoutParams relParams = (RelativeLayout.LayoutParams)webViewPlaceholder.getLayoutParams();
    					DisplayMetrics metrics = new DisplayMetrics();
    			        activity.getWindowManager().getDefaultDisplay().getMetrics(metrics);
    					// In landscape with a scaleFactor other than "1.0", the placeholder is
    					// narrowed to two thirds of the display height; 1080 px gives 720 px.
    					relParams.width = Math.round(metrics.heightPixels * (2f/3f));
    					webViewPlaceholder.setLayoutParams(relParams);
    				}
    				
    				RelativeLayout.LayoutParams relParams = new RelativeLayout.LayoutParams(RelativeLayout.LayoutParams.FILL_PARENT, RelativeLayout.LayoutParams.FILL_PARENT);
    				if (webView == null) {
    	                reportingClient.getReportingApi().logEvent("newsWebView-null");
    	                reportWontShow();
    				} else {
    					// The WebView must have no parent here; hideInternal detaches it from the
    					// placeholder for this reason.
    					webViewPlaceholder.addView(webView, relParams);
    				
    					viewRoot.setVisibility(View.VISIBLE);
    					// state must have been set through setNewsState, or this throws
    					// NullPointerException.
    					state.setAlreadyShown(true);
    					logEvent("NewsScreen", "NewsShown", newsName);
                        reportingClient.setNewsShownTime(System.currentTimeMillis());
                        reportingClient.getReportingApi().logEvent("show");
    				}
    			}
            }
		}
	}

    /**
     * Called on each path where showInternal gives up; empty by default.
     */
    public void reportWontShow() {
        // subclasses override if necessary
    }

	@Override
	public void hideInternal() {
        reportingClient.getReportingApi().logEvent("hide");
        if (orientationLocked) {
		  orientationLocked = false;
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
        
        // Detaches webView before the container is emptied, so the same instance can be added to a
        // placeholder again.
        ViewGroup wvph = (ViewGroup)viewRoot.findViewById(R.id.newsWebViewPlaceholder);
        if (wvph != null) {
        	wvph.removeView(webView);
        }

        viewRoot.setVisibility(View.GONE);
        if (viewRoot.getChildCount() > 0) {
            viewRoot.removeAllViews();
        }

        // Clears the shown time set by showInternal.
        reportingClient.setNewsShownTime(0);
	}

	@Override
	public final boolean canShow() {
		// Readiness is checked inside showInternal instead, which reports why it won't show.
		return true;
	}
	
	@Override
	protected final boolean handleHideRequest() {
		hideImpl();
		return true;
	}

	@Override
	protected final void cancelInternal() {
		/* do nothing */
	}
	
	/**
	 * Creates the news WebView and starts loading url into it; the first finished page marks it
	 * preloaded and tells callback.
	 */
	public void loadUrl(final String url, final String newsName, final NewsLoadedCallback callback) {
		// Each call makes a new NewsWebView and a new client, so loadFailed starts false and
		// preloaded is reset.
		webView = new NewsWebView(this, activity);
		webView.getSettings().setJavaScriptEnabled(true);
		webView.setWebViewClient(new O7WebViewClient());
		this.newsName = newsName;
		this.loadedCallback = callback;
		preloadStartTime = System.currentTimeMillis();
		preloaded = false;
		webView.loadUrl(url);
	}

	public void setNewsState(NewsState state) {
		this.state = state;
	}

    public abstract void hideImpl();

    private class O7WebViewClient extends WebViewClient {

        /**
         * Once set, it stays set for this client, so a load that received an error is never marked
         * preloaded.
         */
        private boolean loadFailed = false;

        @Override
		public boolean shouldOverrideUrlLoading(final WebView view, String urlString) {
            if (urlString.startsWith("o7urlhttp://")) {
                // replace special scheme prefix
                urlString = urlString.replace("o7urlhttp://", "http://");
            }

			// Any navigation counts as a "download" choice: the view is hidden and destroyed,
			// "shown" is saved, and the URL is opened outside the WebView.
			hideImpl();
			webView.destroy();
			webView = null;
			preloaded = false;

            final SharedPreferences prefs = activity.getSharedPreferences("prefs", Context.MODE_PRIVATE);

            final SharedPreferences.Editor editor = prefs.edit();
            editor.putBoolean("shown", true);
            editor.commit();

            reportingClient.getReportingApi().markSessionCompleted();
            logEvent("NewsScreen", "selected", String.format("%s %s", "download", newsName));

            ActionUtils.openUri(activity, Uri.parse(urlString));

            return true;
        }

		@Override
		public void onPageFinished(final WebView view, final String url) {
			// Only the first finished load without an error sets preloaded, records loadFinishedTime
			// and fires loadedCallback. Later loads are ignored until preloaded is cleared.
			if (!preloaded && !loadFailed) {
				preloaded = true;
				loadFinishedTime = System.currentTimeMillis();
                if (loadedCallback != null) {
                    loadedCallback.onNewsLoaded();
                }
			}
		}

        @Override
        public void onReceivedError(WebView view, int errorCode, String description, String failingUrl) {
            super.onReceivedError(view, errorCode, description, failingUrl);
            loadFailed = true;
            // Logs the WebView error code as desc, with reason web-view-error.
            reportingClient.getReportingApi().logEvent("error", "reason", "web-view-error", "desc", errorCode + "");
        }
    }

    /**
     * Lifecycle hooks are empty by default.
     */
    public void onPause() {
    }

    public void onResume() {
    }

}
