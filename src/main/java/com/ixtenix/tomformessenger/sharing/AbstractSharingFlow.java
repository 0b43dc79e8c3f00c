/*
 * Holds what a concrete sharing flow needs: the host activity, the resolved target app, the event
 * bus, and the video and poster files to send. The file setters refuse files that do not exist.
 * share and cancelShare only manage the cancelled flag. The label and icon are loaded from the
 * ResolveInfo through the activity's PackageManager, so resolveInfo and activity must both be set
 * before getLabel or getIcon is called.
 */
package com.ixtenix.tomformessenger.sharing;

import android.app.Activity;
import android.content.Intent;
import android.content.pm.ResolveInfo;
import android.graphics.drawable.Drawable;

import com.ixtenix.talkingfriends.event.EventBus;
import com.ixtenix.talkingfriends.task.TaskFeedback;

import java.io.File;
import java.io.FileNotFoundException;

public abstract class AbstractSharingFlow implements SharingFlow {

	public Activity activity;
	public ResolveInfo resolveInfo;

	public File videoFile;
	public File posterFile;

	public EventBus eventBus;
	private Intent queryIntent;

	public boolean cancelled;

	public void setActivity(Activity activity) {
		this.activity = activity;
	}

	public void setEventBus(EventBus eventBus) {
		this.eventBus = eventBus;
	}

	public void setQueryIntent(Intent queryIntent) {
		this.queryIntent = queryIntent;
	}

	public void setResolveInfo(ResolveInfo resolveInfo) {
		this.resolveInfo = resolveInfo;
	}

	@Override
	public void setVideoFile(File videoFile)
			throws FileNotFoundException {
		// On a missing file this throws before assigning, so any earlier file stays in place.
		if (!videoFile.exists()) {
			throw new FileNotFoundException("Video file does not exist: "
					+ videoFile);
		}
		this.videoFile = videoFile;
	}

	@Override
	public void setPosterFile(File posterFile)
			throws FileNotFoundException {
		if (!posterFile.exists()) {
			throw new FileNotFoundException("Poster file does not exist: "
					+ posterFile);
		}
		this.posterFile = posterFile;
	}

	@Override
	public void share(TaskFeedback<Void> feedback) {
		// Clears a flag left by an earlier cancelShare, so the same flow object can be shared
		// again.
		cancelled = false;
	}

	@Override
	public void cancelShare() {
		cancelled = true;
	}

	public String getPackageName() {
		// Throws if setResolveInfo has not been called yet.
		return resolveInfo.activityInfo.packageName;
	}

	@Override
	public String getLabel() {
		return resolveInfo.loadLabel(activity.getPackageManager()).toString();
	}

	@Override
	public Drawable getIcon() {
		return resolveInfo.loadIcon(activity.getPackageManager());
	}


}
