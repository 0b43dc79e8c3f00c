/*
 * An activity that plays a video full screen in a VideoView and finishes itself when playback
 * completes, returning to the caller.
 */
package com.ixtenix.talkingfriends.activity;

import android.app.Activity;
import android.media.MediaPlayer;
import android.os.Bundle;
import android.widget.VideoView;

import com.ixtenix.talkingfriends.TalkingFriendsApplication;
import com.ixtenix.video.avi.AviData;

/**
 * Plays the recorded video full screen and closes when it ends.
 */
public class AnimationPlayer extends Activity {

	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);

		VideoView videoView = new VideoView(this);
		setContentView(videoView);

		AviData aviData = TalkingFriendsApplication.getInstance().getAviData();
		// Plays the application's AviData path if one was set; otherwise it plays the non-MMS
		// recording, video.mp4.
		videoView.setVideoPath(aviData != null ? aviData.path
				: TalkingFriendsApplication.getVideoFile().getAbsolutePath());
		videoView.setOnCompletionListener(new MediaPlayer.OnCompletionListener() {
			@Override
			public void onCompletion(MediaPlayer mp) {
				finish();
			}
		});
		videoView.start();
	}
}
