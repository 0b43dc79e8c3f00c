/*
 * Shows an HTML video gallery, read from vghtml/extract under Util.getStorageDir, in a
 * VideoEnabledWebView inflated into a container view. showInternal builds the view, wires
 * full-screen video handling and registers for bus event -7. hideInternal undoes all of that,
 * locks the orientation again and logs how many play pages were opened. Back presses return from
 * sub-pages to the index. On the index, back presses and event -7 close the gallery through
 * hideImpl, which subclasses implement.
 */
package com.ixtenix.funnetworks.ui;

import android.app.Activity;
import android.content.pm.ActivityInfo;
import android.content.res.Configuration;
import android.net.Uri;
import android.os.Build;
import android.view.MotionEvent;
import android.view.View;
import android.view.ViewGroup;
import android.view.WindowManager;
import android.webkit.WebView;
import android.webkit.WebViewClient;

import com.ixtenix.funnetworks.Analytics;
import com.ixtenix.funnetworks.R;
import com.ixtenix.funnetworks.ui.event.ButtonOnActionTouchListener;
import com.ixtenix.funnetworks.ui.videowebview.VideoEnabledWebChromeClient;
import com.ixtenix.funnetworks.ui.videowebview.VideoEnabledWebView;
import com.ixtenix.funnetworks.util.ActionUtils;
import com.ixtenix.funnetworks.util.Util;
import com.ixtenix.talkingfriends.event.EventBus;
import com.ixtenix.talkingfriends.event.EventListener;

import java.io.File;
import java.net.URLEncoder;
import java.util.Locale;

public abstract class SoftVideoSharingGalleryView extends AbstractSoftViewHelper implements EventListener {
	public static final String TAG = SoftVideoSharingGalleryView.class.getName();

	private final Activity activity;
	private final EventBus eventBus;
	private final String indexUrl;
	/**
	 * Number of play.html navigations since the gallery was last shown; reset in showInternal.
	 */
	private int playCount = 0;
	private ViewGroup container;
	private VideoEnabledWebView webView;
	private VideoEnabledWebChromeClient chromeClient;
	/**
	 * Orientation at construction time; hideInternal uses it to lock the activity back to that
	 * side.
	 */
	private boolean landscape;

	private final class VideoWebViewClient extends WebViewClient {
		@Override
		public final boolean shouldOverrideUrlLoading(WebView view, String url) {
			if(url.startsWith("o7urlhttp://")){
				String actualUrl = url.replace("o7urlhttp://", "http://");
				ActionUtils.openUri(activity, Uri.parse(actualUrl));
			}else{
                view.loadUrl(url);
                if(url.contains("play.html"))
                    playCount++;
            }
			return true;
		}
	}

	public SoftVideoSharingGalleryView(
			final Activity activity, ViewGroup container, 
			EventBus eventBus) {
		this.activity = activity;
		this.container = container;
		this.eventBus = eventBus;
		landscape = activity.getResources().getConfiguration().orientation == Configuration.ORIENTATION_LANDSCAPE;
		// indexUrl is computed once and carries the language, device model, SDK level and OS
		// release as query parameters; model and release are URL-encoded.
		final String htmlPath = new File(new File(Util.getStorageDir(activity), "vghtml/extract"), "index.html").getAbsolutePath();
		indexUrl = "file://"	+ htmlPath +
				"?lc=" + Locale.getDefault().getLanguage()
				+ "&model=" + URLEncoder.encode(Build.MODEL) +
				"&sdk=" + Build.VERSION.SDK +
				"&os=" + URLEncoder.encode(Build.VERSION.RELEASE);
	}

	public void play(String v){
		play(v, null);
	}

	/**
	 * Needs showInternal to have created webView first. v is appended as given, and code, when
	 * present, is added as a further raw query part. For example, play("abc", "t=1") in an English
	 * locale loads play.html?lc=en&v=abc&t=1.
	 */
	public void play(String v, String code){
		webView.loadUrl("file://"	+ new File(new File(Util.getStorageDir(activity), "vghtml/extract"), "play.html").getAbsolutePath() +
				"?lc=" + Locale.getDefault().getLanguage() + "&v=" + v + (code != null ? "&" + code : ""));
	}

	public void setContainer(final ViewGroup container) {
		this.container = container;
	}

