package com.ixtenix.funnetworks.ui;

import android.app.Activity;

import com.ixtenix.funnetworks.Analytics;

/**
 * Base of the soft views: show() runs showInternal when canShow allows it, hide() runs
 * hideInternal once for each show, cancel() runs cancelInternal when the view is cancelable.
 * The back key goes to whichever back hook the subclass overrides.
 */
public abstract class AbstractSoftViewHelper implements SoftViewHelper {

	/** An activity other than the subclass's own to inflate into; null means the subclass's own. */
	protected Activity host;
	protected Activity hostActivity;

	protected boolean showing;
	public boolean shown;

	public boolean canShow() {
		return hasRequiredShareData();
	}

	public void show() {
		if (!canShow()) {
			return;
		}
		showing = true;
		shown = true;
		showInternal();
	}

	public void hide() {
		if (!showing) {
			return;
		}
		showing = false;
		shown = false;
		hideInternal();
	}

	public void cancel() {
		if (isCancelable()) {
			cancelInternal();
		}
	}

	public boolean handleBackPress() {
		return showing && (handleBack() || onBackPressed() || handleBackAction() || handleHideRequest() || closeInternal());
	}

	protected abstract void showInternal();

	protected abstract void hideInternal();

	protected void cancelInternal() {
	}

	protected boolean isCancelable() {
		return true;
	}

	protected boolean hasRequiredShareData() {
		return true;
	}

	protected boolean handleBack() {
		return false;
	}

	protected boolean onBackPressed() {
		return false;
	}

	protected boolean handleBackAction() {
		return false;
	}

	protected boolean handleHideRequest() {
		return false;
	}

	protected boolean closeInternal() {
		return false;
	}

	protected void logEvent(String event, Object... keyValues) {
		Analytics.logEvent(event, keyValues);
	}
}
