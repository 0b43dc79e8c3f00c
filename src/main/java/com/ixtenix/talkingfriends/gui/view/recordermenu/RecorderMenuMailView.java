/*
 * Builds an ACTION_SEND intent of type video/mp4, with subject and body from the grid texts and
 * the exported file as stream, and starts a chooser for a result. The panel has no root view, so
 * hide only reports success.
 */
package com.ixtenix.talkingfriends.gui.view.recordermenu;

import android.app.Activity;
import android.content.ActivityNotFoundException;
import android.content.Intent;
import android.net.Uri;

import com.ixtenix.engine.Engine;
import com.ixtenix.funnetworks.grid.GridManager;
import com.ixtenix.talkingfriends.R;

import java.io.File;

/**
 * Sends the exported video by e-mail. The mail app's result (request code 1) reaches the menu's
 * view handler as message 1, which closes this panel.
 */
public class RecorderMenuMailView extends RecorderViewHelper {

	static final int MAIL_SEND_REQUEST_CODE = 1;

	private RecorderMenuView menuView;
	private Activity activity;

	public RecorderMenuMailView(RecorderMenuView menuView) {
		this.menuView = menuView;
		activity = menuView.activity;
		iconResId = R.drawable.recorder_menu_button_icon_mail;
	}

	@Override
	protected final boolean show() {
		Intent intent = new Intent(Intent.ACTION_SEND);
		intent.setType("video/mp4");
		intent.putExtra(Intent.EXTRA_SUBJECT, GridManager.getText(activity, "video", "MAILSUBJECT"));
		intent.putExtra(Intent.EXTRA_TEXT, GridManager.getText(activity, "video", "default"));
		intent.putExtra(Intent.EXTRA_STREAM, Uri.fromFile(new File(Engine.getInstance().recorder.getAviData().path)));
		// Set before the launch, so it holds even when no mail app is found.
		menuView.viewHandler.setFlagExternalAppLaunched();
		try {
			// The chooser lets the user pick a mail app each time; an ActivityNotFoundException
			// makes show return false, leaving visible false.
			activity.startActivityForResult(Intent.createChooser(intent, activity.getString(R.string.recorder_menu_button_mail)), MAIL_SEND_REQUEST_CODE);
		} catch (ActivityNotFoundException e) {
			return false;
		}
		return true;
	}

	@Override
	protected final boolean hide() {
		// Always true, so hideView marks the panel closed when the mail result arrives.
		return true;
	}
}
