/*
 * Builds the age gate: inflates the view, gives it a new UiStateManager and fires START into an
 * AgeGateState bound to this dialog. That state later calls onResult or onSharingButtonPressed,
 * which pass the event to the matching listener if one is set.
 */
package com.ixtenix.talkingfriends.gui.view.agegate;

import android.content.Context;
import android.view.View;

import com.ixtenix.funnetworks.ui.dialog.O7Dialog;
import com.ixtenix.talkingfriends.R;
import com.ixtenix.talkingfriends.ui.state.UiStateManager;

/**
 * Asks for the birth year (layout sharing_age_screening). Without a result listener an answer
 * dismisses the dialog; the "not available" page's buttons go to the sharing button listener.
 */
public class AgeGateDialog extends O7Dialog {

	public interface OnResultListener {
		void onResultListener(AgeGateUtil.AgeCheckResult result, AgeGateDialog dialog);
	}

	public interface OnSharingButtonPressedListener {
		void onSharingButtonPressedListener(AgeGateAction action, AgeGateDialog dialog);
	}

	public AgeGateView ageGateView;
	private OnResultListener onResultListener;
	private OnSharingButtonPressedListener onSharingButtonPressedListener;

	public AgeGateDialog(Context context) {
		super(context);
		// A separate manager for each dialog; init wires the view's buttons to fire into it.
		UiStateManager stateManager = new UiStateManager();
		ageGateView = (AgeGateView) View.inflate(context, R.layout.sharing_age_screening, null);
		ageGateView.init(stateManager);
		setContentView(ageGateView);
		// AgeGateState does nothing on START itself; its later actions come from the button clicks
		// that init wired.
		stateManager.fireAction(new AgeGateState(this), AgeGateAction.START);
	}

	public void setOnResultListener(OnResultListener listener) {
		onResultListener = listener;
	}

	public void setOnSharingButtonPressedListener(OnSharingButtonPressedListener listener) {
		onSharingButtonPressedListener = listener;
	}

	/**
	 * AgeGateState calls this after the birth year has been stored and reported.
	 */
	void onResult(AgeGateUtil.AgeCheckResult result) {
		if (onResultListener != null) {
			onResultListener.onResultListener(result, this);
		} else {
			// With no listener, an answer only closes the dialog; the stored result stays.
			dismiss();
		}
	}

	void onSharingButtonPressed(AgeGateAction action) {
		if (onSharingButtonPressedListener != null) {
			onSharingButtonPressedListener.onSharingButtonPressedListener(action, this);
		} else {
			// With no listener, a sharing button also just closes the dialog.
			dismiss();
		}
	}
}
