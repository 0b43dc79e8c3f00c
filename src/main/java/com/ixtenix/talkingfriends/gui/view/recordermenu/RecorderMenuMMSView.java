/*
 * Hands the recorder's exported file to a messaging app through ActionUtils, with the grid "SMS"
 * text as the message. The panel has no view of its own, so hide only reports success. When no app
 * can take the message, show returns false and the panel stays closed.
 */
package com.ixtenix.talkingfriends.gui.view.recordermenu;

import android.app.Activity;
import android.content.ActivityNotFoundException;
import android.net.Uri;

import com.ixtenix.engine.Engine;
import com.ixtenix.funnetworks.grid.GridManager;
import com.ixtenix.funnetworks.util.ActionUtils;
import com.ixtenix.talkingfriends.R;

import java.io.File;

/**
 * Sends the small exported video by MMS. The messaging app's result (request code 7) reaches the
 * menu's view handler as message 7, which closes this panel.
 */
public class RecorderMenuMMSView extends RecorderViewHelper {

	/**
	 * Needs to stay distinct from the other panels' request codes; for example, mail uses 1.
	 */
	static final int MMS_SEND_REQUEST_CODE = 7;

	private RecorderMenuView menuView;
	private Activity activity;

	public RecorderMenuMMSView(RecorderMenuView menuView) {
		this.menuView = menuView;
		activity = menuView.activity;
		iconResId = R.drawable.recorder_menu_button_icon_mms;
	}

	@Override
	protected final boolean show() {
		Uri video = Uri.fromFile(new File(Engine.getInstance().recorder.getAviData().path));
		// Set before the launch, so it is set even when no app handles the message.
		menuView.viewHandler.setFlagExternalAppLaunched();
		try {
			ActionUtils.sendViaVideoMessage(activity, GridManager.getText(activity, "default", "SMS"), video, "video/mp4",
					activity.getString(R.string.publish_menu_mms_intent), MMS_SEND_REQUEST_CODE);
		} catch (ActivityNotFoundException e) {
			return false;
		}
		return true;
	}

	@Override
	protected final boolean hide() {
		// Returning true lets hideView mark the panel closed once the result comes back.
		return true;
	}
}
