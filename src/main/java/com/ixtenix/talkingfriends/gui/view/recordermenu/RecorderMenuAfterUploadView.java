/*
 * Builds and shows the screen displayed after a video upload, with a share list of installed apps
 * that can send the video link as text. The two showAfter methods set the YouTube or Facebook icon
 * and message and call showView; show builds the share buttons once per instance and makes the
 * screen current in the recorder menu. Each share button rewrites the shared intent's text and
 * starts the chosen app's activity; a missing Facebook app is replaced by a button that posts the
 * video to the Facebook feed through a web dialog, which on completion returns to the YouTube
 * after-upload screen.
 */
package com.ixtenix.talkingfriends.gui.view.recordermenu;

import android.content.Context;
import android.content.Intent;
import android.content.pm.PackageManager;
import android.content.pm.ResolveInfo;
import android.os.Bundle;
import android.text.Html;
import android.util.Pair;
import android.view.MotionEvent;
import android.view.View;
import android.view.WindowManager;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.ScrollView;
import android.widget.TextView;

import com.facebook.FacebookException;
import com.facebook.Session;
import com.facebook.widget.WebDialog;
import com.ixtenix.funnetworks.grid.GridManager;
import com.ixtenix.funnetworks.ui.event.ButtonOnActionTouchListener;
import com.ixtenix.talkingfriends.Analytics;
import com.ixtenix.talkingfriends.MainProxy;
import com.ixtenix.talkingfriends.R;
import com.ixtenix.talkingfriends.gui.O7ImageButton;
import com.ixtenix.talkingfriends.gui.view.FacebookHandler;
import com.ixtenix.talkingfriends.gui.view.sharinglist.SharingListObject;

import java.util.LinkedHashMap;
import java.util.LinkedList;

public class RecorderMenuAfterUploadView extends RecorderViewHelper {

	private RecorderMenuView menuView;
	private ImageView youTubeIcon;
	private ImageView facebookIcon;
	private TextView messageText;
	private ScrollView buttonsScrollView;
	private LinearLayout buttonsLayout;
	MainProxy mainProxy;
	private boolean shareInitialized = false;
	private View shareLinkLayout;
	private String videoId;
	String videoLink;
	String title;
	private String description;
	Intent shareIntent;

	public RecorderMenuAfterUploadView(RecorderMenuView menuView,
			String title, String description, String videoId, String videoUrl) {
		this.menuView = menuView;
		this.title = title;
		this.description = description;
		this.videoId = videoId;
		this.videoLink = videoUrl;

		mainProxy = menuView.getMainProxy();

		rootView = (View) mainProxy.findViewById(R.id.recorderMenuAfterUploadInclude);
		youTubeIcon = (ImageView) rootView.findViewById(R.id.recorderMenuAfterUploadIconYouTube);
		facebookIcon = (ImageView) rootView.findViewById(R.id.recorderMenuAfterUploadIconFacebook);
		messageText = (TextView) rootView.findViewById(R.id.recorderMenuAfterUploadText);

		buttonsScrollView = (ScrollView) mainProxy.findViewById(R.id.recorderMenuAfterUploadButtonsScrollView);
		buttonsLayout = (LinearLayout) mainProxy.findViewById(R.id.recorderMenuAfterUploadButtonsLinearLayout);
		shareLinkLayout = mainProxy.findViewById(R.id.recorderMenuAfterUploadShareLinkLayout);

		if (title == null) { // without a title, use the generic video title from the grid
			this.title = GridManager.getText(mainProxy, "video", "VIDEOTITLE");
		}
	}

	public void showAfterYouTubeUpload() {
		facebookIcon.setVisibility(View.GONE);
		youTubeIcon.setVisibility(View.VISIBLE);
		buttonsLayout.setVisibility(View.VISIBLE);
		shareLinkLayout.setVisibility(View.VISIBLE);
		messageText.setText(R.string.yt_uploaded_message);

		rootView.setVisibility(View.VISIBLE);
		showView();

		mainProxy.openDialog(-26);
	}

	public void showAfterFacebookUpload() {
		youTubeIcon.setVisibility(View.GONE);
		facebookIcon.setVisibility(View.VISIBLE);
		buttonsLayout.setVisibility(View.VISIBLE);
		shareLinkLayout.setVisibility(View.VISIBLE);
		messageText.setText(R.string.fb_uploaded_message);

		showView();

		mainProxy.openDialog(-26);
	}

