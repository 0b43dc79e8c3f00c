/*
 * Contract for sending a video and its poster to a target app: set the files, start or cancel the
 * share with the outcome reported through TaskFeedback, and provide a label and icon for display.
 */
package com.ixtenix.tomformessenger.sharing;

import android.graphics.drawable.Drawable;

import com.ixtenix.talkingfriends.task.TaskFeedback;

import java.io.File;
import java.io.FileNotFoundException;

public interface SharingFlow {

	void setVideoFile(File videoFile) throws FileNotFoundException;
	void setPosterFile(File posterFile) throws FileNotFoundException;

	void share(TaskFeedback<Void> feedback);
	void cancelShare();

	String getLabel();
	Drawable getIcon();


}
