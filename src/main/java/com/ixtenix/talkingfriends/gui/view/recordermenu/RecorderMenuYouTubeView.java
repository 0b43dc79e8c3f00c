package com.ixtenix.talkingfriends.gui.view.recordermenu;

import android.app.Activity;
import android.app.AlertDialog;
import android.content.SharedPreferences;
import android.net.Uri;
import android.util.Pair;
import android.util.Xml;
import android.view.KeyEvent;
import android.view.MotionEvent;
import android.view.View;
import android.view.inputmethod.EditorInfo;
import android.webkit.WebSettings;
import android.webkit.WebView;
import android.webkit.WebViewClient;
import android.widget.Button;
import android.widget.EditText;
import android.widget.ScrollView;
import android.widget.TextView;

import com.ixtenix.funnetworks.FunNetworks;
import com.ixtenix.funnetworks.grid.GridManager;
import com.ixtenix.funnetworks.util.RESTClient;
import com.ixtenix.funnetworks.util.Util;
import com.ixtenix.talkingfriends.R;
import com.ixtenix.talkingfriends.TalkingFriendsApplication;
import com.ixtenix.talkingfriends.util.ProgressUpdateInterface;
import com.ixtenix.video.YouTubeLogin;
import com.ixtenix.youtube.YouTube;

import java.io.ByteArrayInputStream;
import java.net.URLEncoder;
import java.util.Map;
import java.util.TreeMap;

import org.json.JSONObject;
import org.xmlpull.v1.XmlPullParser;

public class RecorderMenuYouTubeView extends RecorderViewHelper {

    RecorderMenuView menuView;
    Activity activity;

    WebView webView;
    ScrollView formScroll;

    EditText titleField;
    EditText descriptionField;

    /**
     * Holds the OAuth access token, not a name. It is read from the "youtubeUsername" preference,
     * replaced by every token response, and passed to the upload and subscribe calls.
     */
    String username;

    /**
     * Set when Upload is tapped with a valid title. It is cleared by progressListener on finish,
     * cancel or error.
     */
    protected boolean uploading = false;
    /**
     * Makes sure the authorization code is exchanged at most once per login, even if
     * onPageFinished reports the localhost redirect again. showLogin resets it on each new login.
     */
    private boolean authHandled = false;
    /**
     * Same one-shot guard for the channel-creation-done page, also reset by showLogin.
     */
    private boolean channelCreationHandled = false;

    /**
     * Carries the token response from the code exchange to the channel-creation-done page. First
     * is the refresh token, which may be null. Second is the expires_in value in seconds, as a
     * string.
     */
    private Pair<String, String> refreshTokenPair;

    /**
     * When non-null, a successful login closes this view and subscribes with this value instead of
     * showing the upload form.
     */
    String justLoginAndSubscribe = null;

    AlertDialog alertDialog;
    /**
     * Created on the first showLogin call and reused for every later upload.
     */
    ProgressUpdateInterface progressListener;

    private Button uploadButton;

    /**
     * Every child view is looked up once, under the recorderMenuYouTubeInclude layout, which must
     * exist in the activity when this runs.
     */
    public RecorderMenuYouTubeView(RecorderMenuView menuView) {
        this.menuView = menuView;
        activity = menuView.activity;
        rootView = activity.findViewById(R.id.recorderMenuYouTubeInclude);
        webView = (WebView) getView().findViewById(R.id.youTubeWeb);
        formScroll = (ScrollView) getView().findViewById(R.id.youTubeForm);
        titleField = (EditText) getView().findViewById(R.id.recorderMenuYouTubeTitle);
        descriptionField = (EditText) getView().findViewById(R.id.recorderMenuYouTubeDescription);
        iconResId = R.drawable.recorder_menu_button_icon_youtube_large;
    }

