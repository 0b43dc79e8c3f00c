/*
 * Content view of the age gate. onFinishInflate finds the child views and sets up the year picker.
 * init then wires the four buttons so each fires its AgeGateAction with the picked year. The two
 * showNotAvailable methods swap the picker page for the "not available" page. init must run after
 * inflation, because it looks up the buttons by id.
 */
package com.ixtenix.talkingfriends.gui.view.agegate;

import android.content.Context;
import android.util.AttributeSet;
import android.view.View;
import android.widget.LinearLayout;
import android.widget.NumberPicker;
import android.widget.TextView;

import com.ixtenix.talkingfriends.R;
import com.ixtenix.talkingfriends.ui.state.UiAction;
import com.ixtenix.talkingfriends.ui.state.UiStateManager;

import java.util.Calendar;

/**
 * Content of the age gate: a birth year picker with OK and close buttons, and a "not available"
 * page offering the sharing that needs no age.
 */
public class AgeGateView extends LinearLayout {

	NumberPicker picker;
	private View ageScreen;
	private View notAvailable;
	private TextView notAvailableText;
	private View ringtoneButton;

	public AgeGateView(Context context, AttributeSet attrs) {
		super(context, attrs);
	}

	@Override
	protected void onFinishInflate() {
		super.onFinishInflate();
		ageScreen = findViewById(R.id.sharingAgeScreeningAgeScreen);
		notAvailable = findViewById(R.id.sharingAgeScreeningNotAvailable);
		notAvailableText = (TextView) findViewById(R.id.sharingAgeScreeningNotAvailableText);
		ringtoneButton = findViewById(R.id.sharingAgeScreeningNotAvailableButtonRingtone);
		picker = (NumberPicker) findViewById(R.id.sharingAgeScreeningPicker);
		int year = Calendar.getInstance().get(Calendar.YEAR);
		// With current year Y, the picker offers Y-100 to Y and starts on Y. Pressing OK without
		// scrolling therefore stores an age of 0, which is not old enough.
		picker.setMinValue(year - 100);
		picker.setMaxValue(year);
		picker.setValue(year);
		// No wrapping, so scrolling past Y-100 or Y stops at that end instead of jumping to the
		// other one.
		picker.setWrapSelectorWheel(false);
	}

	void init(final UiStateManager stateManager) {
		fireOnClick(stateManager, R.id.sharingAgeScreeningButtonOk, AgeGateAction.BUTTON_OK);
		fireOnClick(stateManager, R.id.sharingAgeScreeningButtonClose, AgeGateAction.BUTTON_CLOSE);
		fireOnClick(stateManager, R.id.sharingAgeScreeningNotAvailableButtonGallery, AgeGateAction.BUTTON_GALLERY);
		fireOnClick(stateManager, R.id.sharingAgeScreeningNotAvailableButtonRingtone, AgeGateAction.BUTTON_RINGTONE);
	}

	private void fireOnClick(final UiStateManager stateManager, int buttonId, final UiAction action) {
		findViewById(buttonId).setOnClickListener(new OnClickListener() {
			@Override
			public void onClick(View v) {
				// Every button sends the picked year as data, but only BUTTON_OK reads it.
				stateManager.fireAction(action, picker.getValue());
			}
		});
	}

	public void showVideoNotAvailableView() {
		showNotAvailableView(R.string.sharing_not_available_video, true);
	}

	public void showImageNotAvailableView() {
		showNotAvailableView(R.string.sharing_not_available_image, false);
	}

	private void showNotAvailableView(int textRes, boolean ringtone) {
		notAvailableText.setText(textRes);
		// The ringtone button shows only on the video page; the image page hides it.
		ringtoneButton.setVisibility(ringtone ? VISIBLE : GONE);
		ageScreen.setVisibility(GONE);
		notAvailable.setVisibility(VISIBLE);
	}
}
