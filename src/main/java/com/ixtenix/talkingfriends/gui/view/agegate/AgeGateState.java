package com.ixtenix.talkingfriends.gui.view.agegate;

import com.ixtenix.talkingfriends.ui.state.UiAction;
import com.ixtenix.talkingfriends.ui.state.UiState;

/**
 * State of the age gate dialog. An answer is stored, reported to the AgeGateCallback (1 = old
 * enough, 2 = not old enough) and handed to the dialog's result listener.
 */
public class AgeGateState extends UiState {

	public interface AgeGateCallback {
		void ageGateStateAction(int ageGateState);
	}

	private static AgeGateCallback ageGateCallback;

	public static void setAgeGateCallback(AgeGateCallback callback) {
		ageGateCallback = callback;
	}

	private final AgeGateDialog dialog;

	public AgeGateState(AgeGateDialog dialog) {
		this.dialog = dialog;
	}

	@Override
	public void onAction(UiAction action, Object data, UiState callerState) {
		switch ((AgeGateAction) action) {
			case START:
				break;
			case BUTTON_OK:
				AgeGateUtil.AgeCheckResult result = AgeGateUtil.storeBirthYear(dialog.getContext(), (Integer) data);
				if (ageGateCallback != null) {
					ageGateCallback.ageGateStateAction(result == AgeGateUtil.AgeCheckResult.IS_OLD_ENOUGH ? 1 : 2);
				}
				dialog.onResult(result);
				break;
			case BUTTON_CLOSE:
				dialog.cancel();
				break;
			case BUTTON_GALLERY:
			case BUTTON_RINGTONE:
				dialog.onSharingButtonPressed((AgeGateAction) action);
				break;
			default:
				throwOnUnknownAction(action, callerState);
		}
	}
}