    /**
     * Chooses between three paths. With (false, null) the form is shown at once. With (false, "r")
     * the token is refreshed from "r" in the background. With (true, null) the consent page is
     * loaded. It also installs the Upload button and Done-key listeners each time it runs.
     */
    final void showLogin(boolean loginRequired, final String refreshToken) {
        if (progressListener == null) {
            progressListener = new ProgressUpdateInterface() {

                @Override
                public void updateProgress(double percentUploaded) {
                    menuView.progressView.setProgress(percentUploaded);
                }

                @Override
                public void onFinish() {
                    // Each callback clears uploading and hides the progress view before deciding
                    // what to show next.
                    super.onFinish();
                    uploading = false;
                    menuView.progressView.hideView();
                    menuView.afterUploadView.showAfterYouTubeUpload();
                }

                @Override
                public void onCancel() {
                    super.onCancel();
                    uploading = false;
                    menuView.progressView.hideView();
                    // Brings the form back without losing the description the user typed.
                    showViewButDontClearDescriptionField();
                }

                @Override
                public void onError() {
                    super.onError();
                    uploading = false;
                    menuView.progressView.hideView();
                    showViewButDontClearDescriptionField();
                }

            };
        }

        // A login is about to start, so both one-shot guards are reset so that the next redirect
        // and channel page are handled again.
        if (loginRequired || refreshToken != null) {
            authHandled = false;
            channelCreationHandled = false;
            webView.setVisibility(View.VISIBLE);
            formScroll.setVisibility(View.GONE);
            WebSettings webSettings = webView.getSettings();
            // JavaScript is needed by the Google pages and by the script O7WebViewClient injects
            // into other pages.
            webSettings.setJavaScriptEnabled(true);
            webView.setWebViewClient(new O7WebViewClient());
            if (refreshToken == null) {
                String encodedClientLogin;
                encodedClientLogin = String.format("https://accounts.google.com/o/oauth2/auth?client_id=%s&redirect_uri=%s&response_type=code&scope=https://www.googleapis.com/auth/youtube+https://www.googleapis.com/auth/youtube.upload+https://www.googleapis.com/auth/youtubepartner", TalkingFriendsApplication.youTubeClientId, "http://localhost");
                webView.loadUrl(encodedClientLogin);
            } else {
                // Shows loading text in the WebView while the refresh request runs off the UI
                // thread.
                webView.loadDataWithBaseURL(null, activity.getString(R.string.loading), "text/html", "UTF-8", null);
                new Thread() {
                    @Override
                    public void run() {
                        try {
                            Map<String, String> headerMap = new TreeMap<String, String>();
                            headerMap.put("Content-Type", "application/x-www-form-urlencoded");
                            // Trades the stored refresh token for a new access token. The body is
                            // form-encoded, matching the Content-Type header.
                            JSONObject accessTokenResponse = RESTClient.requestJsonWithHeaders(FunNetworks.resolveUrl("https://accounts.google.com/o/oauth2/token", false), "client_id=" + URLEncoder.encode(TalkingFriendsApplication.youTubeClientId) + "&client_secret=" + URLEncoder.encode(TalkingFriendsApplication.youTubeApiKey) + "&refresh_token=" + URLEncoder.encode(refreshToken) + "&grant_type=refresh_token", false, FunNetworks.getUserAgent(), new StringBuilder(), false, headerMap);
                            // org.json's getString throws if a key is missing, so a response
                            // without a token lands in the catch below and restarts the full
                            // login.
                            username = accessTokenResponse.getString("access_token");
                            String expires = accessTokenResponse.getString("expires_in");
                            if (username != null && expires != null) {
                                SharedPreferences.Editor editor = activity.getSharedPreferences("prefs", 0).edit();
                                editor.putString("youtubeUsername", username);
                                // Converts expires_in seconds into an absolute time in
                                // milliseconds. For example, "3600" at time T stores T +
                                // 3,600,000.
                                editor.putLong("youtubePassword", Long.parseLong(expires) * 1000 + System.currentTimeMillis());
                                editor.commit();

                                activity.runOnUiThread(new Runnable() {
                                    @Override
                                    public void run() {
                                        // Without a pending subscription the login ends at the
                                        // upload form.
                                        if (justLoginAndSubscribe == null) {
                                            formScroll.setVisibility(View.VISIBLE);
                                            webView.setVisibility(View.GONE);
                                        } else {
                                            // Closes this view, subscribes on a new thread because
                                            // the call goes over the network, and reports the
                                            // result as an event on the UI thread.
                                            menuView.handleBackPress();
                                            new Thread() {
                                                @Override
                                                public void run() {
                                                    final boolean subscribed = YouTube.subscribe(justLoginAndSubscribe, username);
                                                    activity.runOnUiThread(new Runnable() {
                                                        @Override
                                                        public void run() {
                                                            menuView.getMainProxy().eventBus.fireEvent(-153, Boolean.valueOf(subscribed));
                                                        }
                                                    });
                                                }
                                            }.start();
                                        }
                                    }
                                });
                            } else {
                                activity.runOnUiThread(new Runnable() {
                                    @Override
                                    public void run() {
                                        // A refresh that yields no usable token falls back to a
                                        // fresh consent login.
                                        showLogin(true, null);
                                    }
                                });
                            }
                        } catch (Exception e) {
                            activity.runOnUiThread(new Runnable() {
                                @Override
                                public void run() {
                                    // Any exception during the refresh, whether network, JSON or
                                    // number parsing, also falls back to a fresh consent login.
                                    showLogin(true, null);
                                }
                            });
                        }
                    }
                }.start();
            }
            webView.requestFocus(View.FOCUS_DOWN);
            // Taking focus on touch down or up lets the page's text fields receive keyboard input.
            // Returning false leaves the touch to the WebView itself.
            webView.setOnTouchListener(new View.OnTouchListener() {
                @Override
                public final boolean onTouch(View paramView, MotionEvent paramMotionEvent) {
                    switch (paramMotionEvent.getAction()) {
                        case MotionEvent.ACTION_DOWN:
                        case MotionEvent.ACTION_UP:
                            if (!paramView.hasFocus()) {
                                paramView.requestFocus();
                            }
                            break;
                    }
                    return false;
                }
            });
        } else {
            // The cached token is treated as valid, so the form is shown with no WebView.
            formScroll.setVisibility(View.VISIBLE);
            webView.setVisibility(View.GONE);
        }

        uploadButton = (Button) activity.findViewById(R.id.recorderMenuYouTubeUploadButton);
        // A new listener replaces the old one on every showLogin call. hide() clears it.
        uploadButton.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                String title = titleField.getText().toString();
                String description = descriptionField.getText().toString();
                String fieldsMissingMessage = activity.getString(R.string.yt_fields_missing_message);
                // Only the title is required, and a title of only spaces counts as missing. The
                // description may be empty.
                if (title == null || title.trim().equalsIgnoreCase("")) {
                    alertDialog = com.ixtenix.util.Util.showNeutralAlert(activity, fieldsMissingMessage);
                } else {
                    Util.hideKeyboard(activity, getView());

                    // The keyboard and this view are hidden and the progress view is shown before
                    // the upload starts. uploading is set first, so isUploading() is already true
                    // while the upload call runs.
                    hideView();

                    menuView.progressView.setProgressText(R.string.recorder_menu_uploading_video_to_youtube);
                    menuView.progressView.showView();
                    uploading = true;
                    YouTubeLogin.uploadVideo(menuView, username, title, description, progressListener);
                }
            }
        });

        descriptionField.setOnEditorActionListener(new TextView.OnEditorActionListener() {
            @Override
            public final boolean onEditorAction(TextView v, int actionId, KeyEvent event) {

                // On the Done key, focus jumps to the Upload button. Focusable-in-touch-mode is
                // enabled only long enough for requestFocus to succeed. Returning false keeps the
                // default Done handling.
                if (actionId == EditorInfo.IME_ACTION_DONE) {
                    uploadButton.setFocusableInTouchMode(true);
                    uploadButton.requestFocus();
                    uploadButton.setFocusableInTouchMode(false);

                }
                return false;
            }
        });
    }

    @Override
    protected final boolean show() {
        // The cached token is loaded before showLogin, because the form-only path uploads with
        // whatever token is stored here.
        username = activity.getSharedPreferences("prefs", 0).getString("youtubeUsername", null);
        // first says whether a login is required; second is a refresh token or null.
        Pair<Boolean, String> requestLogin = YouTube.getLoginState(activity);
        showLogin(requestLogin.first, requestLogin.second);
        // Title and description are refilled from grid text on every show, which is why the cancel
        // and error paths keep the typed description.
        titleField.setText(GridManager.getText(activity, "video", "VIDEOTITLE"));
        descriptionField.setText(GridManager.getText(activity, "video", "YT"));
        rootView.setVisibility(View.VISIBLE);
        return true;
    }

    @Override
    protected final boolean hide() {
        rootView.setVisibility(View.GONE);
        // The listeners removed here are reinstalled by showLogin on the next show().
        uploadButton.setOnClickListener(null);
        descriptionField.setOnEditorActionListener(null);
        return true;
    }

    /**
     * showView() also refills the description from the grid, so its text is saved first and put
     * back afterwards.
     */
    public void showViewButDontClearDescriptionField() {
        String desc = descriptionField.getText().toString();
        showView();
        descriptionField.setText(desc);
    }

    public final boolean isUploading() {
        return uploading;
    }

    /**
     * Drives the login flow from finished page loads. It handles three cases: the localhost
     * redirect carrying the code, the channel-creation-done page, and every other page.
     */
    private class O7WebViewClient extends WebViewClient {
        @Override
        public void onPageFinished(WebView view, String url) {
            if (url.startsWith("http://localhost")) {
                if (!authHandled) {
                    authHandled = true;

                    final Uri uri = Uri.parse(url);
                    String errorMessage = uri.getQueryParameter("error");
                    final String code = uri.getQueryParameter("code");

                    // Replaces the redirect page with loading text while the code is exchanged.
                    webView.loadDataWithBaseURL(null, activity.getString(R.string.loading), "text/html", "UTF-8", null);
                    if (code == null) {
                        // no authorization code: alert unless the user denied access
                        if (errorMessage == null || !errorMessage.equals("access_denied")) {
                            com.ixtenix.util.Util.showNeutralAlertWindow(activity, activity.getString(R.string.yt_upload_failed_auth));
                        }
                        // This runs on the UI thread, as onPageFinished does, so the view is
                        // closed directly.
                        menuView.handleBackPress();
                    } else {
                        new Thread() {
                            @Override
                            public void run() {
                                try {
                                    Map<String, String> headerMap = new TreeMap<String, String>();
                                    headerMap.put("Content-Type", "application/x-www-form-urlencoded");
                                    // The redirect_uri sent here must equal the one in the consent
                                    // URL for the code exchange to be accepted.
                                    JSONObject accessTokenResponse = RESTClient.requestJsonWithHeaders(FunNetworks.resolveUrl("https://accounts.google.com/o/oauth2/token", false), "code=" + URLEncoder.encode(code) + "&client_id=" + URLEncoder.encode(TalkingFriendsApplication.youTubeClientId) + "&client_secret=" + URLEncoder.encode(TalkingFriendsApplication.youTubeApiKey) + "&redirect_uri=" + URLEncoder.encode("http://localhost") + "&grant_type=authorization_code", false, FunNetworks.getUserAgent(), new StringBuilder(), false, headerMap);
                                    username = accessTokenResponse.getString("access_token");
                                    String expires = accessTokenResponse.getString("expires_in");
                                    String refreshToken = null;
                                    // refresh_token is optional in the response. When it is
                                    // absent, the preference write below leaves any stored refresh
                                    // token in place.
                                    if (accessTokenResponse.has("refresh_token")) {
                                        refreshToken = accessTokenResponse.getString("refresh_token");
                                    }
                                    if (username != null && expires != null) {
                                        Map<String, String> headerMap2 = new TreeMap<String, String>();
                                        String bearer = "Bearer " + username;
                                        headerMap2.put("Authorization", bearer);
                                        headerMap2.put("GData-Version", "2.1");
                                        // Fetches the signed-in user's profile entry as XML,
                                        // authorized with the bearer access token.
                                        String response = RESTClient.readText(FunNetworks.resolveUrl("https://gdata.youtube.com/feeds/api/users/default", false), null, false, FunNetworks.getUserAgent(), new StringBuilder(), false, headerMap2);
                                        // On a rate-limit reply the request is retried once after
                                        // 10 seconds. The second response is used whatever it
                                        // contains.
                                        if (response.contains("too_many_recent_calls")) {
                                            Thread.sleep(10000);
                                            response = RESTClient.readText(FunNetworks.resolveUrl("https://gdata.youtube.com/feeds/api/users/default", false), null, false, FunNetworks.getUserAgent(), new StringBuilder(), false, headerMap2);
                                        }

                                        String ns = null;
                                        XmlPullParser parser = Xml.newPullParser();
                                        // Namespace processing is off, so a prefixed tag name such
                                        // as "yt:incomplete" can be compared as a plain string.
                                        parser.setFeature(XmlPullParser.FEATURE_PROCESS_NAMESPACES, false);
                                        parser.setInput(new ByteArrayInputStream(response.getBytes("UTF-8")), null);
                                        parser.nextTag();
                                        // If the root element is not entry, require throws and the
                                        // catch shows the auth failure alert.
                                        parser.require(XmlPullParser.START_TAG, ns, "entry");
                                        int eventType = parser.getEventType();
                                        boolean noChannel = false;
                                        // Scans every tag until the end of the document. A
                                        // yt:incomplete tag anywhere marks an account without a
                                        // channel and stops the scan.
                                        while (eventType != XmlPullParser.END_DOCUMENT) {
                                            if (eventType == XmlPullParser.START_TAG) {
                                                String name = parser.getName();
                                                if (name.equals("yt:incomplete")) {
                                                    noChannel = true;
                                                    break;
                                                }
                                            }
                                            eventType = parser.next();
                                        }

                                        if (noChannel) {
                                            // Nothing is saved yet on this path, so the refresh
                                            // token and expiry are kept until channel creation
                                            // finishes.
                                            refreshTokenPair = new Pair<String, String>(refreshToken, expires);
                                            activity.runOnUiThread(new Runnable() {
                                                @Override
                                                public void run() {
                                                    // Loads the mobile channel-creation page. Its next
                                                    // parameter leads to channel_creation_done, which is
                                                    // matched further down.
                                                    webView.loadUrl("https://m.youtube.com/create_channel?chromeless=1&next=/channel_creation_done");
                                                }
                                            });
                                        } else {
                                            SharedPreferences.Editor editor = activity.getSharedPreferences("prefs", 0).edit();
                                            editor.putString("youtubeUsername", username);
                                            if (refreshToken != null) {
                                                editor.putString("youtubeRefreshToken", refreshToken);
                                            }
                                            // Same conversion as in the refresh path: expires_in
                                            // seconds become an absolute time in milliseconds.
                                            editor.putLong("youtubePassword", Long.parseLong(expires) * 1000 + System.currentTimeMillis());
                                            editor.commit();

                                            activity.runOnUiThread(new Runnable() {
                                                @Override
                                                public void run() {
                                                    if (justLoginAndSubscribe == null) {
                                                        formScroll.setVisibility(View.VISIBLE);
                                                        webView.setVisibility(View.GONE);
                                                    } else {
                                                        menuView.handleBackPress();
                                                        new Thread() {
                                                            @Override
                                                            public void run() {
                                                                final boolean subscribed = YouTube.subscribe(justLoginAndSubscribe, username);
                                                                activity.runOnUiThread(new Runnable() {
                                                                    @Override
                                                                    public void run() {
                                                                        menuView.getMainProxy().eventBus.fireEvent(-153, Boolean.valueOf(subscribed));
                                                                    }
                                                                });
                                                            }
                                                        }.start();
                                                    }
                                                }
                                            });
                                        }
                                    } else {
                                        // A response with a null token or expiry is treated as an
                                        // auth failure: an alert is shown and the view is closed.
                                        activity.runOnUiThread(new Runnable() {
                                            @Override
                                            public void run() {
                                                com.ixtenix.util.Util.showNeutralAlertWindow(activity, activity.getString(R.string.yt_upload_failed_auth));
                                                menuView.handleBackPress();
                                            }
                                        });
                                    }
                                } catch (Exception e) {
                                    // Any exception in the exchange or the channel check shows the
                                    // same auth failure alert and closes the view.
                                    e.printStackTrace();
                                    activity.runOnUiThread(new Runnable() {
                                        @Override
                                        public void run() {
                                            com.ixtenix.util.Util.showNeutralAlertWindow(activity, activity.getString(R.string.yt_upload_failed_auth));
                                            menuView.handleBackPress();
                                        }
                                    });
                                }
                            }
                        }.start();
                    }
                }
            } else if (url.replace("http://", "https://").startsWith("https://m.youtube.com/channel_creation_done")) {

                if (!channelCreationHandled) {
                    channelCreationHandled = true;

                    SharedPreferences.Editor editor = activity.getSharedPreferences("prefs", 0).edit();
                    editor.putString("youtubeUsername", username);
                    // refreshTokenPair is set just before the channel-creation page is loaded, and
                    // that page is what leads here. A null refresh token leaves the stored one
                    // unchanged.
                    if (refreshTokenPair.first != null) {
                        editor.putString("youtubeRefreshToken", refreshTokenPair.first);
                    }
                    // The expiry is measured from now, after channel creation, not from the time
                    // of the code exchange. For example, "3600" gives now + 3,600,000 ms.
                    editor.putLong("youtubePassword", Long.parseLong(refreshTokenPair.second) * 1000 + System.currentTimeMillis());
                    editor.commit();

                    activity.runOnUiThread(new Runnable() {
                        @Override
                        public void run() {
                            if (justLoginAndSubscribe == null) {
                                formScroll.setVisibility(View.VISIBLE);
                                webView.setVisibility(View.GONE);
                            } else {
                                menuView.handleBackPress();
                                new Thread() {
                                    @Override
                                    public void run() {
                                        final boolean subscribed = YouTube.subscribe(justLoginAndSubscribe, username);
                                        activity.runOnUiThread(new Runnable() {
                                            @Override
                                            public void run() {
                                                menuView.getMainProxy().eventBus.fireEvent(-153, Boolean.valueOf(subscribed));
                                            }
                                        });
                                    }
                                }.start();
                            }
                        }
                    });

                }

            } else {
                // For any other page, injects JavaScript that sets the width of the first element
                // with class signin-card to auto. This depends on JavaScript being enabled in
                // showLogin.
                view.loadUrl("javascript:(function() { document.getElementsByClassName('signin-card')[0].style.width = 'auto';})()");
            }
        }
    }

    /**
     * Takes effect only if set before a login completes. null restores the normal path that ends
     * at the upload form.
     */
    public void setJustLoginAndSubscribe(String justLoginAndSubscribe) {
        this.justLoginAndSubscribe = justLoginAndSubscribe;
    }

}
