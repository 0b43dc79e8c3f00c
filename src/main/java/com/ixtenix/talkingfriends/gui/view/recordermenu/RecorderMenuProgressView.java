/*
 * Shows a progress bar with an icon and text in the recorder menu; callers may set a maximum so
 * that raw values are turned into percentages, and each show resets the bar to zero.
 */
package com.ixtenix.talkingfriends.gui.view.recordermenu;

import android.app.Activity;
import android.view.View;
import android.widget.ImageView;

import com.ixtenix.talkingfriends.R;
import com.ixtenix.talkingfriends.gui.O7ProgressBar;

public class RecorderMenuProgressView extends RecorderViewHelper {

	private Activity activity;
	private O7ProgressBar progressBar;
	/**
	 * Zero until setProgressMax is called, and while zero setProgress treats its argument as a
	 * percentage already.
	 */
	private double progressMax;
	private double progress;
	
	ImageView progressIcon;

	public RecorderMenuProgressView(RecorderMenuView menuView) {
		this.activity = menuView.activity;

		rootView = (View) activity.findViewById(R.id.recorderMenuProgressInclude);
		progressBar = (O7ProgressBar) rootView
				.findViewById(R.id.recorderMenuProgressProgressBar);

		progressBar.init(activity.getResources(),
				R.drawable.progress_bar1_layer1,
				R.drawable.progress_bar1_layer2, R.drawable.progress_bar1_mask);

		progressIcon = (ImageView) rootView.findViewById(R.id.recorderMenuProgressIcon);
	}

	@Override
	protected final boolean show() {

		progressBar.setPercentage(0.0d);
		rootView.setVisibility(View.VISIBLE);
		return true;
	}

	@Override
	protected final boolean hide() {
		rootView.setVisibility(View.GONE);
		return true;
	}

	public void setProgress(double progress) {
		if (progressMax > 0) {
			// With a positive maximum the value is scaled to percent: a maximum of 2048 and
			// progress of 512 give 25.0. Otherwise the value is passed on as is.
			this.progress = progress / progressMax * 100.0d;
		} else {
			this.progress = progress;
		}
		progressBar.setPercentage(this.progress);
	}

	public void setProgressText(String text) {
		progressBar.setProgressText(text);
	}
	public void setProgressText(int text) {
		progressBar.setProgressText(text);
	}

	public void setProgressIcon(int image) {
		progressIcon.setImageResource(image);
	}

	public void setProgressMax(double progressMax) {
		this.progressMax = progressMax;
	}

}
