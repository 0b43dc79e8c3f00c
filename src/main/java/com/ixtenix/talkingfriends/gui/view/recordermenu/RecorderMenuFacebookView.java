/*
 * One panel of the recorder share menu, opened and closed through RecorderViewHelper. show
 * prefills the comment and wires the upload button. upload builds a video request from the
 * recorder's exported file, swaps this panel for the menu's progress view and runs the request
 * asynchronously. The callback either reopens this panel after an error or hands the video id to a
 * new after-upload view. The static cancelled flag is shared by all instances, so quitUpload
 * silences whichever upload is in flight.
 */
package com.ixtenix.talkingfriends.gui.view.recordermenu;

import android.app.Activity;
import android.view.View;
import android.widget.EditText;

import com.facebook.Request;
import com.facebook.Response;
import com.facebook.Session;
import com.ixtenix.engine.Engine;
import com.ixtenix.funnetworks.grid.GridManager;
import com.ixtenix.talkingfriends.Analytics;
import com.ixtenix.talkingfriends.R;
import com.ixtenix.talkingfriends.gui.view.FacebookHandler;

import java.io.File;

/**
 * Uploads the video to Facebook with a comment. Without a signed-in session with publish
 * permission the panel does not open: FacebookHandler asks for the session, and the menu replays
 * the share when the session event reports it open.
 */
public class RecorderMenuFacebookView extends RecorderViewHelper {

	/** Set by quitUpload; a result that arrives afterwards is dropped. */
	private static boolean cancelled = false;

	private RecorderMenuView menuView;
	private Activity activity;
	private EditText commentField;
	/**
	 * True from the start of a request until its callback runs.
	 */
	private boolean uploading = false;

	public RecorderMenuFacebookView(RecorderMenuView menuView) {
		this.menuView = menuView;
		activity = menuView.activity;
		// rootView is taken from the activity's layout, so that layout must contain the include.
		rootView = activity.findViewById(R.id.recorderMenuFacebookInclude);
		commentField = (EditText) rootView.findViewById(R.id.recorderMenuFacebookCommentTextField);
		iconResId = R.drawable.recorder_menu_button_icon_facebook_large;
	}

	/**
	 * Returning false leaves visible false in showView, so the panel stays closed while the
	 * session is requested; the callback marks on the menu that an external app and the play
	 * activity were launched.
	 */
	@Override
	protected final boolean show() {
		if (!FacebookHandler.checkOrRequestSession(activity, new FacebookHandler.FacebookInterface() {
			@Override
			public void callback() {
				menuView.viewHandler.setFlagExternalAppLaunched();
				menuView.setPlayActivityLaunched(true);
			}
		})) {
			return false;
		}
		// Each show resets the comment to the grid text, discarding what was typed before.
		commentField.setText(GridManager.getText(activity, "video", "VIDEOTITLE"));
		rootView.findViewById(R.id.recorderMenuFacebookUploadButton).setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View v) {
				upload(commentField.getText().toString());
			}
		});
		rootView.setVisibility(View.VISIBLE);
		return true;
	}

	/**
	 * Clears the upload listener, which the next show sets again; returning true lets hideView
	 * always mark the panel hidden.
	 */
	@Override
	protected final boolean hide() {
		rootView.setVisibility(View.GONE);
		rootView.findViewById(R.id.recorderMenuFacebookUploadButton).setOnClickListener(null);
		return true;
	}

	void upload(final String comment) {
		File video = new File(Engine.getInstance().recorder.getAviData().path);
		Request request;
		try {
			// Any exception while building the request shows the failure alert and returns before
			// any flag or view changes.
			request = Request.newUploadVideoRequest(Session.getActiveSession(), video, new Request.Callback() {
				@Override
				public void onCompleted(Response response) {
					// An upload abandoned through quitUpload still completes, but its result is
					// ignored and uploading is left true.
					if (cancelled) {
						return;
					}
					uploading = false;
					menuView.progressView.hideView();
					// On error the progress view has been hidden, so this panel is reopened to let
					// the user retry.
					if (response.getError() != null) {
						com.ixtenix.util.Util.showNeutralAlertWindow(activity, activity.getString(R.string.fb_upload_failed));
						showView();
						return;
					}
					Analytics.logEvent("ShareMenuCompleted", new Object[] {"video", "facebook"});
					// The id property holds the new video's id; for example, id 123 gives a link
					// ending in v=123.
					String videoId = String.valueOf(response.getGraphObject().getProperty("id"));
					RecorderMenuAfterUploadView afterUploadView = new RecorderMenuAfterUploadView(menuView, null, comment, videoId,
							"https://www.facebook.com/video.php?v=" + videoId);
					menuView.setAfterUploadView(afterUploadView);
					afterUploadView.showAfterFacebookUpload();
				}
			});
		} catch (Exception e) {
			com.ixtenix.util.Util.showNeutralAlertWindow(activity, activity.getString(R.string.fb_upload_failed));
			return;
		}
		request.getParameters().putString("description", comment);
		// Reset before executing, so a cancel from an earlier upload does not drop this upload's
		// result.
		cancelled = false;
		uploading = true;
		// hideView runs hide, which also removes the upload button's listener.
		hideView();
		menuView.progressView.setProgressText(R.string.recorder_menu_uploading_video_to_facebook);
		menuView.progressView.setProgressIcon(iconResId);
		menuView.progressView.showView();
		request.executeAsync();
	}

	public boolean isUploading() {
		return uploading && !cancelled;
	}

	/**
	 * Static, so it affects whichever instance is uploading; the next call to upload clears it
	 * again.
	 */
	public static void quitUpload() {
		cancelled = true;
	}
}