	@Override
	public void showInternal() {
		// The empty-container check stops a second call from inflating the layout twice;
		// hideInternal removes all children, so the next show starts fresh.
		if (container.getChildCount() <= 0) {

			playCount = 0;

			// While the gallery is shown, bus event -7 closes it through onEvent; hideInternal
			// removes the listener again.
			eventBus.addListener(-7, this);

			if(hostActivity==null)
				activity.getLayoutInflater().inflate(R.layout.video_gallery_new, container, true);
			else
				hostActivity.getLayoutInflater().inflate(R.layout.video_gallery_new, container, true);

			webView = (VideoEnabledWebView) container.findViewById(R.id.videoGalleryWebView);

            View nonVideoLayout = container.findViewById(R.id.nonVideoLayout);
            ViewGroup videoLayout = (ViewGroup) container.findViewById(R.id.videoLayout);
            View loadingView = hostActivity==null ? activity.getLayoutInflater().inflate(R.layout.view_loading_video, null) : hostActivity.getLayoutInflater().inflate(R.layout.view_loading_video, null);
            chromeClient = new VideoEnabledWebChromeClient(nonVideoLayout, videoLayout, loadingView, webView);
            // Entering full screen sets the fullscreen and keep-screen-on window flags and, on API
            // 14+, dims the system bars with low-profile mode. Leaving clears the same flags and
            // makes the system UI visible again.
            chromeClient.setOnToggledFullscreen(new VideoEnabledWebChromeClient.ToggledFullscreenCallback() {
                @Override
                public void toggledFullscreen(boolean fullscreen){
                    if (fullscreen) {
                        WindowManager.LayoutParams attrs = activity.getWindow().getAttributes();
                        attrs.flags |= WindowManager.LayoutParams.FLAG_FULLSCREEN;
                        attrs.flags |= WindowManager.LayoutParams.FLAG_KEEP_SCREEN_ON;
                        activity.getWindow().setAttributes(attrs);
                        if (Build.VERSION.SDK_INT >= 14) {
                            activity.getWindow().getDecorView().setSystemUiVisibility(View.SYSTEM_UI_FLAG_LOW_PROFILE);
                        }
                    } else {
                        WindowManager.LayoutParams attrs = activity.getWindow().getAttributes();
                        attrs.flags &= ~WindowManager.LayoutParams.FLAG_FULLSCREEN;
                        attrs.flags &= ~WindowManager.LayoutParams.FLAG_KEEP_SCREEN_ON;
                        activity.getWindow().setAttributes(attrs);
                        if (Build.VERSION.SDK_INT >= 14) {
                            activity.getWindow().getDecorView().setSystemUiVisibility(View.SYSTEM_UI_FLAG_VISIBLE);
                        }
                    }
                }
            });
            webView.setWebChromeClient(chromeClient);
			webView.setWebViewClient(new VideoWebViewClient());
            webView.getSettings().setJavaScriptEnabled(true);

            // Inline video may start without a tap on API 17+. On API 16+, pages loaded from file
            // URLs may not read other files or cross-origin content.
            if(Build.VERSION.SDK_INT >= 17)
                webView.getSettings().setMediaPlaybackRequiresUserGesture(false);
            if(Build.VERSION.SDK_INT >= 16) {
                webView.getSettings().setAllowFileAccessFromFileURLs(false);
                webView.getSettings().setAllowUniversalAccessFromFileURLs(false);
            }
            webView.loadUrl(indexUrl);

			container.findViewById(R.id.closeVideoGalleryHtml).setOnTouchListener(
					new ButtonOnActionTouchListener(){
						@Override
						public void onRelease(View v, MotionEvent event) {
							super.onRelease(v, event);
							handleBack();
						}
					});




			container.setVisibility(View.VISIBLE);
			// While the gallery is shown the activity may rotate freely; hideInternal locks it
			// again.
			activity.setRequestedOrientation(ActivityInfo.SCREEN_ORIENTATION_UNSPECIFIED);
		
			Analytics.startTimedEvent("VideoGallery");
			
		}
	}

	@Override
	protected final void hideInternal() {
		container.setVisibility(View.GONE);
		eventBus.removeListener(-7, this);
		if(webView!=null) {
			// Replacing the page with an empty document stops the current content, including any
			// playing video, before the views are removed.
			webView.loadData("", "text/html", "utf-8");
		}

		// Restores the orientation captured at construction: sensor-based landscape or portrait on
		// API 9+, fixed landscape or portrait on older versions.
		if (Build.VERSION.SDK_INT >= 9)
			activity.setRequestedOrientation(landscape ?
					ActivityInfo.SCREEN_ORIENTATION_SENSOR_LANDSCAPE : ActivityInfo.SCREEN_ORIENTATION_SENSOR_PORTRAIT);
		else
			activity.setRequestedOrientation(landscape ?
					ActivityInfo.SCREEN_ORIENTATION_LANDSCAPE : ActivityInfo.SCREEN_ORIENTATION_PORTRAIT);

		if(container.getChildCount()>0) {
			container.removeAllViews();
		}

		// playCount is reported in buckets, e.g. 0 gives "0", 3 gives "1-5", 5 gives "5-15", 49
		// gives "15-50" and 50 gives ">50".
		Analytics.logEvent("VideoGallery", "views" ,
				(playCount<=0 ? "0" :
				 playCount<5 ? "1-5" :
				 playCount<15 ? "5-15" :
				 playCount<50 ? "15-50" : ">50")
				);
		Analytics.endTimedEvent("VideoGallery");
	}

	@Override
	public final boolean canShow() {
		return Util.isOnline(activity);
	}

	@Override
	protected final void cancelInternal() {
		
	}

	@Override
	protected final boolean handleBack() {
		if(webView!=null && webView.getUrl()!=null && !webView.getUrl().contains("index.html"))
		   webView.loadUrl(indexUrl);
		else
		   hideImpl();
		return true;
	}

	@Override
	public void onEvent(int event, Object params) {
		switch (event) {
			case -7:
				hideImpl();
				break;

			default:
				break;
		}
	}

	/**
	 * Closes the gallery; called from handleBack (which the close button also uses) and on event
	 * -7.
	 */
	public abstract void hideImpl();

}
