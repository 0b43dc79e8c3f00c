package com.ixtenix.video.publish;

import android.app.Activity;
import android.content.ContentValues;
import android.media.RingtoneManager;
import android.net.Uri;
import android.os.Environment;
import android.provider.MediaStore;

import com.ixtenix.talkingfriends.TalkingFriendsApplication;

import java.io.File;
import java.io.IOException;

/**
 * Makes the recording's sound, the MP3 of the last render, the phone's ringtone.
 */
public class PublishToRingtone {
	private static final PublishToRingtone instance = new PublishToRingtone();

	public static PublishToRingtone getInstance() {
		return instance;
	}

	/**
	 * Throws when there is no MP3 or it cannot be entered in the media store.
	 */
	public void setAsRingtone(Activity activity) throws IOException {
		File mp3 = TalkingFriendsApplication.getMp3File();
		if (!mp3.getName().endsWith(".mp3") || !mp3.exists()) {
			throw new IOException("No ringtone file " + mp3);
		}
		ContentValues values = new ContentValues();
		values.put(MediaStore.Audio.Media.IS_RINGTONE, true);
		values.put(MediaStore.Audio.Media.IS_MUSIC, false);
		Uri uri = GalleryPublisher.copyToMedia(activity, mp3, Environment.DIRECTORY_RINGTONES,
				MediaStore.Audio.Media.EXTERNAL_CONTENT_URI, "audio/mpeg", values).second;
		RingtoneManager.setActualDefaultRingtoneUri(activity, RingtoneManager.TYPE_RINGTONE, uri);
	}
}
