/*
 * Shows the ringtone screen of the recorder menu and plays the default ringtone while it is
 * visible; a tap anywhere on the screen acts as back.
 */
package com.ixtenix.talkingfriends.gui.view.recordermenu;

import android.app.Activity;
import android.media.Ringtone;
import android.media.RingtoneManager;
import android.provider.Settings;
import android.view.View;

import com.ixtenix.talkingfriends.R;

public class RecorderMenuRingtoneView extends RecorderViewHelper {

	private Ringtone ringtone;
	private Activity activity;
	private View.OnClickListener backListener;

	public RecorderMenuRingtoneView(final RecorderMenuView menuView) {
		this.activity = menuView.activity;

		rootView = (View) activity.findViewById(R.id.recorderMenuRingtoneInclude);
		iconResId = R.drawable.recorder_menu_button_icon_ringtone;

		// The listener is kept in a field because hide removes it from rootView and show attaches
		// it again.
		rootView.setOnClickListener(backListener = new View.OnClickListener() {
			@Override
			public void onClick(View view) {
				// A tap on the root view is handed to the menu view as a back press.
				menuView.handleBackPress();
			};
		});
	};

	@Override
	protected final boolean show() {
		rootView.setVisibility(View.VISIBLE);
		rootView.setOnClickListener(backListener);

		// The default ringtone is fetched and played on every show; hide stops it. getRingtone
		// gives null when the ringtone cannot be played.
		ringtone = RingtoneManager.getRingtone(activity, Settings.System.DEFAULT_RINGTONE_URI);
		if (ringtone != null) {
			ringtone.play();
		}

		return true;
	}

	@Override
	protected final boolean hide() {
		rootView.setVisibility(View.GONE);
		rootView.setOnClickListener(null);

		// Stops the ringtone from the last show; a null from getRingtone means there is nothing to
		// stop.
		if (ringtone != null) {
			ringtone.stop();
		}
		return true;
	}
}