	@Override
	@Deprecated
	protected final boolean show() {
		// Buttons are built only on the first show and reused later, so the Facebook filtering
		// below reflects the icon visibility at that first show.
		if(!shareInitialized) {
			shareInitialized = true;
			// Initial text is the link, a blank line and the default grid text; each share button
			// replaces EXTRA_TEXT before launching.
			String link = videoLink + "\n\n" + GridManager.getText(mainProxy, "videoLink", "default");

			shareIntent = new Intent(Intent.ACTION_SEND);
			String subject = GridManager.getText(mainProxy, "videoLink", "MAILSUBJECT");
			shareIntent.putExtra(Intent.EXTRA_SUBJECT, subject);
			shareIntent.putExtra(Intent.EXTRA_TITLE, subject);
			shareIntent.putExtra(Intent.EXTRA_TEXT, link);
			shareIntent.setType("text/plain");
			shareIntent.addFlags(Intent.FLAG_ACTIVITY_NEW_DOCUMENT);

			// fill buttons
			LinkedList<SharingListObject> mySharingList = SharingListObject
					.loadLinkShareList(mainProxy.getSharedPreferences("prefs", Context.MODE_PRIVATE));

			PackageManager pm = menuView.packageManager;
			buttonsLayout.removeAllViews();

			// Keys come in insertion order, which becomes the button order; a null value means no
			// resolved activity was matched for that key.
			LinkedHashMap<Pair<String, String>, ResolveInfo> intentsMap = SharingListObject.matchResolveInfos(mySharingList,
					pm.queryIntentActivities(shareIntent, 0));

			for (final Pair<String, String> pair : intentsMap.keySet()) {
				final ResolveInfo info = intentsMap.get(pair);
				// Keys without a matched app get no button, except FB, which gets a feed-post
				// button unless the Facebook icon is showing.
				if (info == null) {
					if (pair.first.equalsIgnoreCase("FB")) {
						if (facebookIcon.getVisibility() == View.VISIBLE) {
							continue;
						}
						ButtonOnActionTouchListener listener = new ButtonOnActionTouchListener() {
							@Override
							public void onRelease(View v, MotionEvent event) {
								super.onRelease(v, event);
								publishToFacebookWall();
							}
						};
						O7ImageButton noAppsButton = menuView.createButton(
								R.string.recorder_menu_button_facebook,
								R.drawable.recorder_menu_button_icon_facebook,
								listener);
						if (buttonsLayout != null && noAppsButton != null) {
							buttonsLayout.addView(noAppsButton);
						}
					}
					continue;
				}
				// With the Facebook icon showing, the FB key is skipped even when the app is
				// installed.
				if (facebookIcon.getVisibility() == View.VISIBLE && pair.first.equalsIgnoreCase("FB")) {
					continue;
				}

				ButtonOnActionTouchListener listener = new ButtonOnActionTouchListener() {
					@Override
					public void onRelease(View v, MotionEvent event) {
						super.onRelease(v, event);
						Analytics.logEvent("ShareMenuClicked", "link", info.activityInfo.packageName);

						// The grid text is looked up by the key with MMS mapped to SMS, so both
						// share one text, and title is passed as its argument; for example the key
						// MMS reads the SMS text.
						String text = GridManager.getText(mainProxy, "default", pair.first.replace("MMS", "SMS"),title);
						shareIntent.putExtra(Intent.EXTRA_TEXT, videoLink + "\n\n" + text);

						// setClassName sends the intent to that exact activity; the intent object
						// is shared, so each tap overwrites the text and target set by the
						// previous tap.
						shareIntent.setClassName(info.activityInfo.packageName, info.activityInfo.name);
						mainProxy.startActivity(shareIntent);
					}
				};
				O7ImageButton imageButton = menuView.createButton(0, 0, listener);
				imageButton.init(info.loadLabel(pm),
						info.loadIcon(pm));

				if (buttonsLayout != null) {
					buttonsLayout.addView(imageButton);
				}
			}
		}

		// Every show scrolls the button list back to the top.
		buttonsScrollView.scrollTo(0, 0);
		menuView.setCurrentView(this);
		menuView.hideMainMenuView();
		rootView.setVisibility(View.VISIBLE);

		return true;
	}

	@Override
	protected final boolean hide() {
		rootView.setVisibility(View.GONE);
		return true;
	}

	public void publishToFacebookWall() {

		// The feed dialog opens only when checkOrRequestSession returns true; the callback passed
		// in sets the external-launch and play flags.
		if (FacebookHandler.checkOrRequestSession(menuView.activity, new FacebookHandler.FacebookInterface() {

			@Override
			public void callback() {
				menuView.viewHandler.setFlagExternalAppLaunched();
				menuView.setPlayActivityLaunched(true);
			}
		})) {
			hideView();
			Analytics.logEvent("ShareMenuClicked", "link", "facebook");
			menuView.viewHandler.setFlagExternalAppLaunched();
			try {
				Bundle params = new Bundle();

				params.putString("name", this.title);
				params.putString("caption", "www.youtube.com");
				// Newlines become spaces in the feed description.
				params.putString("description", this.description.replace("\n", " "));
				params.putString("link", "http://www.youtube.com/watch?v=" + videoId);
				params.putString("picture", "http://i.ytimg.com/vi/" + videoId + "/2.jpg");

				WebDialog feedDialog = (new WebDialog.FeedDialogBuilder(mainProxy, Session.getActiveSession(), params)).setOnCompleteListener(new WebDialog.OnCompleteListener() {

						@Override
						public void onComplete(Bundle values, FacebookException error) {
							// Runs whatever error holds, so a failed post also returns to the
							// YouTube after-upload screen.
							showAfterYouTubeUpload();
						}

					}).build();

				feedDialog.getWindow().setFlags(
						WindowManager.LayoutParams.FLAG_FULLSCREEN, WindowManager.LayoutParams.FLAG_FULLSCREEN);
				feedDialog.show();
			} catch (Exception e) {
				e.printStackTrace();
			}
		}
	}

	public void showMailClientWithVideoUrl(){
		String subject = GridManager.getText(mainProxy, "videoLink", "MAILSUBJECT");
		// videoLink is passed twice as arguments of the MAIL grid text, whose HTML is rendered
		// with Html.fromHtml before sending.
		String body = GridManager.getText(mainProxy, "videoLink", "MAIL", videoLink, videoLink);

		Intent intent = new Intent(Intent.ACTION_SEND);
		intent.putExtra(Intent.EXTRA_SUBJECT, subject);
		intent.putExtra(Intent.EXTRA_TEXT, Html.fromHtml(body));
		intent.setType("text/html");

		menuView.viewHandler.setFlagExternalAppLaunched();
		mainProxy.startActivity(intent);
	}
}
