package com.ixtenix.funnetworks.ui.dialog;

import android.app.Activity;

import com.ixtenix.funnetworks.R;

/**
 * Asks the user to rate the app; rateUrl is the app's page in its store.
 */
public class RateThisAppDialog extends O7Dialog {

	public RateThisAppDialog(Activity activity, String rateUrl) {
		super(activity);
		RateThisAppView view = (RateThisAppView) getLayoutInflater().inflate(R.layout.rate_this_app, null);
		setContentView(view);
		view.init(activity, this, rateUrl);
	}
}
